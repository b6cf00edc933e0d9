/*
 * Packs pen samples into a compressed binary payload and encrypts an XML wrapper around a payload
 * with RSA. buildPayload fills frame gaps and picks a frame rate. It then splits the samples into
 * strokes, writes a 28-byte uncompressed header of little-endian fields, and appends the deflated
 * sample and stroke records. encrypt passes its payload, document bytes and client id to
 * BiometricXml, then encrypts the XML text block by block with one Cipher. The two public methods
 * share no state apart from the logger.
 */
package biometric;

import android.util.Size;

import app.base.BiometricDataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.imageutil.DisplayInfo;
import app.imageutil.FrameUtils;
import ixvinex.PenSample;

/**
 * The <code>BiometricEncryptor</code> encodes and encrypts biometric data.
 */
public abstract class BiometricEncryptor {

    private static final Logger logger = Logger.getLogger("global");

    /**
     * Each plaintext chunk of at most blocksize bytes becomes one ciphertext block of modulus
     * length, and the blocks are concatenated. For example, a 2048-bit key gives 256-byte blocks
     * and 245-byte chunks, so 600 bytes of XML become chunks of 245, 245 and 110 bytes and 768
     * bytes of output. The key must implement RSAKey, or the cast below throws ClassCastException.
     */
    public static byte[] encrypt(PublicKey key,
            byte[] docData, byte[] payload,
            String clientId) throws BiometricDataException, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        logger.log(Level.FINEST, "Called encryptXmlBiometricData");

        // The XML string is turned into bytes with the platform default charset.
        byte[] biometricData = BiometricXml.buildBiometricXml(payload, docData, clientId).getBytes();

        if (biometricData == null) {
            throw new BiometricDataException("biometricData is null");
        }

        int data_len = biometricData.length;
        logger.log(Level.FINEST, MessageFormat.format("Biometric data size: {0} ", data_len));

        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Modulus length in bytes, rounded up, minus the 11 bytes that PKCS#1 v1.5 padding needs.
        // For a 2048-bit modulus: (2048 + 7) / 8 = 256, and 256 − 11 = 245.
        int blocksize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11;


        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        int remaining;
        for (int pos = 0; pos < data_len; pos += blocksize) {
            remaining = data_len - pos;

            // Clamps the last chunk to what is left, so no read runs past the end of the array.
            if (remaining > blocksize) {
                remaining = blocksize;
            }
            // doFinal returns the cipher to its initialized state, so the same instance encrypts
            // every chunk without being initialized again.
            byte[] enc = cipher.doFinal(biometricData, pos, remaining);
            bout.write(enc);
        }

        byte[] result = bout.toByteArray();
        logger.log(Level.FINEST, MessageFormat.format("Biometric data size: {0} ", data_len));

