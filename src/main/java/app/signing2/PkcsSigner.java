/*
 * Builds detached PKCS#7/CMS SHA256withRSA signatures and holds a separate biometric certificate.
 * One of the init methods loads a private key and certificate chain, either from PKCS#12 data,
 * from PKCS#8 key and certificate bytes, or from given objects, and then builds a CMS generator.
 * Init failures are logged and kept in initError rather than thrown, so they surface on the next
 * signHash. The biometric certificate is stored as raw bytes. getBiometricPublicKey and
 * getIssuerAndSerial parse it on each call, independently of the signing material.
 */
package app.signing2;

import app.error.CertificateException2;
import app.error.ReadException;
import app.error.SignatureException;
import app.error.TextFieldException;
import app.error.WriteException;
import app.base.BiometricDataException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Creates PKCS#7 signatures of document hashes with a software signing key (PKCS#12, PKCS#8 or a given key)
 * and holds the biometric certificate
 */
public class PkcsSigner {

    /**
     * The shared global logger is used, not a class-specific one.
     */
    private final static Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Signer certificate first; the whole array is embedded in every signature.
     */
    private Certificate[] certChain;
    private PrivateKey signingKey;

    /**
     * Rebuilt by each init that reaches buildCmsGenerator and used by signHash to produce every
     * signature.
     */
    private CMSSignedDataGenerator cmsGenerator;
    /**
     * The init methods never throw. They store their failure here, and signHash rethrows it. An
     * init that gets as far as building the generator clears an earlier init's error.
     */
    private BiometricDataException initError;


    /**
     * loadPkcs12 reads these fields rather than parameters, so initFromPkcs12 must set them first.
     */
    private byte[] pkcs12Data;
    private String pkcs12Password;
    private byte[] bioCertData;

    public PkcsSigner() {

        logger.log(Level.FINEST, "STSignerProvider is created.");
    }

    public void setBioCertAndPkcs12(byte[] pkcs12, String password, byte[] bioCert){
        // The biometric certificate is stored even if loading the PKCS#12 data fails afterwards.
        bioCertData = bioCert;
        initFromPkcs12(pkcs12, password);
    }

    public PublicKey getBiometricPublicKey() throws BiometricDataException {

        // The bytes are re-parsed on every call; nothing is cached.
        X509Certificate cert = parseBioCert();
        return cert.getPublicKey();
    }

    public void setBioCertData(byte[] bioCert) {
        bioCertData = bioCert;
    }


    @SneakyThrows
    public byte[] signHash(byte[] hashedData) {

        if (initError != null) {
            throw initError;
        }

        CMSSignedData signedData;
        try {
            // we try to sign the digested document with the provided keystore and return DER bytes
            signedData = cmsGenerator.generate(new CMSProcessableByteArray(hashedData), false);
            // With encapsulate=false the output is detached, so the DER ContentInfo holds the
            // signer info and certificates but not hashedData. The generator treats hashedData as
            // content and computes its own SHA-256 digest of it.
            return signedData.toASN1Structure().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (CMSException | IOException e) {
            throw new BiometricDataException("Error while signing the document hash: " + e.getLocalizedMessage());
        }
    }

    public Boolean isCertChainMissing(){

        // This only checks the field. After a failed init, the chain can be set even though no
        // usable generator was built.
        return certChain == null;
    }

    public Boolean isKeyMissing(){

        return signingKey == null;
    }


    private X509Certificate parseBioCert() throws BiometricDataException {
        // setBioCertData or an init overload must have supplied the bytes; otherwise every
        // biometric query fails here.
        if (bioCertData == null) {
            throw new BiometricDataException("No biometric certificate found.");
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bioCertData);
        X509Certificate biometricCert;

        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            // Only the first certificate in the bytes is read.
            biometricCert = (X509Certificate) certFactory.generateCertificate(bais);
        } catch (CertificateException e) {
            throw new BiometricDataException("Error while getting X509Certificate instance from bio cert as data" + e.getLocalizedMessage());
        }
        return biometricCert;
    }


