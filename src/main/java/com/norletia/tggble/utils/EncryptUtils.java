/*
 * Turns bytes into upper-case hex, two characters per byte, each looked up in a fixed table.
 */
package com.norletia.tggble.utils;

public class EncryptUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串, e.g. {0x00} gives "00"; null gives "".
     */
    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign extension; for example, byte -1 (0xFF) takes
            // HEX[15] twice and gives "FF".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
