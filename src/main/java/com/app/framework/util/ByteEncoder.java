/*
 * Turns a byte array into uppercase hexadecimal text, two characters per byte.
 */
package com.app.framework.util;

/**
 * 字节转换为十六进制字符串（大写）。
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, then the low one, and masking with 0xF drops sign
            // extension, so -1 (0xFF) gives "ff" and 0x3C gives "3c" before uppercasing.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }
}
