/*
 * getEncodedId and getDecodedId are inverses. Encoding writes a prefix and then two lowercase hex
 * digits per byte. Decoding checks the prefix and parses the text after the first '!' back into
 * bytes, and it throws IOException for any text that does not fit.
 */
package com.renviro.pepito.util;

import java.io.IOException;

/**
 * Group ids are random bytes; their serialized form is a prefix that tells push and MMS groups
 * apart, followed by the bytes in hex.
 */
public class GroupUtil {

    private static final String ENCODED_PUSH_GROUP_PREFIX = "__pepito_group__!";
    private static final String ENCODED_MMS_GROUP_PREFIX  = "__pepito_mms_group__!";

    public static String getEncodedId(byte[] groupId, boolean mms) {
        StringBuilder builder = new StringBuilder(mms ? ENCODED_MMS_GROUP_PREFIX : ENCODED_PUSH_GROUP_PREFIX);
        for (byte b : groupId) {
            // b & 0xff turns the signed byte into 0..255, so (byte) -1 prints as "ff" and not as
            // "ffffffff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] getDecodedId(String groupId) throws IOException {
        if (!isEncodedGroup(groupId)) {
            throw new IOException("Invalid encoding");
        }
        // Each prefix holds exactly one '!', at its end, so the first '!' marks where the hex
        // starts.
        String hex = groupId.substring(groupId.indexOf('!') + 1);
        // An odd number of hex digits cannot form whole bytes.
        if (hex.length() % 2 != 0) {
            throw new IOException("Invalid encoding");
        }
        byte[] decoded = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < decoded.length; i++) {
                // Radix 16 reads "ff" as 255, which the cast turns back into (byte) -1. A pair
                // that is not hex throws NumberFormatException, which is rethrown as IOException.
                decoded[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        return decoded;
    }

    public static boolean isEncodedGroup(String groupId) {
        return groupId.startsWith(ENCODED_PUSH_GROUP_PREFIX) || isMmsGroup(groupId);
    }

    public static boolean isMmsGroup(String groupId) {
        return groupId.startsWith(ENCODED_MMS_GROUP_PREFIX);
    }
}
