/*
 * Stands in for the device's Android Keystore, which the host JVM lacks: a JCA provider named
 * "AndroidKeyStore" offering the KeyStore (secret keys held in memory) and the AES KeyGenerator
 * that takes a KeyGenParameterSpec, as SyncState uses them to wrap the device secret.
 */
package com.cybenex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import android.security.keystore.KeyGenParameterSpec;

public final class FakeAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this in-memory map, unlike the Android Keystore, which keeps them on the
     * device across app restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once; a provider left by another class loader is replaced. */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == FakeAndroidKeyStore.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new FakeAndroidKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Returns the time of the call, not when the key was stored, unlike the Android Keystore.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    /** AES keys made under the spec's alias and kept in the store, as the device keystore does. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws java.security.InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // This key exposes its raw bytes and works with any mode or padding. Android Keystore
            // keys yield no key material and allow only the purposes, block modes and paddings the
            // spec sets.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
