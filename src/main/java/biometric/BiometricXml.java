/*
 * Serializes the payload and the document facts into a single XML string with Android's pull
 * serializer. The payload is Base64 text, and the document is described by its byte length and a
 * SHA-256 hex digest. The device manufacturer, hardware name and OS release are added, along with
 * the client id. The elements are written in a fixed order under one BiometricData root.
 */
package biometric;

import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlSerializer;

abstract class BiometricXml {

    /**
     * Adding 0x100 gives every byte three hex digits, and substring(1) drops the leading "1",
     * keeping a zero-padded pair. For example, 0x0a becomes 0x10a, then "10a", then "0a". The
     * result is always 64 lowercase hex characters.
     */
    private static String sha256Hex(byte[] docData) throws NoSuchAlgorithmException {
        MessageDigest digest;
        digest = MessageDigest.getInstance("SHA-256");
        digest.update(docData);
        byte[] hash = digest.digest();
        final StringBuilder hexString = new StringBuilder();
        for (final byte elem : hash) {
            hexString.append(Integer.toString(0x100 + (0xff & elem), 16).substring(1));
        }
        return hexString.toString();
    }

    static String buildBiometricXml(byte[] payload, byte[] docData,
            String clientId) throws IOException, NoSuchAlgorithmException {
        String namespace = "";
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        // UTF-8 is only declared in the prolog, and standalone is set to true. The StringWriter
        // holds characters, so the encoding to bytes happens later, in the caller.
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag(namespace, "BiometricData");
        xmlSerializer.startTag(namespace, "biometric");
        // NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
        xmlSerializer.text(Base64.encodeToString(payload, Base64.NO_WRAP));
        xmlSerializer.endTag(namespace, "biometric");

        xmlSerializer.startTag(namespace, "contentLength");
        // This is the length of the document bytes, not of the payload.
        xmlSerializer.text(String.valueOf(docData.length));
        xmlSerializer.endTag(namespace, "contentLength");

        xmlSerializer.startTag(namespace, "docAlgorithm");
        xmlSerializer.text("SHA-256");
        xmlSerializer.endTag(namespace, "docAlgorithm");

        xmlSerializer.startTag(namespace, "docHash");
        xmlSerializer.text(sha256Hex(docData));

        xmlSerializer.endTag(namespace, "docHash");

        xmlSerializer.startTag(namespace, "machine");
        xmlSerializer.text(Build.MANUFACTURER + " " + Build.HARDWARE);
        xmlSerializer.endTag(namespace, "machine");

        xmlSerializer.startTag(namespace, "padVersion");
        xmlSerializer.text(Build.VERSION.RELEASE);
        xmlSerializer.endTag(namespace, "padVersion");

        xmlSerializer.startTag(namespace, "padid");
        xmlSerializer.text(clientId);
        xmlSerializer.endTag(namespace, "padid");

        xmlSerializer.startTag(namespace, "padModel");
        xmlSerializer.text(Build.HARDWARE);
        xmlSerializer.endTag(namespace, "padModel");

        xmlSerializer.endTag(namespace, "BiometricData");

        xmlSerializer.endDocument();
        return writer.toString();
    }
}
