/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
 * name with a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator. Both generators take a
 * KeyGenParameterSpec and keep the new key in memory under its alias, so RelayApi runs unchanged.
 * install() registers a fresh, empty one; remove() takes it out of the JVM-wide Security list.
 */
package com.branoro.relay.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** Alias to a SecretKey or a KeyPair. */
    private final Map<String, Object> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        offer("KeyStore", NAME, "Store", Store::new);
        offer("KeyGenerator", "AES", "SecretKeys", SecretKeys::new);
        offer("KeyPairGenerator", "EC", "KeyPairs", KeyPairs::new);
    }

    public static void install() {
        remove();
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static void remove() {
        Security.removeProvider(NAME);
    }

    private void offer(String type, String algorithm, String name, Supplier<Object> make) {
        putService(new Service(this, type, algorithm, AndroidKeyStoreStub.class.getName() + "$" + name, null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return make.get();
            }
        });
    }

    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    private final class SecretKeys extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
            if (((KeyGenParameterSpec) spec).getKeySize() > 0) bits = ((KeyGenParameterSpec) spec).getKeySize();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int size, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key bytes are made in software and the returned SecretKeySpec exposes them,
            // while keys from the real AndroidKeyStore stay inside it and do not reveal their
            // material.
            byte[] material = new byte[bits / 8];
            new SecureRandom().nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    private final class KeyPairs extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
            curve = ((KeyGenParameterSpec) spec).getAlgorithmParameterSpec();
        }

        @Override
        public void initialize(int size, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** A certificate that only carries the public key, which is all that callers read. */
    private static final class Holder extends Certificate {
        private final PublicKey key;

        Holder(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * verify always throws in this stub, while the self-signed certificate that the real key
         * store returns for a key pair can be verified.
         */
        @Override public void verify(PublicKey other) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey other, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "AndroidKeyStore certificate for " + key; }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = keys.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = keys.get(alias);
            return entry instanceof KeyPair ? new Holder(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        /**
         * Gives the current time on every call, not the time the key was made as the real store
         * does.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter parameter) {}
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Importing a key throws here, while the real AndroidKeyStore accepts imported keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
    }
}
