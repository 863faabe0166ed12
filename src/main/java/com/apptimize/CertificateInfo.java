/*
 * A map describing an X.509 certificate, filled at construction with one entry that holds the
 * issuer's distinguished name.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateInfo extends HashMap<String, Object>
{
    private static final String ISSUER_KEY;

    static
    {
        // Decodes the key: each char is XORed with a repeating key
        char[] chars = "".toCharArray();
        int[] key = {50, 95, 94, 93, 7};
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        ISSUER_KEY = new String(chars).intern();
    }

    private final X509Certificate cert;

    CertificateInfo(X509Certificate cert)
    {
        super();
        this.cert = cert;
        // A null certificate throws NullPointerException here, before the map receives any entry.
        put(ISSUER_KEY, this.cert.getIssuerX500Principal().getName());
    }
}
