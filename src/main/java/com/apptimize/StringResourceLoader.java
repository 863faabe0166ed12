/*
 * Loader that reads a whole stream and turns its bytes into a String, using a charset name held in
 * STRINGS[0]. It keeps the given file name and MIME type and sets a constant default value.
 * Failures escape unchecked through a generic rethrow helper.
 */
package com.apptimize;

import java.io.InputStream;

class StringResourceLoader extends ResourceLoader<String> {
    final NetworkClient networkClient;
    private static final String[] STRINGS = { decode(""), decode("") };

    // Decodes an embedded string by XOR with a five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the key picked by its position mod 5, so positions 0 and 5 share
        // one key; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public StringResourceLoader(NetworkClient networkClient, String fileName, String mimeType) {
        super(networkClient);
        this.networkClient = networkClient;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.defaultValue = STRINGS[1];
    }

    @Override
    public String parse(InputStream iStream) {
        try {
            // The whole stream is read into memory before decoding, so a read error or an unknown
            // charset name ends the call before any text is built.
            return new String(CryptoUtil.readAll(iStream), STRINGS[0]);
        } catch (Throwable e) {
            // Any throwable, including a checked IOException or UnsupportedEncodingException,
            // leaves parse unchanged, even though parse declares none.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast never fails, so the original exception propagates; the return type only
        // lets the caller write throw.
        throw (T) thrown;
    }
}
