/*
 * Every Store and AesGenerator works on the one static store, which is made on first use and
 * dropped by install(), so entries are shared across KeyStore objects until the next install.
 */
package com.ixnerel.wayfarer;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device keystore, which only a phone has: a provider named "AndroidKeyStore"
 * whose KeyStore is the JDK's own PKCS12 store, kept in memory for the process, and whose AES
 * KeyGenerator keeps each key it makes under the alias of its KeyGenParameterSpec. The start and
 * the tests install it, as a phone has it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** The store has no passwords; the JDK's store needs one. */
    private static final char[] PASSWORD = new char[0];
    private static KeyStore store;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        // Only these two services are offered, while the device's provider also offers RSA and EC
        // key pairs, HMAC keys and ciphers.
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs a fresh provider with an empty store in place of any earlier one. */
    public static void install() {
        java.security.Security.removeProvider(NAME);
        store = null;
        java.security.Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static synchronized KeyStore store() {
        if (store == null) {
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return store;
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store().getKey(alias, PASSWORD);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store().getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store().getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store().getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            // Raw key bytes are passed on to PKCS12 here, while the device keystore refuses this
            // call with a KeyStoreException.
            store().setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store().setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store().deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store().aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store().containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store().size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store().isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store().isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store().getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device keystore can't be exported.");
        }

        /** The store lives in memory, so loading it only opens it. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            store();
        }

        private interface StoreCall<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed.");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed.");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed.");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // Only the size and alias of the spec are used, so purposes, block modes and
                // paddings are not enforced as on a device; an unset size of -1 is not defaulted
                // to 128 as the device does, and the JDK generator rejects it.
                generator.init(spec.getKeySize());
                SecretKey key = generator.generateKey();
                store().setKeyEntry(spec.getKeystoreAlias(), key, PASSWORD, null);
                // This key gives its bytes from getEncoded, unlike a device keystore key, which
                // gives null.
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
