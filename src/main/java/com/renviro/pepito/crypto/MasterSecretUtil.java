/*
 * Wraps a pair of random keys under a PIN and unwraps them again. generateMasterSecret draws the
 * keys, salt and IV, and derives 48 bytes from the PIN and salt. It encrypts the 48 key bytes with
 * the first 16 derived bytes, MACs the IV and ciphertext with the last 32, and stores the salt and
 * the blob as Base64 in private preferences. getMasterSecret reverses this and checks the MAC
 * before it decrypts. Both go through deriveKeys and mac, so the split of the derived bytes must
 * stay the same in each.
 */
package com.renviro.pepito.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.renviro.pepito.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the master secret encrypted under keys derived from the PIN (PBKDF2WithHmacSHA1), with
 * AES/CBC/PKCS5Padding and an HmacSHA256 over the IV and ciphertext (encrypt-then-MAC).
 */
public class MasterSecretUtil {

    private static final String PREFERENCES_NAME = "pepito_master_secret";
    private static final String PREF_SALT = "salt";
    private static final String PREF_ENCRYPTED = "encrypted_master_secret";

    private static final int ITERATIONS = 2000;
    /**
     * Lengths in bytes; the two key lengths together set the 48-byte PBKDF2 output that deriveKeys
     * returns and the callers split.
     */
    private static final int ENCRYPTION_KEY_LENGTH = 16;
    private static final int MAC_KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    /**
     * Makes new random keys and stores them under the PIN, replacing any stored before.
     */
    public static MasterSecret generateMasterSecret(Context context, String passphrase) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] encryptionKey = new byte[ENCRYPTION_KEY_LENGTH];
            byte[] macKey = new byte[MAC_KEY_LENGTH];
            byte[] salt = new byte[16];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(encryptionKey);
            random.nextBytes(macKey);
            random.nextBytes(salt);
            random.nextBytes(iv);

            byte[] derived = deriveKeys(passphrase, salt);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, ENCRYPTION_KEY_LENGTH, "AES"),
                    new IvParameterSpec(iv));
            // 48 plain bytes are a whole number of AES blocks, so PKCS5 adds a full 16-byte block:
            // the ciphertext is 64 bytes and the stored blob is 16 + 64 + 32 = 112 bytes before
            // Base64.
            byte[] ciphertext = cipher.doFinal(concat(encryptionKey, macKey));
            byte[] ivAndCiphertext = concat(iv, ciphertext);
            byte[] mac = mac(derived, ivAndCiphertext);

            // apply writes in the background; both values are overwritten, so keys made under an
            // earlier PIN can no longer be opened.
            getPreferences(context).edit()
                    .putString(PREF_SALT, Base64.encodeBytes(salt))
                    .putString(PREF_ENCRYPTED, Base64.encodeBytes(concat(ivAndCiphertext, mac)))
                    .apply();

            return new MasterSecret(new SecretKeySpec(encryptionKey, "AES"),
                    new SecretKeySpec(macKey, "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            // The algorithm names are fixed, so a failure here does not come from the input and is
            // raised unchecked.
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the stored master secret with the PIN.
     *
     * @throws InvalidPassphraseException when the PIN is wrong or nothing is stored
     */
    public static MasterSecret getMasterSecret(Context context, String passphrase)
            throws InvalidPassphraseException {
        SharedPreferences preferences = getPreferences(context);
        String encodedSalt = preferences.getString(PREF_SALT, null);
        String encodedEncrypted = preferences.getString(PREF_ENCRYPTED, null);

        if (encodedSalt == null || encodedEncrypted == null) {
            throw new InvalidPassphraseException("No master secret stored");
        }

        try {
            byte[] salt = Base64.decode(encodedSalt);
            byte[] encrypted = Base64.decode(encodedEncrypted);
            // A shorter blob could not hold an IV and a MAC, and the copyOfRange calls below would
            // get negative ranges.
            if (encrypted.length < IV_LENGTH + MAC_LENGTH) {
                throw new InvalidPassphraseException("Stored master secret is corrupt");
            }

            byte[] derived = deriveKeys(passphrase, salt);
            byte[] ivAndCiphertext = Arrays.copyOfRange(encrypted, 0, encrypted.length - MAC_LENGTH);
            byte[] storedMac = Arrays.copyOfRange(encrypted, encrypted.length - MAC_LENGTH, encrypted.length);

            // The MAC is checked first, with a comparison whose time does not depend on where the
            // bytes differ, so a wrong PIN is reported here rather than as a padding error from
            // the cipher.
            if (!MessageDigest.isEqual(storedMac, mac(derived, ivAndCiphertext))) {
                throw new InvalidPassphraseException("Invalid passphrase");
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, ENCRYPTION_KEY_LENGTH, "AES"),
                    new IvParameterSpec(ivAndCiphertext, 0, IV_LENGTH));
            byte[] keys = cipher.doFinal(ivAndCiphertext, IV_LENGTH, ivAndCiphertext.length - IV_LENGTH);
            // A correct MAC with plaintext of the wrong length means the blob does not have the
            // layout generateMasterSecret writes.
            if (keys.length != ENCRYPTION_KEY_LENGTH + MAC_KEY_LENGTH) {
                throw new InvalidPassphraseException("Stored master secret is corrupt");
            }

            return new MasterSecret(new SecretKeySpec(keys, 0, ENCRYPTION_KEY_LENGTH, "AES"),
                    new SecretKeySpec(keys, ENCRYPTION_KEY_LENGTH, MAC_KEY_LENGTH, "HmacSHA256"));
        } catch (IOException | GeneralSecurityException e) {
            // Base64 and cipher failures all reach the caller as an invalid passphrase.
            throw new InvalidPassphraseException(e);
        }
    }

    /**
     * The first 16 bytes are the AES key that wraps the secret, the last 32 the HMAC key.
     */
    private static byte[] deriveKeys(String passphrase, byte[] salt) throws GeneralSecurityException {
        // The output length is (16 + 32) * 8 = 384 bits.
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS,
                (ENCRYPTION_KEY_LENGTH + MAC_KEY_LENGTH) * 8);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's copy of the PIN characters even when derivation throws.
            spec.clearPassword();
        }
    }

    private static byte[] mac(byte[] derived, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Keyed with derived bytes 16 to 47, never with the bytes used for AES.
        mac.init(new SecretKeySpec(derived, ENCRYPTION_KEY_LENGTH, MAC_KEY_LENGTH, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads with zeros to the joined length; arraycopy then fills that tail with the
        // second array.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
