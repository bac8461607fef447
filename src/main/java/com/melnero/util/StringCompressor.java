/*
 * Turns a string into compact text and back: compress encodes it as UTF-8, deflates it at the
 * highest level and passes the bytes through Base64Codec to ASCII text, and decompress runs the
 * same steps in reverse. A string returned by compress is restored by decompress. A null argument
 * fails before any compression starts.
 */
package com.melnero.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class StringCompressor {

    private StringCompressor() {
    }

    public static String compress(String value) {
        byte[] raw;
        try {
            raw = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            throw new IllegalStateException("An Error has occured compressing data:" + uee);
        }

        Deflater compressor = new Deflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(raw.length);

        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(raw);
        // finish marks the input complete, so deflate keeps producing output, including the stream
        // trailer, until finished returns true; even an empty string yields a few bytes.
        compressor.finish();

        // Output is drained in 1024-byte chunks; count may be below the buffer size, so only count
        // bytes are written.
        byte[] buf = new byte[1024];
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }

        try {
            // Closing a ByteArrayOutputStream has no effect; the catch exists only because close
            // declares IOException.
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("An Error has occured compressing data:" + e);
        }

        byte[] encodedCompressedData = Base64Codec.encode(bos.toByteArray());
        try {
            return new String(encodedCompressedData, "ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("An Error has occured building the string from compressed data:" + e);
        }
    }

    public static String decompress(String value) {
        byte[] compressed;
        try {
            compressed = Base64Codec.decode(value.getBytes("ASCII"));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            throw new IllegalStateException("An Error has occured decompressing data:" + uee);
        }

        Inflater decompressor = new Inflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(compressed.length);

        decompressor.setInput(compressed);

        byte[] buf = new byte[1024];
        // Without the check below, input that ends early would make inflate return 0 on every pass
        // and the loop would never end.
        while (!decompressor.finished()) {
            try {
                int count = decompressor.inflate(buf);
                // input ended before the compressed stream was complete
                if (count == 0 && !decompressor.finished()
                        && (decompressor.needsInput() || decompressor.needsDictionary())) {
                    throw new IllegalStateException("An Error has occured decompressing data: incomplete input");
                }
                bos.write(buf, 0, count);
            } catch (DataFormatException e) {
                e.printStackTrace();
                throw new IllegalStateException("An Error has occured decompressing data:" + e);
            }
        }

        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("An Error has occured decompressing data:" + e);
        }

        try {
            return new String(bos.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalStateException("An Error has occured decompressing data:" + e);
        }
    }

}