    private void buildCmsGenerator() throws BiometricDataException {

        // Cleared first, so an earlier failure no longer blocks signHash once this init gets this
        // far.
        initError = null;
        try {
            // The chain must be non-empty, with the signer first.
            if (certChain == null || certChain.length == 0) {
                throw new BiometricDataException("No signing certificate chain found.");
            }
            List<Certificate> certList = Arrays.asList(certChain);

            // the first certificate of the chain is the signer certificate
            org.spongycastle.asn1.x509.Certificate cert = org.spongycastle.asn1.x509.Certificate
                    .getInstance(ASN1Primitive.fromByteArray(certList.get(0).getEncoded()));
            // The signer certificate is re-parsed into an ASN.1 holder, which the SignerInfo uses
            // to identify the signer.
            X509CertificateHolder certificateHolder = new X509CertificateHolder(cert);

            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(
                    "SHA256withRSA");
            // The key must be an RSA key to match SHA256withRSA; otherwise building the signer
            // raises OperatorCreationException.
            ContentSigner signer = contentSignerBuilder.build(signingKey);

            CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
            // The field is assigned before signer info and certificates are added, so a failure
            // below leaves a partly configured generator in place.
            cmsGenerator = signedDataGenerator;

            // The default builder adds signed attributes, including the message digest of the
            // content, and signs those attributes.
            signedDataGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(
                    signer, certificateHolder));

            // the whole certificate chain is embedded into the signed data
            JcaCertStore jcaCertStoreWithChain = new JcaCertStore(certList);
            signedDataGenerator.addCertificates(jcaCertStoreWithChain);
        } catch (CMSException | CertificateEncodingException | IOException
                | OperatorCreationException e) {
            throw new BiometricDataException("Error while generating the pkcs7-signature message: " + e.getLocalizedMessage());
        }
    }

    private void loadCertChain(byte[] derBytes) throws BiometricDataException {

        try {
            CertificateFactory certFact = CertificateFactory
                    .getInstance("X.509");
            ByteArrayInputStream certsBIS = new ByteArrayInputStream(derBytes);
            // Certificates keep their order in the input, so the signer certificate has to come
            // first in certChainBytes.
            certChain = certFact.generateCertificates(certsBIS).toArray(
                    new Certificate[0]);
        } catch (CertificateException e) {
            throw new BiometricDataException("Error while extracting the signing certificate: " + e.getLocalizedMessage());
        }
    }

    public void initFromDerKeyAndCerts(byte[] privateKeyBytes, byte[] certChainBytes, byte[] bioCert) {
        bioCertData = bioCert;
        initFromDerBytes(privateKeyBytes, certChainBytes);
    }

    public void initFromKeyAndCertBytes(PrivateKey privateKey, byte[] signingCert, byte[] bioCert){
        bioCertData = bioCert;
        initFromKeyAndChain(privateKey, signingCert);
    }

    public void initFromKeyAndCert(PrivateKey privateKey, Certificate signingCert, byte[] bioCert){
        bioCertData = bioCert;
        setSigningKeyAndCert(privateKey, signingCert);
    }

    public void setSigningKeyAndCert(PrivateKey privKey, Certificate cert){
        signingKey = privKey;
        // The chain holds just this one certificate, so no intermediate certificates are embedded
        // in signatures.
        certChain = new Certificate[1];
        certChain[0] = cert;
        try {
            buildCmsGenerator();
        }catch(BiometricDataException ex){
            logger.log(Level.SEVERE, ex.getLocalizedMessage());
            // Stored so that signHash rethrows it.
            initError = ex;
        }
    }

    public String getIssuerAndSerial() throws BiometricDataException {

        X509Certificate cert = parseBioCert();
        // The serial number is printed in decimal. For example, a serial of 0xFF with issuer
        // "CN=Bio CA" gives "CN=Bio CA,SNR=255".
        return cert.getIssuerDN().getName() + ",SNR=" + cert.getSerialNumber().toString(10);
    }

    public void initFromKeyAndChain(PrivateKey privKey, byte[] certChainBytes) {

        // The key is set before the chain is parsed, so it stays in place even when the chain
        // bytes are rejected.
        signingKey = privKey;
        try {
            loadCertChain(certChainBytes);
            buildCmsGenerator();
        } catch (BiometricDataException e) {
            logger.log(Level.SEVERE, e.getLocalizedMessage());
            initError = e;
        }
    }

    public void initFromDerBytes(byte[] privateKeyBytes, byte[] certChainBytes) {

        try {
            // The steps run in order: key, then chain, then generator. The first failure skips the
            // remaining steps and leaves the fields already loaded as they are.
            loadPrivateKey(privateKeyBytes);
            loadCertChain(certChainBytes);
            buildCmsGenerator();
        } catch (BiometricDataException e) {
            logger.log(Level.SEVERE, e.getLocalizedMessage());
            initError = e;
        }
    }

    public void initFromPkcs12(byte[] keyStoreData, String keyStorePassword){
        pkcs12Data = keyStoreData;
        pkcs12Password = keyStorePassword;
        // The alias search in loadPkcs12 keeps going only while the key or chain is null. Without
        // this reset, material from an earlier init would end the search before it read anything.
        signingKey = null;
        certChain = null;

        try {
            loadPkcs12();
            buildCmsGenerator();
        } catch (BiometricDataException e) {
            logger.log(Level.SEVERE, e.getLocalizedMessage());
            initError = e;
        }
    }

    private void loadPrivateKey(byte[] pkcs8Bytes) throws BiometricDataException {

        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Bytes);
            // Only an unencrypted PKCS#8 RSA key is accepted, because the KeyFactory is fixed to
            // "RSA".
            signingKey = keyFact.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new BiometricDataException("Error while extracting the signing key: " + e.getLocalizedMessage());
        }
    }

    private void loadPkcs12() throws BiometricDataException {

        if (pkcs12Data == null){
            throw new CertificateException2("No PKCS12 file found!");
        }
        if (pkcs12Password == null){
            throw new TextFieldException("No password for PKCS12 file found!");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            // The store password is also used to recover each key entry.
            char[] password = pkcs12Password.toCharArray();
            InputStream keyStoreInStream = new ByteArrayInputStream(pkcs12Data);
            keyStore.load(keyStoreInStream, password);

            Enumeration<String> aliases = keyStore.aliases();

            // load the keystore aliases until key and certificate chain are found
            GeneralSecurityException getKeyException = null;
            // Stops at the first alias that yields both a key and a chain; a certificate-only
            // alias gives a null key and the search goes on.
            while(aliases.hasMoreElements() && (signingKey == null || certChain == null)) {
                try {
                    String alias = aliases.nextElement();
                    // getKey returns null for a certificate-only alias, and then
                    // getCertificateChain also returns null, so the loop moves to the next alias.
                    signingKey = (PrivateKey) keyStore.getKey(alias, password);
                    certChain = keyStore.getCertificateChain(alias);
                } catch (GeneralSecurityException e) {
                    getKeyException = e;
                    signingKey = null;
                    certChain = null;
                }
                // Any error aborts on that alias without trying later ones; a key that can't be
                // recovered with the store password maps to SignatureException.
                if (getKeyException != null) {
                    if (getKeyException instanceof UnrecoverableKeyException) {
                        throw new SignatureException("Error while reading pkcs12 keystore: " + getKeyException.getLocalizedMessage());
                    }
                    throw new BiometricDataException("Error while reading pkcs12 keystore: "
                            + getKeyException.getLocalizedMessage()) ;
                }
            }

        } catch (IOException e) {
            // A wrong store password surfaces from load as an IOException whose cause is
            // UnrecoverableKeyException; that case is reported as TextFieldException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new TextFieldException("Error while reading pkcs12 keystore: " + e.getLocalizedMessage());
            }
            throw new ReadException("Error while reading pkcs12 keystore: " + e.getLocalizedMessage());
        } catch (CertificateException e) {

            // Certificate parse errors during load are mapped to WriteException.
            throw new WriteException("Error while reading pkcs12 keystore: " + e.getLocalizedMessage());
        } catch (KeyStoreException | NoSuchAlgorithmException e) {

            throw new BiometricDataException("Error while reading pkcs12 keystore: " + e.getLocalizedMessage());
        }

    }
}
