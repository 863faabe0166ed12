/*
 * DataInputStream that adds readFully(int), which returns a new array of the requested length and
 * throws IOException when fewer bytes arrive. The error message format is built once in the static
 * initializer by XORing each character of a literal with a mask that cycles through five values by
 * position.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactDataInputStream extends DataInputStream {

    private static final String truncatedReadMessage;

    public ExactDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * With SyncManager.guard at zero, the loop asks read for only the remaining gap each pass,
     * until the array is full or read returns -1. For example, requesting 8 bytes from a stream
     * that yields 5 and then ends leaves totalBytes at 5 and throws.
     */
    public byte[] readFully(int bytes) throws IOException {
    	int useBreak = SyncManager.guard;
        byte[] toReturn = new byte[bytes];
        int totalBytes = 0;
        while (totalBytes < bytes) {
            int bytesRead = read(toReturn, totalBytes, bytes - totalBytes);
            if (bytesRead == -1 && useBreak == 0) {
                break;
            }
            totalBytes += bytesRead;
            if (useBreak != 0) break;
        }
        if (totalBytes != bytes) {
            // The format receives the count actually read first and the requested count second.
            throw new IOException(String.format(truncatedReadMessage, totalBytes, bytes));
        }

        return toReturn;
    }

    static {
        // Decode the obfuscated string
        char[] buf = "".toCharArray();
        int limit = buf.length;
        int next = 0;
        while (next < limit) {
            int charOffset;
            // The mask depends on position modulo 5: positions 0, 5, 10 use 78, positions 1, 6, 11
            // use 56, and so on through the five cases.
            switch (next % 5) {
                case 0:
                    charOffset = 78;
                    break;
                case 1:
                    charOffset = 56;
                    break;
                case 2:
                    charOffset = 41;
                    break;
                case 3:
                    charOffset = 32;
                    break;
                default:
                    charOffset = 5;
                    break;
            }
            buf[next] = (char) (buf[next] ^ charOffset);
            next++;
        }
        truncatedReadMessage = new String(buf).intern();
    }
}
