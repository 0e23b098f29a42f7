package com.cs.software.engine.security;

import static com.cs.software.engine.security.UserDBTest.POOL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserPrincipalTest
{
    @BeforeAll
    static void connect() throws Exception
    {
        UserDBTest.connect();
    }

    private String refused(String aLoginId, String aPassword)
    {
        return assertThrows(Exception.class, () -> new UserPrincipal().isValid(POOL, aLoginId, aPassword, false)).getMessage();
    }

    @Test
    void logsInCountsFailuresAndLocksAtTheFifth() throws Exception
    {
        UserPrincipal user = UserDBTest.newUser("i7_login", "Secret1");
        user.setExpiredDate(new Date(System.currentTimeMillis() + 86400000L));
        UserDBTest.save(user);
        assertNotNull(UserDBTest.read(user.getUserId()).getExpiredDate());

        assertTrue(new UserPrincipal().isValid(POOL, "i7_login", "Secret1", false));
        assertNotNull(UserDBTest.read(user.getUserId()).getLastLogonDate());
        assertNull(UserDBTest.read(user.getUserId()).getExpiredDate());
        assertTrue(new UserPrincipal().isValid(POOL, "i7_login", null, true));

        for (int i = 1; i < 5; i++)
        {
            assertEquals("INVALID LOGIN!", refused("i7_login", "wrong"));
            assertEquals(i, UserDBTest.read(user.getUserId()).getNumberOfFailedAttempts());
        }
        assertEquals("INVALID LOGIN - LOCKED", refused("i7_login", "wrong"));
        assertTrue(UserDBTest.read(user.getUserId()).isForcedLocked());
        assertEquals("INVALID LOGIN - LOCKED", refused("i7_login", "Secret1"));
        UserDBTest.deleteUser("i7_login");
    }

    @Test
    void refusesDisabledAccount() throws Exception
    {
        UserPrincipal user = UserDBTest.newUser("i7_disabled", "Secret1");
        user.setDisabled();
        UserDBTest.save(user);
        assertEquals("INVALID LOGIN - DISABLED", refused("i7_disabled", "Secret1"));
        assertEquals(0, UserDBTest.read(user.getUserId()).getNumberOfFailedAttempts());
        UserDBTest.deleteUser("i7_disabled");
    }
}
