/*
 * Gzip-compresses a byte array and puts two length fields in front of the result: first the
 * compressed length, then the original length. Each field is one byte when the value is at most
 * 127, and otherwise two big-endian bytes with 0x8000 set, so the header takes two to four bytes.
 * compressPrefix trims its input to a given length and delegates to compress.
 */
package app.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public abstract class GzipCompressor {
    private static Logger logger = Logger.getLogger(GzipCompressor.class.getName());

    /**
     * Returns null for null input. Empty input still yields a gzip stream, with a one-byte zero as
     * its original length.
     */
    public static byte[] compress(byte[] input) throws IOException {
        byte[] buffer = new byte[2048];
        int numberOfReadBytes;
        byte[] headerAndNumberOfCompressedBytes = new byte[4];
        int numberOfOccupiedBytesInHeader = 0;

        if (input == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);

        // Copies the input into the gzip stream 2048 bytes at a time; finish below writes the gzip
        // trailer, so baos then holds a complete stream.
        while ((numberOfReadBytes = bais.read(buffer, 0, 2048)) != -1) {
            gzipOutputStream.write(buffer, 0, numberOfReadBytes);
        }

        gzipOutputStream.flush();
        gzipOutputStream.finish();
        baos.flush();

        byte[] compressedBytes = baos.toByteArray();
        ByteArrayOutputStream intOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(intOutputStream);

        // writeInt is big-endian, so index 3 is the lowest byte and index 2 the next one.
        if (compressedBytes.length <= 127) {
            dataOutputStream.writeInt(compressedBytes.length);
            dataOutputStream.flush();
            byte[] byteArrayOfCompressedBytesInt = intOutputStream.toByteArray();
            // in case of the length is <= 127 bytes, use only the last byte of the int
            logger.fine("Length of GZIP block is <= 127 bytes: " + compressedBytes.length);
            headerAndNumberOfCompressedBytes[0] = byteArrayOfCompressedBytesInt[3];
            numberOfOccupiedBytesInHeader++;
        }
        else {
            // Example: 300 compressed bytes give 300 | 0x8000 = 0x812C, stored as 0x81, 0x2C.
            dataOutputStream.writeInt(compressedBytes.length | 0x8000);
            dataOutputStream.flush();
            byte[] byteArrayOfCompressedBytesInt = intOutputStream.toByteArray();
            // in case of the length is > 127, use only the last two bytes of the int
            logger.fine("Length of GZIP block is > 127 bytes: " + compressedBytes.length);
            headerAndNumberOfCompressedBytes[0] = byteArrayOfCompressedBytesInt[2];
            headerAndNumberOfCompressedBytes[1] = byteArrayOfCompressedBytesInt[3];
            numberOfOccupiedBytesInHeader += 2;
        }

        intOutputStream.close();
        dataOutputStream.close();

        ByteArrayOutputStream intOutputStream1 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream1 = new DataOutputStream(intOutputStream1);

        // The original length goes right after the compressed-length field, under the same
        // one-or-two-byte rule; an input of 50 bytes adds the single byte 0x32.
        if (input.length <= 127) {
            dataOutputStream1.writeInt(input.length);
            dataOutputStream1.flush();
            byte[] byteArrayOfUncompressedBytesInt = intOutputStream1.toByteArray();
            // in case of the length is <= 127 bytes, use only the last byte of the int
            logger.fine("Length of uncompressed data <= 127 bytes: " + input.length);
            headerAndNumberOfCompressedBytes[numberOfOccupiedBytesInHeader] = byteArrayOfUncompressedBytesInt[3];
            numberOfOccupiedBytesInHeader++;
        }
        else {
            dataOutputStream1.writeInt(input.length | 0x8000);
            dataOutputStream1.flush();
            byte[] byteArrayOfUncompressedBytesInt = intOutputStream1.toByteArray();
            // in case of the length is > 127, use only the last two bytes of the int
            logger.fine("Length of uncompressed data > 127 bytes: " + input.length);
            headerAndNumberOfCompressedBytes[numberOfOccupiedBytesInHeader] = byteArrayOfUncompressedBytesInt[2];
            headerAndNumberOfCompressedBytes[numberOfOccupiedBytesInHeader + 1] = byteArrayOfUncompressedBytesInt[3];
            numberOfOccupiedBytesInHeader += 2;
        }

        intOutputStream1.close();
        dataOutputStream1.close();

        // The result is the header bytes followed by the whole gzip stream; 300 compressed and 50
        // original bytes give 3 + 300 = 303 bytes.
        byte[] compressedBytesAndHeaders = new byte[compressedBytes.length + numberOfOccupiedBytesInHeader];
        System.arraycopy(headerAndNumberOfCompressedBytes, 0, compressedBytesAndHeaders, 0, numberOfOccupiedBytesInHeader);
        System.arraycopy(compressedBytes, 0, compressedBytesAndHeaders, numberOfOccupiedBytesInHeader, compressedBytesAndHeaders.length - numberOfOccupiedBytesInHeader);

        logger.fine("compressedBytes.length: " + compressedBytes.length);
        for (int i = 0; i < numberOfOccupiedBytesInHeader; i++)
            logger.fine("compressedBytesAndHeaders[" + i + "]: " + compressedBytesAndHeaders[i]);

        bais.close();
        baos.close();
        gzipOutputStream.close();

        return compressedBytesAndHeaders;
    }

    /**
     * Returns null for a negative length and compresses the whole array when prefix_len reaches or
     * exceeds its length. Otherwise it compresses a copy of the first prefix_len bytes, and zero
     * compresses an empty array.
     */
    public static byte[] compressPrefix(byte[] prefix, int prefix_len) throws IOException {
        if (prefix_len < 0) {
            return null;
        }
        if (prefix_len >= prefix.length) {
            return compress(prefix);
        }
        byte[] tmp = new byte[prefix_len];
        System.arraycopy(prefix, 0, tmp, 0, prefix_len);
        return compress(tmp);
    }
}
