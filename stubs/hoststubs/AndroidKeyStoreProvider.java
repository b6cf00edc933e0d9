// Stand-in for the device's "AndroidKeyStore" JCA provider, which does not exist under Robolectric.
// Like on a device, the host registers it (the start example and the tests call install()); the app
// then uses it through KeyStore.getInstance("AndroidKeyStore") and
// KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") with a KeyGenParameterSpec.
// Entries live in memory for as long as the installed provider: key entries (private key with
// its certificate chain, readable without password as on a device) and certificate entries.
// A generated key pair is stored under the spec's alias, as the device's generator does.
package hoststubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves KeyStore and KeyPairGenerator requests from two provider services that share one
 * in-memory alias map; each entry holds either a private key or a single certificate, and
 * install() swaps in a new provider, so every install starts with an empty map.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Certificate cert;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, Certificate cert) {
            this.key = key;
            this.chain = chain;
            this.cert = cert;
        }
    }

    private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host stand-in of the Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaGenerator();
            }
        });
    }

    /** Registers a fresh, empty key store (replacing one installed before), as a device has it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entries.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entries.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entries.get(alias);
            if (e == null) return null;
            if (e.cert != null) return e.cert;
            return e.chain == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entries.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey)) throw new KeyStoreException("only private keys are stored");
            if (chain == null || chain.length == 0) throw new KeyStoreException("a private key needs its certificate chain");
            entries.put(alias, new Entry(key, chain.clone(), null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (cert == null) throw new KeyStoreException("no certificate");
            Entry e = entries.get(alias);
            if (e != null && e.key != null) throw new KeyStoreException("alias holds a key entry");
            entries.put(alias, new Entry(null, null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> e : entries.entrySet()) {
                    if (cert.equals(engineGetCertificate(e.getKey()))) return e.getKey();
                }
            }
            return null;
        }

        /** Entries are read without a password, as from the device's key store. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = entries.get(alias);
            if (e == null) return null;
            if (e.key == null) return new KeyStore.TrustedCertificateEntry(e.cert);
            if (e.chain == null) return null;
            return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain.clone());
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android key store is not written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("the Android key store is loaded with null");
        }
    }

    /** RSA pairs for a KeyGenParameterSpec: the private key is kept under the spec's alias. */
    private final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("the Android key store needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Only the spec's key size and alias are used here; its purposes, digests,
                // paddings and user-authentication settings, which a device enforces when the key
                // is used, are ignored.
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                if (random != null) generator.initialize(size, random); else generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                // A device also stores a self-signed certificate with the generated key. Here the
                // entry has no chain, so getCertificate and getEntry give null for this alias. The
                // private key is also an ordinary software key whose encoded form is readable,
                // while a device's key store key gives none.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), null, null));
                return pair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
