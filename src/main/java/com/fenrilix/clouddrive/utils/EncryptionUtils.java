/*
 * Encrypts and decrypts strings and streams with AES in CBC mode with PKCS5 padding, using the
 * secret key and IV that Settings holds; it also makes new random keys and IVs and rebuilds a key
 * from Base64. Every operation builds a new Cipher from the current Settings values, so a key and
 * IV must be set there before any encrypt or decrypt call. Data decrypts only under the same key
 * and IV pair it was encrypted with. String results are Base64 without line breaks, and crypto
 * failures in the string methods surface as IllegalStateException.
 */
package com.fenrilix.clouddrive.utils;

import android.util.Base64;

import com.fenrilix.clouddrive.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the user's key and IV from Settings: stored files, the password and the pin.
 * The stream methods read the input to its end and close both streams.
 */
public class EncryptionUtils {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private EncryptionUtils() {
    }

    public static SecretKey generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            // A 256-bit key; AES accepts 128, 192 or 256.
            generator.init(256);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static IvParameterSpec generateIvSpecs() {
        // 16 bytes, the AES block size, which is the IV length CBC requires.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static SecretKey recreateKey(String base64Encoded) {
        // Reverses Base64 encoding of a key's raw bytes; a decoded length that is not a valid AES
        // key length makes cipher init fail.
        return new SecretKeySpec(Base64.decode(base64Encoded, Base64.DEFAULT), ALGORITHM);
    }

    public static String encrypt(String plain) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted) {
        try {
            // A wrong key or IV, or damaged input, usually fails the padding check here and
            // becomes an IllegalStateException.
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        // The final padded block is written only when copy closes the CipherOutputStream, so the
        // output is complete only after copy returns.
        copy(in, new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE)));
    }

    public static void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        copy(in, new CipherOutputStream(out, cipher(Cipher.DECRYPT_MODE)));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The nested finally still closes out when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Settings settings = Settings.getInstance();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, settings.getSecret(), settings.getIvSpec());
        return cipher;
    }
}
