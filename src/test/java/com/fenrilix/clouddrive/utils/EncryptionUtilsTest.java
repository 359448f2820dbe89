/*
 * Checks EncryptionUtils against the key and IV held in the Settings singleton, which encryption
 * and decryption both read, so each test installs a freshly generated pair first. One test
 * round-trips a 20000-byte stream and a short string; the other encrypts, swaps only the key, and
 * requires that decryption either fails or gives different data.
 */
package com.fenrilix.clouddrive.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenrilix.clouddrive.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Before
    public void setKey() {
        Settings.getInstance().setSecret(EncryptionUtils.generateKey());
        Settings.getInstance().setIvSpec(EncryptionUtils.generateIvSpecs());
    }

    @Test
    public void streamsAndTextComeBackAfterARoundTrip() throws Exception {
        byte[] plain = new byte[20000];
        for (int i = 0; i < plain.length; i++) {
            // i * 7 cast to byte gives a repeating, non-constant pattern, so a wrong byte anywhere
            // would show; 20000 bytes span many cipher blocks.
            plain[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        EncryptionUtils.encrypt(new ByteArrayInputStream(plain), encrypted);
        // Compares only the first 20000 bytes, since padding can make the ciphertext longer than
        // the plain text.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted.toByteArray(), plain.length)));

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        EncryptionUtils.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
        assertArrayEquals(plain, decrypted.toByteArray());

        String stored = EncryptionUtils.encrypt("1234");
        assertFalse("1234".equals(stored));
        assertEquals("1234", EncryptionUtils.decrypt(stored));
    }

    @Test
    public void anotherKeyDoesNotGiveThePlainTextBack() throws Exception {
        byte[] plain = "the contents of a stored file".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        EncryptionUtils.encrypt(new ByteArrayInputStream(plain), encrypted);
        String stored = EncryptionUtils.encrypt("secret password");

        // The IV stays the same, so any change in the result comes from the key alone.
        Settings.getInstance().setSecret(EncryptionUtils.generateKey());

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        try {
            EncryptionUtils.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
            assertFalse(Arrays.equals(plain, decrypted.toByteArray()));
        } catch (java.io.IOException expected) {
            // a bad padding surfaces when the cipher stream is closed
        }
        try {
            assertFalse("secret password".equals(EncryptionUtils.decrypt(stored)));
        } catch (IllegalStateException expected) {
            // a bad padding; the rare wrong key that gives a valid one gives other text, checked above
        }
    }
}