        return result;
    }

    private static byte[] toTwoBytes(int number) {
        return toBytes(number, 2);
    }

    /**
     * Builds the compressed biometric payload.
     *
     * @param rawSignatureData the raw data.
     * @param displayInfo      the display data.
     * @param autoFps          whether the frame rate is estimated from the data; otherwise 50 FPS is used.
     * @param actualDisplaySize the actual display size
     *
     * @return the payload.
     */
    public static byte[] buildPayload(List<PenSample> rawSignatureData, final DisplayInfo displayInfo,
            final boolean autoFps, final Size actualDisplaySize) {

        int x_dpi = (int) displayInfo.getXDpi();
        int y_dpi = (int) displayInfo.getYDpi();
        int x_res = displayInfo.getScreenWidth();
        int y_res = displayInfo.getScreenHeight();

        // This runs first on the caller's list, so both estimateFrameRate and downscaleFrames see
        // the gap-filled samples.
        FrameUtils.fillFrameGaps(rawSignatureData);

        int finalFPS = 0;
        if (autoFps) {
            finalFPS = FrameUtils.estimateFrameRate(rawSignatureData);
        } else {
            rawSignatureData = FrameUtils.downscaleFrames(rawSignatureData, actualDisplaySize);
            finalFPS = 50;
        }

        // Milliseconds per frame. At the fixed 50 FPS this is 1000 / 50 = 20.
        short frame_millis = (short) (1000.0F / finalFPS);
        PenSample[] pens = rawSignatureData.toArray(new PenSample[0]);

        List<List<PenSample>> strokes = groupStrokes(pens);

        // Each stroke begins with one key frame, and all other samples count as non-key frames.
        // For example, 10 samples with velocity 0 at indices 0 and 6 form two strokes, giving 2
        // key frames and 8 non-key frames.
        int key_frame_count = strokes.size();
        int non_key_frame_count = pens.length - key_frame_count;

        // Fixed header layout: two 4-byte fields, then ten 2-byte fields, all little-endian, for 8
        // + 20 = 28 bytes. Each 2-byte field holds four hex digits, so its value fits only if it
        // is between 0 and 0xFFFF.
        List<byte[]> header = new ArrayList<>();
        header.add(toFourBytes(0x0a));
        header.add(toFourBytes(0x01));
        header.add(toTwoBytes(22));
        header.add(toTwoBytes(512));
        header.add(toTwoBytes(x_dpi));
        header.add(toTwoBytes(y_dpi));
        header.add(toTwoBytes(x_res));
        header.add(toTwoBytes(y_res));
        header.add(toTwoBytes(frame_millis));
        header.add(toTwoBytes(key_frame_count));
        header.add(toTwoBytes(non_key_frame_count));
        header.add(toTwoBytes(0x400));

        List<byte[]> payloadList = encodePoints(strokes);

        ByteArrayOutputStream _bos_comp = new ByteArrayOutputStream();
        // The default Deflater writes zlib-format output into _bos_comp. Only the sample and
        // stroke records are compressed; the header is not.
        DeflaterOutputStream zip_out_stream = new DeflaterOutputStream(_bos_comp);

        ByteArrayOutputStream tempStream = new ByteArrayOutputStream();

        try {
            // Start compression
            for (byte[] o : payloadList) {
                zip_out_stream.write(o, 0, o.length);
            }
            // Closing the stream finishes the deflate output. This must happen before _bos_comp is
            // read below, or the compressed bytes would be cut short.
            zip_out_stream.close();

            // Merge the lists

            for (byte[] o : header) {
                tempStream.write(o, 0, o.length);
            }

            byte[] payload_comp = _bos_comp.toByteArray();
            tempStream.write(payload_comp, 0, payload_comp.length);
            tempStream.close();
        } catch (final IOException exc) {
            logger.log(Level.SEVERE, exc.getMessage(), exc);
            // On an IOException the caller gets a zero-length array instead of an exception.
            return new byte[]{};
        }
        return tempStream.toByteArray();
    }

    /**
     * Writes 16 bytes per sample, stroke by stroke: pressure, tilt, velocity and timestamp, each a
     * 4-byte little-endian value, with the shorts sign-extended to int. After that come 8 bytes
     * per stroke: a running end index and a zero. For stroke sizes 3, 2 and 5 the pairs are (3,0),
     * (5,0), (0,0).
     */
    private static List<byte[]> encodePoints(final List<List<PenSample>> frameStrokes) {
        List<byte[]> payloadList = new ArrayList<>();

        // Now add the list items
        for (List<PenSample> penSamples : frameStrokes) {
            for (PenSample sample : penSamples) {
                byte[] pressure = toFourBytes(sample.getPressure());
                payloadList.add(pressure);
                byte[] tilt = toFourBytes(sample.getTilt());
                payloadList.add(tilt);
                byte[] velocity = toFourBytes(sample.getVelocity());
                payloadList.add(velocity);
                byte[] timestamp = toFourBytes(sample.getTimestamp());
                payloadList.add(timestamp);
            }
        }
        int currentEndFrameIndex = 0;

        // Add the stroke information; the last stroke is written with index 0.
        for (List<PenSample> o : frameStrokes) {
            // This is an identity comparison. Each stroke is its own list object from
            // groupStrokes, so only the final stroke matches and gets index 0.
            if (o == frameStrokes.get(frameStrokes.size() - 1)) {
                currentEndFrameIndex = 0;
            } else {
                currentEndFrameIndex += o.size();
            }

            payloadList.add(toFourBytes(currentEndFrameIndex));
            payloadList.add(toFourBytes(0));
        }
        return payloadList;
    }

    private static byte[] toFourBytes(int number) {
        return toBytes(number, 4);
    }

    /**
     * Left-pads the hex text to size × 2 digits and stores the digit pairs in reverse order, so
     * the least significant byte comes first. For example, 512 with size 2 gives "0200", which
     * becomes {0x00, 0x02}. A negative int with size 4 gives eight two's-complement digits, such
     * as -1 giving "ffffffff", so it fits exactly.
     */
    private static byte[] toBytes(int number, int size) {
        byte[] retValue = new byte[size];
        int digits = size * 2;
        StringBuilder hex = new StringBuilder(Integer.toHexString(number));
        while (hex.length() < digits) {
            hex.insert(0, '0');
        }

        for (int i = 0; i < size; i++) {
            retValue[size - 1 - i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return retValue;
    }

    /**
     * A new stroke starts at the first sample and at every sample whose velocity is exactly 0. All
     * other samples join the latest stroke, and an empty array yields no strokes.
     */
    private static List<List<PenSample>> groupStrokes(PenSample[] pens) {
        List<List<PenSample>> strokes = new ArrayList<>(0);
        for (PenSample pt : pens) {
            List<PenSample> curStroke;
            if (strokes.isEmpty() || pt.getVelocity() == 0) {
                curStroke = new ArrayList<>();
                strokes.add(curStroke);
            } else {
                curStroke = strokes.get(strokes.size() - 1);
            }
            curStroke.add(pt);
        }
        return strokes;
    }
}
