/*
 * Tests password handling and string encryption. The password class from Variables hashes and
 * compares passwords and per-user token keys, and DatabasePWDEncryption encrypts and decrypts
 * text. Two command-line mains print round trips. EncryptDBPassword's main runs in a child JVM
 * because it calls System.exit, and ByteArrayToCharacterMapping's main runs in this JVM with
 * System.out captured.
 */
package com.cs.software.engine.util.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.api.Variables;

class DatabasePWDEncryptionTest
{
    @Test
    void hashesAndComparesPasswordsOfThePasswordClass()
    {
        GenPasswordIntf genPass = Variables.getPasswordClass();
        String hash = genPass.encyptPassword("secret");
        // $2a$12$ is the bcrypt prefix for cost 12, and the comparison is case sensitive.
        assertTrue(hash.startsWith("$2a$12$"));
        assertTrue(genPass.comparePass("secret", hash));
        assertFalse(genPass.comparePass("Secret", hash));
    }

    @Test
    void tokenHashKeyMatchesOnlyItsUser()
    {
        GenPasswordIntf genPass = Variables.getPasswordClass();
        String key = genPass.getTokenHashKey("alice");
        assertTrue(genPass.compareTokenHashKey("alice", key));
        // A key made for one user must not verify for another.
        assertFalse(genPass.compareTokenHashKey("bob", key));
    }

    @Test
    void encryptsAndDecryptsText()
    {
        StringEncryptionIntf encryption = new DatabasePWDEncryption();
        String text = "pass word|ü";
        String cipher = encryption.encryptString(text);
        // The ciphertext must not contain the plain text or any whitespace.
        assertFalse(cipher.contains(text) || cipher.matches(".*\\s.*"));
        // Two encryptions of the same text differ, so something varies from call to call, yet
        // decryption still recovers the text.
        assertNotEquals(cipher, encryption.encryptString(text));
        assertEquals(text, encryption.decryptString(cipher));
        // Swapping A and B guarantees the first character really changes, and decryption must then
        // fail with IllegalArgumentException rather than return text.
        String forged = (cipher.charAt(0) == 'A' ? "B" : "A") + cipher.substring(1);
        assertThrows(IllegalArgumentException.class, () -> encryption.decryptString(forged));
    }

    @Test
    void encryptDBPasswordMainPrintsItsRoundTrip() throws Exception
    {
        // main ends with System.exit, so it runs in a JVM of its own.
        Process main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), EncryptDBPassword.class.getName(), "mypassword")
            .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall the child, and
        // with stderr merged in, any error shows in the assertion message.
        String printed = new String(main.getInputStream().readAllBytes());
        assertEquals(0, main.waitFor(), printed);
        // The ciphertext is printed between ---> and <---, and decrypting it in this JVM shows
        // that a new DatabasePWDEncryption reads what another process encrypted.
        String cipher = printed.substring(printed.indexOf("--->") + 4, printed.indexOf("<---"));
        assertTrue(printed.contains("Reverse Encrypted " + cipher + " to mypassword\n"), printed);
        assertEquals("mypassword", new DatabasePWDEncryption().decryptString(cipher));
    }

    @Test
    void byteArrayMappingMainPrintsItsRoundTrip()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            ByteArrayToCharacterMapping.main(new String[] {"0", "-1", "63", "127", "-128"});
        }
        finally
        {
            System.setOut(out);
        }
        String[] lines = buf.toString().split("\\R");
        assertEquals("byteArray:  0 -1 63 127 -128", lines[0]);
        assertEquals("unmapped: 0 -1 63 127 -128", lines[2]);
        assertArrayEquals(new byte[] {0, -1, 63, 127, -128}, ByteArrayToCharacterMapping.unmap(lines[1].substring(8)));
        assertNull(ByteArrayToCharacterMapping.unmap("ABCD"));
        assertNull(ByteArrayToCharacterMapping.unmap("AB C|"));
    }
}
