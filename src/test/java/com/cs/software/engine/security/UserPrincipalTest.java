/*
 * Tests UserPrincipal.isValid against the pool UserDBTest opens, reusing its helpers to create,
 * save, read back and delete users. The refused helper runs a login that must throw and returns
 * the exception's message. This lets tests tell the invalid, locked and disabled refusals apart.
 * Each database test deletes its login at the end.
 */
package com.cs.software.engine.security;

import static com.cs.software.engine.security.UserDBTest.POOL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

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
        // An expiry date one day ahead is stored so the test can see a successful login clear it.
        user.setExpiredDate(new Date(System.currentTimeMillis() + 86400000L));
        UserDBTest.save(user);
        assertNotNull(UserDBTest.read(user.getUserId()).getExpiredDate());

        // A correct password succeeds, records a last logon date and clears the expiry date. A
        // later call with a null password and true as its last argument is also accepted.
        assertTrue(new UserPrincipal().isValid(POOL, "i7_login", "Secret1", false));
        assertNotNull(UserDBTest.read(user.getUserId()).getLastLogonDate());
        assertNull(UserDBTest.read(user.getUserId()).getExpiredDate());
        assertTrue(new UserPrincipal().isValid(POOL, "i7_login", null, true));

        // Four wrong passwords each give the plain invalid message and raise the failure count by
        // one. The fifth locks the account, after which even the correct password is refused as
        // locked.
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
        // Refusing a disabled account does not count as a failed attempt, so the counter stays 0.
        assertEquals(0, UserDBTest.read(user.getUserId()).getNumberOfFailedAttempts());
        UserDBTest.deleteUser("i7_disabled");
    }

    @Test
    void forcesAChangeOfAPasswordOlderThanItsLife() throws Exception
    {
        UserPrincipal user = UserDBTest.newUser("i22_oldpass", "Secret1");
        // The last change is set 100 days back, beyond the 90-day life set next. The login still
        // succeeds but must flag a forced change. With passwordNeverExpires set, the same age no
        // longer forces it.
        user.setLastPasswordChangedDate(new Date(System.currentTimeMillis() - 100 * 86400000L));
        UserDBTest.save(user);
        UserPrincipal.MaxLifeOfPassword = 90;
        try
        {
            UserPrincipal login = new UserPrincipal();
            assertTrue(login.isValid(POOL, "i22_oldpass", "Secret1", false));
            assertTrue(login.isForcedChangedPassword());

            user.setPasswordNeverExpires(true);
            UserDBTest.save(user);
            login = new UserPrincipal();
            assertTrue(login.isValid(POOL, "i22_oldpass", "Secret1", false));
            assertFalse(login.isForcedChangedPassword());
        }
        finally
        {
            // MaxLifeOfPassword is static, so it is reset here or it would stay at 90 for every
            // later test.
            UserPrincipal.MaxLifeOfPassword = 0;
            UserDBTest.deleteUser("i22_oldpass");
        }
    }

    @Test
    void equalUsersHashAlike()
    {
        // Two distinct objects with the same login id must end up as one set entry. That needs
        // equals and hashCode to agree for principals that differ only in identity.
        Set<UserPrincipal> users = new HashSet<UserPrincipal>();
        for (int i = 0; i < 2; i++)
        {
            UserPrincipal user = new UserPrincipal();
            user.setLoginId("i22_same");
            users.add(user);
        }
        assertEquals(1, users.size());
    }
}
