/*
 * Covers three small helpers: MemoryUtils' memory threshold in percent, UniqueId's id strings, and
 * Timer's elapsed time.
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilitiesTest
{
    @Test
    void memoryThresholdKeepsItsPercent()
    {
        MemoryUtils.setThreshold(29);
        assertEquals(29, MemoryUtils.getThreshold());
        MemoryUtils.setThreshold(100);
        // A setting of 100 is not accepted, and the earlier 29 stays.
        assertEquals(29, MemoryUtils.getThreshold());
        MemoryUtils.setThreshold(1);
        // At 1 percent, the memory in use is expected to be over the threshold.
        assertTrue(MemoryUtils.isThreshold());
    }

    @Test
    void uniqueIdsDiffer()
    {
        UniqueId.init(0, "T");
        String first = UniqueId.getId();
        assertTrue(first.startsWith("ID:T-"));
        assertNotEquals(first, UniqueId.getId());
        // Both calls would join their numbers into the same digits (1,12,3 and 1,1,23), so the ids
        // differ only if they keep the numbers apart.
        assertNotEquals(UniqueId.getEmailId("M", 1L, 12L, 3L), UniqueId.getEmailId("M", 1L, 1L, 23L));
        assertTrue(UniqueId.getEmailId("M", 1L, 2L, 3L).matches("\\[M:1\\]2-3--?\\d+-\\d+"));
    }

    @Test
    void timerMeasuresElapsedTime() throws Exception
    {
        Timer timer = new Timer();
        timer.setStartTime();
        Thread.sleep(20);
        timer.setEndTime();
        // The thread sleeps at least 20 ms, so a total in milliseconds is at least 20.
        assertTrue(timer.getTotalTime() >= 20);
    }
}
