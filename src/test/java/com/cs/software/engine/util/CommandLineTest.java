/*
 * Drives CommandLine's argument parser. Tags are declared with initArg, either with a required
 * flag, a value count (-1 lets one tag take several values), a default and a description, or in
 * the short form for a switch. setArgs or setArgsOld then parses an array and returns 0 on success
 * or 1 on failure. getParam, getParamCount and getParamSwitch read the results, and repeated
 * getParam calls on one tag hand back its values in turn.
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineTest
{
    @Test
    void mainShowsUsageForItsNullArgument()
    {
        // System.out is swapped for a buffer so the usage text main prints can be checked, and the
        // finally block puts it back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            CommandLine.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text.startsWith("Test Version: 1.0"));
        // Although main gets an empty array, it is expected to echo a built-in array of four
        // arguments, each after its index, with the last one null.
        assertTrue(text.contains("[0][-arg][1][test][2][-switch][3][null]"));
        assertTrue(text.contains("-arg {(1) ddd} Desc: Test Arg"));
    }

    @Test
    void parsesValuesSwitchesAndMultiValueTags()
    {
        CommandLine cl = new CommandLine("App", "2.0");
        cl.initArg("t", true, -1, null, "to");
        cl.initArg("s", false, 1, "none", "subject");
        cl.initArg("c", false, -1, "cc@x", "copies");
        cl.initArg("d", false, "debug");
        // Values stay with the tag before them until the next tag, and a repeated -t adds to it: a
        // and b, then c, give t three values.
        assertEquals(0, cl.setArgs(new String[] {"-t", "a", "b", "-d", "-t", "c"}));
        assertEquals(3, cl.getParamCount("t"));
        assertEquals("a", cl.getParam("t"));
        assertEquals("b", cl.getParam("t"));
        // s and c were never given, so their defaults come back, and an undeclared tag gives an
        // empty string.
        assertEquals("none", cl.getParam("s"));
        assertEquals("cc@x", cl.getParam("c"));
        assertTrue(cl.getParamSwitch("d"));
        assertEquals("", cl.getParam("unknown"));
    }

    @Test
    void rejectsMissingRequiredTagsAndStrayValues()
    {
        CommandLine cl = new CommandLine("App", "2.0");
        cl.initArg("t", true, 1, null, "to");
        cl.initArg("d", false, "debug");
        // Each call fails: the required t is missing, a value appears with no tag before it, and
        // -x was never declared.
        assertEquals(1, cl.setArgs(new String[] {"-d"}));
        assertEquals(1, new CommandLine("App", "2.0").setArgs(new String[] {"value"}));
        assertEquals(1, cl.setArgs(new String[] {"-x"}));
        assertFalse(cl.getParamSwitch("t"));
    }

    @Test
    void setArgsOldTakesSwitchesAndRepeatedTagsAndRejectsAMissingLastValue()
    {
        CommandLine cl = new CommandLine("App", "2.0");
        cl.initArg("t", true, -1, null, "to");
        cl.initArg("s", false, 1, null, "subject");
        cl.initArg("d", false, "debug");
        assertEquals(0, cl.setArgsOld(new String[] {"-t", "a", "-d", "-t", "b"}));
        assertTrue(cl.getParamSwitch("d"));
        assertEquals("a", cl.getParam("t"));
        assertEquals("b", cl.getParam("t"));
        // s is declared with one value, but the array ends right after -s, so setArgsOld returns
        // 1.
        assertEquals(1, cl.setArgsOld(new String[] {"-s"}));
    }
}
