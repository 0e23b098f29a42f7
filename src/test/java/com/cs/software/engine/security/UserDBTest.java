/*
 * Tests UserDB saving users, reading them by id and keeping password history, on the pool TestPool
 * opens once. The static helpers are also used by UserPrincipalTest. newUser clears leftovers for
 * a login before saving, save and read each build a fresh UserDB on the pool, and deleteUser
 * clears history before the user. Each test deletes its own login at the end.
 */
package com.cs.software.engine.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cs.software.api.UserIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.TestPool;

class UserDBTest
{
    static final String POOL = TestPool.POOL;

    @BeforeAll
    static void connect() throws Exception
    {
        TestPool.open();
    }

    /**
     * History rows are found through the user's login, so they must be deleted first. Once the
     * user row is gone the subquery matches nothing and the history would be left behind.
     */
    static void deleteUser(String aLoginId) throws Exception
    {
        DataStoreUtil dataStore = new DataStoreUtil();
        dataStore.setDataStorePoolName(POOL);
        List<Object> params = Arrays.asList((Object)aLoginId);
        dataStore.doSql("DELETE FROM cs_security_pwhistory WHERE USERID IN (SELECT USERID FROM cs_security_user WHERE LOGINID = ?)", params);
        dataStore.doSql("DELETE FROM cs_security_user WHERE LOGINID = ?", params);
    }

    /** Removes what an earlier run left and saves a new user with a hashed password. */
    static UserPrincipal newUser(String aLoginId, String aPassword) throws Exception
    {
        deleteUser(aLoginId);
        UserPrincipal user = new UserPrincipal();
        user.setLoginId(aLoginId);
        user.setPlainTextPassword(aPassword);
        save(user);
        return user;
    }

    static void save(UserIntf anUser) throws Exception
    {
        UserDB userDb = new UserDB();
        userDb.init(POOL, anUser);
        userDb.save();
    }

    static UserIntf read(long anUserId) throws Exception
    {
        UserDB userDb = new UserDB();
        userDb.init(POOL, null);
        return userDb.getUserIntf(anUserId);
    }

    @Test
    void savesNewUserAndReadsItById() throws Exception
    {
        UserPrincipal user = newUser("i7_userdb", "Secret1");
        // A positive id shows that save filled in the user id on the same object.
        assertTrue(user.getUserId() > 0);

        UserIntf read = read(user.getUserId());
        assertEquals("i7_userdb", read.getLoginId());
        // The stored password differs from the plain text yet still matches it through the
        // password class's comparePass.
        assertNotEquals("Secret1", read.getPassword());
        assertTrue(Variables.getPasswordClass().comparePass("Secret1", read.getPassword()));

        // Saving the object that was read back changes the stored user, so reading the same id
        // again returns the new email.
        read.setEmail("ann@example.com");
        save(read);
        assertEquals("ann@example.com", read(user.getUserId()).getEmail());
        deleteUser("i7_userdb");
    }

    @Test
    void saveReportsAFailedInsert() throws Exception
    {
        newUser("i22_twice", "Secret1");
        UserPrincipal again = new UserPrincipal();
        again.setLoginId("i22_twice");
        // The login already exists from newUser, so this second save is expected to throw.
        assertThrows(Exception.class, () -> save(again));
        deleteUser("i22_twice");
    }

    @Test
    void keepsTheLastFivePasswords() throws Exception
    {
        Long userId = newUser("i7_history", "Secret1").getUserId();
        UserDB userDb = new UserDB();
        userDb.init(POOL, null);
        // Seven changes are recorded, each preceded by a read of the list. The final list holds
        // only the five newest, hash3 to hash7, oldest first, so hash1 and hash2 are gone.
        for (int i = 1; i <= 7; i++)
        {
            userDb.getPasswords(userId);
            userDb.updatePasswordHistory(userId, "hash" + i);
        }
        assertEquals(Arrays.asList("hash3", "hash4", "hash5", "hash6", "hash7"), userDb.getPasswords(userId));
        deleteUser("i7_history");
    }
}
