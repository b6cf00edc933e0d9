/*
 * Runs the headless signer end to end under Robolectric, with the licensed engine shadowed. Each
 * test puts keys into the certificate manager singleton, creates a signer from the application
 * context, loads a one-page PDF, adds a field named "Customer" and calls signSignatureField. It
 * then checks the bytes from getDocumentAsFile with PDFBox. The certificates only have to be in
 * place by the time signSignatureField runs: the PKCS#12 test sets them after the signer is
 * created. The after-hook releases the signer, so each test starts from its own createSignoSigner
 * call.
 */
package app.signing2;

import android.content.Context;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import de.melrobex.mobile.signosign.ShellTestSupport;
import de.melrobex.signoapi.api.STCertificateManager;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.api.STSignoSigner;
import de.melrobex.signoapi.api.STSignoSignerCreator;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import pdf.engine.ShadowLicensedEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** The headless signer (STSignoSigner) signs a loaded file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class, application = android.app.Application.class)
public class HeadlessSignerTest {

    /**
     * Gives each test its own directory, deleted afterwards; only the PKCS#12 test writes a file
     * into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void release() {
        // Runs after every test, whether it passed or failed, so the signer one test created is
        // released before the next test creates its own.
        STSignoSignerCreator.releaseSignoSigner();
    }

    @Test
    public void signSignatureFieldSignsTheFile() throws Exception {
        // Two separate key pairs: this one signs the PDF, and its certificate is the one
        // assertSignedBy verifies against.
        KeyPair keys = SigningTestSupport.rsaKeyPair();
        X509Certificate cert = SigningTestSupport.selfSigned(keys, "CN=Headless Signer");
        KeyPair bioKeys = SigningTestSupport.rsaKeyPair();
        X509Certificate bioCert = SigningTestSupport.selfSigned(bioKeys, "CN=Biometric");
        // The biometric certificate goes in as DER bytes, next to the signing key and certificate.
        STCertificateManager.getCertificateManager().setCertificates(keys.getPrivate(), cert, bioCert.getEncoded());

        Context context = RuntimeEnvironment.getApplication();
        STSignoSigner signer = STSignoSignerCreator.createSignoSigner(context);
        // A return code of 0 means success for every signer call in these tests.
        assertEquals(0, signer.loadDocumentFromFile(SigningTestSupport.pdf(1, null)));
        // The field rectangle spans 50..250 by 600..680, so it is 200 by 80, the same size as the
        // PNG passed to signSignatureField.
        assertEquals(0, signer.createNewSignatureField(new STSignatureFieldInfoDTO("Customer", 1, new Rect(50, 600, 250, 680))));
        signer.setSignatureFieldInfo(new STSignatureFieldInfoDTO("Customer", "Berlin", "Approved"));

        // Arbitrary bytes serve as pen data, and a solid red 200×80 PNG serves as the signature
        // image.
        int result = signer.signSignatureField("Customer", "pen samples".getBytes(), SigningTestSupport.solidPng(200, 80));

        assertEquals(0, result);
        // Fails unless the PDF holds exactly one signature, a detached SHA-256 CMS that verifies
        // with cert.
        PDSignature signature = SigningTestSupport.assertSignedBy(signer.getDocumentAsFile(), cert);
        assertEquals("Approved", signature.getReason());
        assertEquals("Berlin", signature.getLocation());
        // The signature dictionary must carry the bPRO_sigBioData entry, which shows the pen data
        // was embedded with the signature.
        assertNotNull(signature.getCOSObject().getDictionaryObject("bPRO_sigBioData"));
    }

    @Test
    public void pkcs12WithAWrongPasswordThenTheRightOneSigns() throws Exception {
        KeyPair keys = SigningTestSupport.rsaKeyPair();
        X509Certificate cert = SigningTestSupport.selfSigned(keys, "CN=Pkcs12 Signer");
        // The PKCS#12 file is written with password "s3cret" and read back as bytes, the form this
        // setCertificates overload takes.
        byte[] p12 = Files.readAllBytes(ShellTestSupport.pkcs12(tmp.newFile("signer.p12"), keys, cert, "s3cret").toPath());
        byte[] bioCert = SigningTestSupport.selfSigned(SigningTestSupport.rsaKeyPair(), "CN=Biometric").getEncoded();
        STSignoSigner signer = STSignoSignerCreator.createSignoSigner(RuntimeEnvironment.getApplication());
        assertEquals(0, signer.loadDocumentFromFile(SigningTestSupport.pdf(1, null)));
        assertEquals(0, signer.createNewSignatureField(new STSignatureFieldInfoDTO("Customer", 1, new Rect(50, 600, 250, 680))));

        // With the wrong password, signing must return a non-zero code. The same signer and field
        // are then signed again with the right password.
        STCertificateManager.getCertificateManager().setCertificates(p12, "wrong", bioCert);
        assertNotEquals(0, signer.signSignatureField("Customer", "pen samples".getBytes(), SigningTestSupport.solidPng(200, 80)));
        STCertificateManager.getCertificateManager().setCertificates(p12, "s3cret", bioCert);

        assertEquals(0, signer.signSignatureField("Customer", "pen samples".getBytes(), SigningTestSupport.solidPng(200, 80)));
        // Exactly one signature must be present, so the failed attempt left nothing behind in the
        // document.
        SigningTestSupport.assertSignedBy(signer.getDocumentAsFile(), cert);
    }

    @Test
    public void withoutBiometricCertificateTheFieldStaysUnsigned() throws Exception {
        KeyPair keys = SigningTestSupport.rsaKeyPair();
        // The biometric certificate is null here, while the signing key and certificate are valid.
        STCertificateManager.getCertificateManager().setCertificates(keys.getPrivate(),
                SigningTestSupport.selfSigned(keys, "CN=Headless Signer"), null);

        STSignoSigner signer = STSignoSignerCreator.createSignoSigner(RuntimeEnvironment.getApplication());
        assertEquals(0, signer.loadDocumentFromFile(SigningTestSupport.pdf(1, null)));
        assertEquals(0, signer.createNewSignatureField(new STSignatureFieldInfoDTO("Customer", 1, new Rect(50, 600, 250, 680))));

        // the pen data must be encrypted for the biometric certificate: -131 "Unable to read the biometric certificate."
        assertEquals(-131, signer.signSignatureField("Customer", "pen samples".getBytes(), SigningTestSupport.solidPng(200, 80)));
        // The document is reloaded to confirm that the failing call wrote no signature dictionary.
        try (PDDocument doc = Loader.loadPDF(signer.getDocumentAsFile())) {
            assertEquals(0, doc.getSignatureDictionaries().size());
        }
    }
}
