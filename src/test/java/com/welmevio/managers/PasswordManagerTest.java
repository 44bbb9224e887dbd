/*
 * Checks PasswordManager on its own. A fresh salt makes two hashes of one password differ while
 * both still verify, and malformed stored values give false rather than an exception.
 */
package com.welmevio.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordManagerTest {

    @Test
    void eachHashHasItsOwnSaltAndBothVerify() {
        String first = PasswordManager.hashPassword("secreto1");
        String second = PasswordManager.hashPassword("secreto1");
        assertNotEquals(first, second);
        assertTrue(PasswordManager.verifyPassword("secreto1", first));
        assertTrue(PasswordManager.verifyPassword("secreto1", second));
        assertFalse(first.contains(":") || first.contains("secreto1"));
    }

    @Test
    void malformedStoredValueDoesNotVerify() {
        assertFalse(PasswordManager.verifyPassword("secreto1", "secreto1"));
        // Neither '-' nor '%' is in the standard Base64 alphabet, so decoding throws
        // IllegalArgumentException, which verifyPassword turns into false.
        assertFalse(PasswordManager.verifyPassword("secreto1", "no-base64$%%%"));
    }
}
