package com.cs.software.engine.util.key;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of a text with AES/GCM. The cipher text is a fresh 12 byte IV followed by
 * the encrypted bytes, shown as text through ByteArrayToCharacterMapping, so it holds no white
 * space. The key is derived from a fixed text of this class, so it keeps a value from a casual
 * reader only.
 */
public class StringEncryption
{
    private final static int DEF_ERROR_CODE = -9119;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_TEXT = "com.cs.software.engine.util.key.StringEncryption";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private static SecretKeySpec getKey() throws GeneralSecurityException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes of the SHA-256 digest make an AES-128 key; changing KEY_TEXT leaves
        // every stored cipher text unreadable.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * Encrypts the text and returns the cipher bytes as printable text.
     */
    public static String getCipherTextDisplay(String aText)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV each call, as GCM must not reuse an IV under one key; it also makes two
            // encryptions of one text differ.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            // Holds the text bytes and the 16 byte tag, e.g. "abc" gives 19 bytes, 31 with the IV.
            byte[] encrypted = cipher.doFinal(aText.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            return ByteArrayToCharacterMapping.map(all);
        }
        catch (GeneralSecurityException e)
        {
            // Turned unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts what getCipherTextDisplay returned.
     *
     * @throws IllegalArgumentException when the text was not made by getCipherTextDisplay.
     */
    public static String getTextDisplay(String aCipherText)
    {
        byte[] all = ByteArrayToCharacterMapping.unmap(aCipherText);
        // Anything not longer than the IV is rejected here; a short text that passes still fails
        // the tag check below.
        if (all == null || all.length <= IV_LENGTH)
        {
            throw new IllegalArgumentException("Not a cipher text");
        }
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            // doFinal checks the tag, so a changed or cut text throws AEADBadTagException and ends
            // in the IllegalArgumentException below.
            byte[] text = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(text, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Not a cipher text", e);
        }
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
