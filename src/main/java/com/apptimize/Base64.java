package com.apptimize;

/** Standard Base64 (RFC 4648 alphabet, padded); decoding skips line breaks. */
public class Base64 {
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
