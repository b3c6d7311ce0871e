/*
 * Encrypts and decrypts short byte arrays with an AES-256-GCM key that the Android Keystore holds
 * under a fixed alias. wrap looks up that key and generates it the first time, so wrap must have
 * run on a device before unwrap can succeed there; unwrap only looks the key up and never creates
 * it. Wrapped output is the 12-byte IV followed by the cipher output, and unwrap splits its input
 * at that same offset.
 */
package com.ixnerel.wayfarer;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import unnamed.Helpers;

public final class KeyGuard {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "wayfarer-data-key-wrap-v1";
    /**
     * unwrap passes this tag length to GCMParameterSpec; wrap sets no tag length, so it uses the
     * cipher's default.
     */
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;
    public static final KeyGuard INSTANCE = new KeyGuard();

    private KeyGuard() {}

    /**
     * Loads the keystore on every call and returns null when the alias is missing or holds a key
     * that is not a secret key.
     */
    private final SecretKey existing() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before getKey, because an unloaded KeyStore throws
        // KeyStoreException.
        store.load(null);
        Key key = store.getKey("wayfarer-data-key-wrap-v1", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        return null;
    }

    /**
     * The stored key is limited to GCM with no padding, so the keystore refuses it for any other
     * mode.
     */
    private final SecretKey create() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init((new KeyGenParameterSpec.Builder("wayfarer-data-key-wrap-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
                .setBlockModes(new String[]{"GCM"})
                .setEncryptionPaddings(new String[]{"NoPadding"})
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static final byte[] wrap(byte[] key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Reuses the stored key when there is one, so repeated wraps share a single key and differ
        // only by IV.
        SecretKey exist = INSTANCE.existing();
        SecretKey wrapKey;
        if (exist == null) {
            wrapKey = INSTANCE.create();
        } else {
            wrapKey = exist;
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks a fresh IV on each call.
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
        byte[] iv = cipher.getIV();
        // Anything other than a 12-byte IV is refused, because unwrap always reads exactly
        // IV_BYTES bytes as the IV.
        if (iv.length != IV_BYTES) {
            throw new IllegalStateException("Unexpected IV length " + iv.length);
        } else {
            byte[] ciphertext = cipher.doFinal(key);
            // The result is the IV followed by the ciphertext.
            byte[] result = Arrays.copyOf(iv, iv.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, result, iv.length, ciphertext.length);
            return result;
        }
    }

    public static final byte[] unwrap(byte[] wrapped) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A 12-byte input holds an IV and nothing else, so it is refused along with anything
        // shorter.
        if (wrapped.length <= IV_BYTES) {
            Helpers.showWarning("The key file is too short.");
            return null;
        } else {
            SecretKey exist = INSTANCE.existing();
            // A missing key returns null instead of creating a new one, since a fresh key could
            // not decrypt data wrapped earlier.
            if (exist == null) {
                Helpers.showError("This phone has no key for this file.");
                return null;
            } else {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A wrong key or altered data makes doFinal throw AEADBadTagException.
                cipher.init(Cipher.DECRYPT_MODE, exist, new GCMParameterSpec(TAG_BITS, wrapped, 0, IV_BYTES));
                // Decrypts everything after the IV, tag included; e.g. with the 16-byte tag that
                // TAG_BITS sets, a 60-byte input yields 60 - 12 - 16 = 32 bytes.
                return cipher.doFinal(wrapped, IV_BYTES, wrapped.length - IV_BYTES);
            }
        }
    }

}
