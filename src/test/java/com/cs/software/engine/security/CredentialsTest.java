/*
 * Exercises Credentials: decoding a Basic header, and issuing and validating Bearer tokens. A
 * token issued for a user must validate on a fresh Credentials and restore the user name. Changing
 * one character must make it fail. The helper at the end builds tokens with a chosen issue time,
 * so the tests can probe ages on either side of the limit.
 */
package com.cs.software.engine.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.cs.software.api.Variables;
import com.cs.software.engine.util.Base64;
import com.cs.software.engine.util.key.StringEncryption;

class CredentialsTest
{
    @Test
    void parsesBasicHeader()
    {
        Credentials creds = new Credentials();
        // Only the first colon splits user from password, so the password "pa:ss" keeps its inner
        // colon.
        creds.setToken("Basic " + new Base64().encode("alice:pa:ss".getBytes()));
        assertEquals("alice", creds.getUserName());
        assertEquals("pa:ss", creds.getPassword());
    }

    @Test
    void issuedTokenIsAcceptedUnlessChangedOrTooOld()
    {
        Credentials creds = new Credentials();
        creds.setUserName("alice");
        String token = creds.getToken();

        Credentials check = new Credentials();
        assertTrue(check.validateToken("Bearer " + token));
        assertEquals("alice", check.getUserName());

        // Swapping the first character to 'A', or to 'B' when it already is 'A', guarantees the
        // token differs whatever it starts with.
        String changed = (token.charAt(0) == 'A' ? "B" : "A") + token.substring(1);
        assertFalse(new Credentials().validateToken("Bearer " + changed));

        // A token issued seven hours ago is still accepted and one issued nine hours ago is
        // refused, so the accepted age lies between those two.
        long hour = 3600000L;
        assertTrue(new Credentials().validateToken("Bearer " + tokenIssuedAt(System.currentTimeMillis() - 7 * hour)));
        assertFalse(new Credentials().validateToken("Bearer " + tokenIssuedAt(System.currentTimeMillis() - 9 * hour)));
    }

    @Test
    void tooOldTokenIsNotKept()
    {
        String old = tokenIssuedAt(System.currentTimeMillis() - 9 * 3600000L);
        Credentials creds = new Credentials();
        assertFalse(creds.validateToken("Bearer " + old));
        // A refused token is not kept, so getToken afterwards returns something other than the old
        // token.
        assertNotEquals(old, creds.getToken());
    }

    /**
     * Base64-encodes an empty header, a payload holding the issuer and the iat time in
     * milliseconds, and the password class's token hash key for that user. It joins the three with
     * dots and passes the result through StringEncryption.getCipherTextDisplay.
     */
    private String tokenIssuedAt(long aTime)
    {
        Base64 b64 = new Base64();
        String payload = "{ \"iss\" : \"alice\", \"iat\" : " + aTime + "}";
        String key = Variables.getPasswordClass().getTokenHashKey("alice");
        return StringEncryption.getCipherTextDisplay(b64.encode("{}".getBytes()) + "." + b64.encode(payload.getBytes()) + "." + b64.encode(key.getBytes()));
    }
}
