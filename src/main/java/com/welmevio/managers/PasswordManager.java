/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 over a fresh 16-byte random salt and keeps both in one
 * string, salt and hash joined by '$'. verifyPassword splits that string, recomputes the hash with
 * the stored salt and compares the bytes. Neither '$' nor ':' is in the standard Base64 alphabet,
 * so a value made by hashPassword always splits into exactly two parts.
 */
package com.welmevio.managers;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Gestor de hashing de contraseñas.
 * Usa PBKDF2 con una sal aleatoria por contraseña; guarda "sal$hash" en Base64 (sin ':', que separa los campos de players.db).
 */
public class PasswordManager {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Genera el hash de una contraseña con una sal nueva.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        // A 16-byte salt encodes to 24 characters and the 32-byte hash to 44, so every stored
        // value is 24 + 1 + 44 = 69 characters long.
        return encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash(password, salt));
    }

    /**
     * Comprueba una contraseña contra el valor guardado; false si no coincide o si el valor no tiene el formato.
     */
    public static boolean verifyPassword(String password, String stored) {
        // split drops trailing empty strings, so "abc$" yields one part and is rejected, as is any
        // value holding two or more '$'.
        String[] parts = stored.split("\\$");
        if (parts.length != 2) {
            return false;
        }
        try {
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            byte[] expected = Base64.getDecoder().decode(parts[1]);
            // MessageDigest.isEqual gives false when the decoded hash has a different length from
            // the computed one.
            return MessageDigest.isEqual(expected, hash(password, salt));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
