package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the missing XObjectImage of the android-pdfwriter library (its ASCII85Encoder is in
 * the tree; the library is not served): a bitmap as a PDF image XObject, its RGB pixels deflated
 * at COMPRESSION_LEVEL and then ASCII85-encoded, so the document stays plain ASCII text.
 */
public class XObjectImage {

    /** The deflate level (0-9) of the pixel data of images made after it is set. */
    public static int COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;

    public final String name;
    public final int width;
    public final int height;
    public final String data;

    public XObjectImage(String name, Bitmap bitmap) {
        this.name = name;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        for (int p = 0; p < pixels.length; p++) {
            rgb[3 * p] = (byte) (pixels[p] >> 16);
            rgb[3 * p + 1] = (byte) (pixels[p] >> 8);
            rgb[3 * p + 2] = (byte) pixels[p];
        }
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(COMPRESSION_LEVEL);
            DeflaterOutputStream out = new DeflaterOutputStream(deflated, deflater);
            out.write(rgb);
            out.close();
            deflater.end();
            ByteArrayOutputStream ascii = new ByteArrayOutputStream();
            ASCII85Encoder encoder = new ASCII85Encoder(ascii);
            for (byte b : deflated.toByteArray())
                encoder.write(b);
            encoder.close();
            data = ascii.toString("US-ASCII");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The image's dictionary and stream, without the "n 0 obj" wrapper. */
    public String asObjectBody() {
        return "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter [/ASCII85Decode /FlateDecode] /Length "
                + data.length() + " >>\nstream\n" + data + "\nendstream";
    }
}
