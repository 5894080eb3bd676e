package com.renviro.pepito.crypto;

import javax.crypto.spec.SecretKeySpec;

/**
 * The keys unlocked by the PIN: an AES encryption key and an HmacSHA256 MAC key.
 */
public class MasterSecret {

    private final SecretKeySpec encryptionKey;
    private final SecretKeySpec macKey;

    public MasterSecret(SecretKeySpec encryptionKey, SecretKeySpec macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public SecretKeySpec getEncryptionKey() {
        return encryptionKey;
    }

    public SecretKeySpec getMacKey() {
        return macKey;
    }
}
