package com.norletia.tggble.utils;

/**
 * 16位数与字节的转换 (little endian, as the OAD protocol sends them)
 */
public class Conversion {

    public static byte loUint16(int v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(int v) {
        return (byte) ((v >> 8) & 0xFF);
    }

    public static short buildUint16(byte hi, byte lo) {
        // Masking lo stops sign extension; hi 0x12 with lo 0x9A gives 0x129A.
        return (short) ((hi << 8) + (lo & 0xff));
    }
}
