package com.renviro.pepito.util;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, with padding) over java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * @throws IOException when the text is not valid Base64
     */
    public static byte[] decode(String encoded) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
