/*
 * Recovers data from a region of a byte array that holds one or more gzip members, possibly
 * preceded or separated by other bytes. It walks the region byte by byte looking for the gzip
 * magic and inflates each member it finds into one output buffer. It then jumps past the
 * compressed bytes that member consumed before resuming the scan.
 */
package app.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public abstract class GzipDecompressor {
    private static Logger logger = Logger.getLogger(GzipDecompressor.class.getName());

    /**
     * Returns null when rawdata is null, when rawdataLength is zero or negative, or when an
     * EOFException or NullPointerException occurs; other IOExceptions are rethrown. If no member
     * is found, the result is an empty array, not null.
     */
    public static byte[] decompress(byte[] rawdata, int startIndex, int rawdataLength) throws IOException {
        byte[] provider;
        if (rawdata != null) {
            if (rawdataLength <= 0) {
                provider = null;
            } else {
                int startOffset = startIndex;
                int endOffset = rawdataLength + startOffset;
                logger.fine("Going to decompress: " + rawdataLength + " bytes");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPInputStream gzipInputStream = null;

                while (true) {
                    try {
                        // Two bytes must remain to test for the magic; when fewer remain, the scan
                        // is over and the collected output is returned.
                        if (startIndex < endOffset - 1) {
                            int i = startIndex + 1;
                            // The first byte forms the low half of the compared value, matching
                            // gzip's leading bytes 0x1f 0x8b against the 0x8b1f constant.
                            if (((rawdata[i] & 255) << 8 | rawdata[startIndex] & 255) == GZIPInputStream.GZIP_MAGIC) {
                                logger.fine("New GZIP part starts at index: " + startIndex);
                                // The stream spans from the magic to the end of the region, so
                                // available() afterwards tells how much of the region the gzip
                                // stream left unread.
                                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawdata, startIndex, endOffset - startIndex);
                                GZIPInputStream gzipInputStream1 = new GZIPInputStream(byteArrayInputStream);
                                gzipInputStream = gzipInputStream1;
                                byte[] buffer = new byte[2048];
                                int numberOfBytesPutInBuffer = 0;
                                int numberOfUncompressedBytes = 0;

                                while ((numberOfBytesPutInBuffer = gzipInputStream1.read(buffer, 0, 2048)) != -1) {
                                    baos.write(buffer, 0, numberOfBytesPutInBuffer);
                                    numberOfUncompressedBytes += numberOfBytesPutInBuffer;
                                }
                                logger.fine("numberOfUncompressedBytes: " + numberOfUncompressedBytes);
                                // Example: a 100-byte region starting at 0 and read fully leaves
                                // available() at 0, so startIndex becomes 99 and then 100, ending
                                // the loop. When nothing was inflated, the scan moves on by one
                                // byte only.
                                if (numberOfUncompressedBytes != 0) {
                                    // skip past the compressed bytes consumed, minus one for the increment below
                                    startIndex = (endOffset - byteArrayInputStream.available()) - 1;
                                }
                                gzipInputStream1.close();
                            }
                            startIndex++;
                        } else {
                            byte[] byteArray = baos.toByteArray();
                            logger.fine("Length after decompression: " + byteArray.length);
                            provider = byteArray;
                            break;
                        }
                    } catch (EOFException e) {
                        logger.warning("EOFException while decompression: " + e.toString());
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        return null;
                    } catch (IOException e2) {
                        logger.warning("IOException while decompressing: " + e2.toString());
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        throw e2;
                    } catch (NullPointerException e3) {
                        logger.warning("NullPointerException while decompressing: " + e3.toString());
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        return null;
                    } catch (Throwable th) {
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        throw th;
                    }
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
            }
            return provider;
        }
        provider = null;
        return provider;
    }
}
