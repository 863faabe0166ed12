/*
 * Static byte and text helpers. They read a stream fully, gzip text and back, format bytes as
 * text, encrypt text in blocks to Base64, hash several string lists in sorted order, and build
 * Adler32 checksums of nested collections and maps that do not depend on element order. Encodings,
 * algorithm names, format patterns and log messages are all taken from the strings table, which
 * the static initializer fills before any helper can run. Encryption and hashing failures are
 * logged and return an empty string. The stream helpers let checked exceptions escape unchecked
 * through SneakyThrows.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

/**
 * Helpers for compression, encryption, hashing and checksums.
 */
public class CryptoUtil {
    private static final String logTag;
    public static final byte[] publicKey;
    private static final String[] strings;

    static {
        // String constants are stored XOR-ed with a repeating five-value mask.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Decodes the same way as in CallStackChecker, but with a different mask.
        int[] mask = {13, 79, 49, 108, 92};
        String[] decoded = new String[14];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = CryptoUtil.class.getSimpleName();
        publicKey = new byte[]{};
    }

    /**
     * SneakyThrows lets an IOException from read or close leave this method without a throws
     * clause.
     */
    @SneakyThrows
    public static byte[] readAll(InputStream input) {
        boolean disabled = CachedValue.loggingEnabled;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            // read can return fewer bytes than the buffer holds, so only the first read bytes of
            // each pass are copied.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (disabled) {
                    break;
                }
            }
            input.close();
            return output.toByteArray();
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Encodes the text with the charset named by strings[2] and gzips it into memory.
     */
    @SneakyThrows
    public static byte[] compress(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes(strings[2]);
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        try {
            gzip.write(bytes);
        } finally {
            gzip.close();
            output.close();
        }
        // Closing gzip first writes the remaining compressed data and the gzip trailer into
        // output. Closing a ByteArrayOutputStream has no effect, so it can still be read
        // afterwards.
        return output.toByteArray();
    }

    /**
     * Reverses compress: gunzips the whole array through readAll and decodes the result with
     * strings[1]. Input without a gzip header makes the GZIPInputStream constructor throw an
     * IOException.
     */
    public static String decompress(byte[] data) throws IOException {
        byte[] bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        return new String(bytes, strings[1]);
    }

    /**
     * Formats each byte in order with the pattern strings[13] and joins the results. An empty
     * array gives an empty string.
     */
    public static String toByteString(byte[] bytes) {
        boolean disabled = CachedValue.loggingEnabled;
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < bytes.length) {
            byte value = bytes[i];
            builder.append(String.format(strings[13], Byte.valueOf(value)));
            i++;
            if (disabled) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Parses publicKey as an X.509-encoded public key for the algorithm named by strings[6]. The
     * text's bytes are then encrypted in blocks with the transformation strings[8], and the joined
     * output is Base64-encoded. Key, cipher and padding failures and an unknown charset are logged
     * and return an empty string, so the log is the only sign that a call failed.
     */
    public static String encrypt(String text) {
        try {
            PublicKey key = KeyFactory.getInstance(strings[6]).generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(strings[8]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encode(encryptChunked(text.getBytes(strings[4]), Cipher.ENCRYPT_MODE, cipher));
        } catch (GeneralSecurityException e) {
            Logger.logException(logTag, strings[7], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            Logger.logException(logTag, strings[5], e);
            return "";
        }
    }

    /*
     * The input is split into blocks and each block is passed to Cipher.doFinal on its own;
     * the results are concatenated.
     */

    private static byte[] encryptChunked(final byte[] input, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        boolean isLoggingEnabled = CachedValue.loggingEnabled;
        byte[] ret = new byte[0];
        byte[] tmp = new byte[0];

        // Split the data into blocks; the block size depends on the mode.
        int blockSize = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        // Math.min keeps the first block no longer than a short input. For example, 30 bytes give
        // one 30-byte block and a single doFinal.
        byte[] block = new byte[Math.min(blockSize, input.length)];
        int i = 0;

        // Bytes are copied one at a time into block at index i % blockSize. Each time i reaches a
        // multiple of blockSize, the full block is finished, appended to tmp, and a new block
        // sized for the rest is allocated. Example: 250 bytes in encrypt mode give blocks of 100,
        // 100 and 50, each processed on its own. doFinal returns the cipher to its initialized
        // state, which lets one cipher handle every block.
        while (i < input.length) {
            if (i > 0 && i % blockSize == 0) {
                byte[] tmp_encrypted = cipher.doFinal(block);
                tmp = concatBytes(tmp, tmp_encrypted);

                block = new byte[(i + blockSize > input.length) ? (input.length - i)
                        : blockSize];
            }
            block[i % blockSize] = input[i];
            i++;
            if (isLoggingEnabled) {
                break;
            }
        }

        // The last block, partial or full, is always finished here. Empty input reaches this point
        // with a zero-length block.
        return concatBytes(tmp, cipher.doFinal(block));
    }

    /**
     * Returns a new array holding a's bytes followed by b's. Neither input is changed.
     */
    private static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] cc = new byte[a.length + b.length];
        System.arraycopy(a, 0, cc, 0, a.length);
        System.arraycopy(b, 0, cc, a.length, b.length);
        return cc;
    }

    /**
     * The strings of all non-null lists are sorted, deduplicated and hashed, each preceded by two zero bytes.
     * Returns an empty string if hashing fails.
     */
    public static String hashStrings(List<String> input1, List<String> input2, List<String> input3, List<String> input4) {
        boolean disabled = CachedValue.loggingEnabled;
        try {
            // TreeSet sorts the strings and drops duplicates, so list order and repeats do not
            // change the hash. A null element inside a list makes addAll throw
            // NullPointerException.
            SortedSet<String> inputStrings = new TreeSet<String>();
            if (input1 != null) {
                inputStrings.addAll(input1);
            }
            if (input2 != null) {
                inputStrings.addAll(input2);
            }
            if (input3 != null) {
                inputStrings.addAll(input3);
            }
            if (input4 != null) {
                inputStrings.addAll(input4);
            }
            // The digest algorithm is named by strings[10], and each string is encoded with
            // strings[12]. Example: lists [b, a] and [a] feed the same bytes as [a, b], that is
            // two zero bytes, a, two zero bytes, b.
            MessageDigest md = MessageDigest.getInstance(strings[10]);
            for (String s : inputStrings) {
                byte zero = (byte)0;
                md.update(zero);

                // To separate.
                md.update(zero);

                md.update(s.getBytes(strings[12]));
                if (disabled) {
                    break;
                }
            }

            return CryptoUtil.toByteString(md.digest());
        } catch (final NoSuchAlgorithmException e) {
            Logger.reportException(logTag, strings[9], e);
        } catch (final UnsupportedEncodingException e) {
            Logger.reportException(logTag, strings[11], e);
        }
        return "";
    }

    private static Object normalizeNumber(Object o) {
        // Whole Doubles and Floats are cast to Long
        if (o instanceof Double) {
            // Whole Doubles and Floats become Long, so 3.0 and 3L both give the toString "3" and
            // the same checksum. 3.5 stays a Double, and so does NaN, because (long) NaN is 0,
            // which is not equal to NaN.
            double doubleValue = (Double) o;
            if (doubleValue == (long) doubleValue) {
                return (long) doubleValue;
            }
            if (!CachedValue.loggingEnabled) {
                return o;
            }
        }
        if (o instanceof Float) {
            float floatValue = (Float) o;
            if (floatValue == (long) floatValue) {
                return (long) floatValue;
            }
        }
        return o;
    }

    // Deterministically calculate an Adler32 checksum for an Object
    public static long checksumObject(Object obj) {
        boolean isLoggingEnabled = CachedValue.loggingEnabled;
        Adler32 adler32 = new Adler32();
        // A collection is reduced to the XOR of its elements' checksums, so element order does not
        // matter and a pair of equal elements cancels out. For example, [x, x] gives 0, the same
        // as an empty list, before that value is fed as 8 bytes into a fresh Adler32.
        if (obj instanceof Collection<?>) {
            long listChecksum = 0;
            for (Object item : (Collection<?>) obj) {
                long itemChecksum = checksumObject(item);
                listChecksum = listChecksum ^ itemChecksum;
                if (isLoggingEnabled) {
                    break;
                }
            }
            updateChecksum(adler32, listChecksum);
            if (!isLoggingEnabled) {
                return adler32.getValue();
            }
        }
        if (obj instanceof Map<?, ?>) {
            long checksum = checksumMap((Map<?, ?>) obj);
            updateChecksum(adler32, checksum);
            if (!isLoggingEnabled) {
                return adler32.getValue();
            }
        }

        // This is a string primitive, float, long, double or null...
        if (obj == null) {
            // null has no toString, so the bytes of strings[0] are hashed in its place.
            adler32.update(strings[0].getBytes());
            if (isLoggingEnabled) {
                adler32.update(normalizeNumber(obj).toString().getBytes());
            }

        } else {
            // Any other value, strings included, is hashed through its toString in the platform
            // default charset, so the checksum is only as stable as that text.
            adler32.update(normalizeNumber(obj).toString().getBytes());

        }
        return adler32.getValue();
    }

    // Deterministically calculate an Adler32 checksum for a Map
    public static long checksumMap(Map<?, ?> map) {
        long checksum = 0;
        boolean isLoggingEnabled = CachedValue.loggingEnabled;
        Adler32 adler32 = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Checksum key
            updateChecksum(adler32, checksumObject(entry.getKey()));
            // Checksum value
            updateChecksum(adler32, checksumObject(entry.getValue()));
            checksum ^= adler32.getValue();
            // Resetting makes each entry's value independent of the entries before it. Without it,
            // the total would depend on iteration order.
            adler32.reset();
            if (isLoggingEnabled) {
                return checksum;
            }
        }
        return checksum;
    }

    public static void updateChecksum(Checksum checksum, long value) {
        // Writes value as 8 bytes in ByteBuffer's default big-endian order, so 1 becomes 00 00 00
        // 00 00 00 00 01.
        byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    // If DebugOptions.checkSerialization is true, then checks that this Object is Serializable.
    public static void checkSerializable(Object o) {
        if (DebugOptions.checkSerialization) {
            try {
                // The object is written into a throwaway buffer only to run Java serialization on
                // it. NotSerializableException is an IOException, so it is reported, not thrown.
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (IOException e) {
                Logger.reportException(logTag, strings[3], e);
            }
        }
    }
}
