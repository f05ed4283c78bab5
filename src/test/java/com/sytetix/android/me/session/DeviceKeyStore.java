/*
 * Registers two JCA providers under the names Android code asks for, so key store and RSA cipher
 * lookups succeed on the JVM. install clears the shared alias map and adds the providers. remove
 * must follow it, because Security.addProvider does not add a provider whose name is already
 * installed. Generator makes a pair through SunRsaSign and files it in the static map under the
 * spec's alias, and Store reads, lists and deletes entries in that same map. Rsa hands encryption
 * and decryption to a SunJCE RSA/ECB/PKCS1Padding cipher.
 */
package com.sytetix.android.me.session;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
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

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * The device's key store, which Robolectric lacks: Android's "AndroidKeyStore" provider (RSA key pairs made from a
 * KeyPairGeneratorSpec, kept in memory under their alias) and the "AndroidOpenSSL" RSA cipher the app names.
 */
final class DeviceKeyStore {
    /**
     * Static, so a pair made by one Generator instance is visible to each Store instance the JCA
     * creates; ConcurrentHashMap rejects null keys.
     */
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    static void install() {
        // Clearing first keeps pairs from an earlier test out of this one, since the map outlives
        // each test.
        keys.clear();
        Security.addProvider(new java.security.Provider("AndroidKeyStore", "1.0", "the device's key store") {
            {
                // Services are registered by class name and the JCA creates them by reflection,
                // which is why the nested classes are public with public no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store.class.getName());
                put("KeyPairGenerator.RSA", Generator.class.getName());
            }
        });
        Security.addProvider(new java.security.Provider("AndroidOpenSSL", "1.0", "the device's RSA cipher") {
            {
                // Only this transformation string is offered, so this provider has no other RSA
                // form to give.
                put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
            }
        });
    }

    /**
     * Removing by name lets the next install register fresh providers; otherwise addProvider would
     * return -1 and keep the earlier ones.
     */
    static void remove() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
    }

    /**
     * The JCA calls initialize before generateKeyPair, and the alias kept by the first call names
     * the pair made by the second.
     */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            // A spec of any other type fails with ClassCastException; only the alias is read from
            // the spec.
            alias = ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // A key size alone carries no alias, so it is refused.
            throw new UnsupportedOperationException("the device's key store needs a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair comes from the JDK's SunRsaSign provider at its default size, and put
                // replaces any pair already under the alias. If initialize never ran, alias is
                // null, so put throws NullPointerException, which surfaces as
                // IllegalStateException.
                KeyPair pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lookups by alias answer from the shared map; writes other than delete are refused.
     */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null, which KeyStore returns
            // when there is no entry.
            return keys.containsKey(alias) ? keys.get(alias).getPrivate() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The chain holds a single certificate built from the stored public key.
            return keys.containsKey(alias) ? new Certificate[] {engineGetCertificate(alias)} : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            if (!keys.containsKey(alias)) {
                return null;
            }
            PublicKey key = keys.get(alias).getPublic();
            // This is not a parsed X.509 certificate: its encoding is the public key's encoding,
            // and getPublicKey returns the stored key itself.
            return new Certificate("X.509") {
                @Override
                public byte[] getEncoded() {
                    return key.getEncoded();
                }

                @Override
                public void verify(PublicKey publicKey) {
                }

                @Override
                public void verify(PublicKey publicKey, String sigProvider) {
                }

                @Override
                public String toString() {
                    return "the device key store's certificate of " + alias;
                }

                @Override
                public PublicKey getPublicKey() {
                    return key;
                }
            };
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No time is stored with a pair, so each call reports the current time.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration runs over the map's live key set.
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Loading does nothing, so KeyStore.load with a null stream only marks the store as
         * loaded, which KeyStore needs before any other call.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Rsa extends CipherSpi {
        private final Cipher cipher;

        /**
         * The JDK's SunJCE cipher of the same transformation does the work, and any failure to get
         * it is thrown from the constructor.
         */
        public Rsa() throws Exception {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        /**
         * Mode and padding are fixed by the registered transformation, so requests to set them
         * change nothing.
         */
        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            // RSA in ECB mode uses no IV and no parameters, hence null here and below.
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException {
            // The parameters are dropped; RSA with PKCS#1 v1.5 padding takes none, so only the key
            // and the random source reach the JDK cipher.
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            // A null input means finishing with what update buffered, through the no-argument
            // doFinal.
            return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return input == null ? cipher.doFinal(output, outputOffset) : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
