package it.galvezo.easysetup.util;

import java.nio.charset.StandardCharsets;

/**
 * Byte array conversions. Multi-byte numbers are big-endian: the first byte is the most
 * significant; {@link #littleEndian(byte[])} reverses an array for the little-endian wire order.
 * Strings map one character to one byte (ISO-8859-1).
 */
public class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Same as byteArrayToHexString(bytes, true): each byte followed by a space, e.g. "0A FF ".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, true);
    }

    /**
     * Two uppercase digits per byte. Without separation {0x0A, 0xFF} gives "0AFF"; with it, each
     * byte is followed by a space: "0A FF ". Null gives "".
     */
    public static String byteArrayToHexString(byte[] bytes, boolean separate) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * (separate ? 3 : 2));
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
            if (separate) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Two uppercase digits, e.g. 0x0A gives "0A".
     */
    public static String byteToHexString(byte b) {
        return new String(new char[]{HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }

    /**
     * Reads two hex digits (either case) per byte: "0aFF" gives {0x0A, 0xFF}. Null gives null; an
     * odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex string: " + hex);
            }
            bytes[i / 2] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * "aa:bb:cc:dd:ee:ff" (or with '-') to 6 bytes. Anything else throws IllegalArgumentException.
     */
    public static byte[] macStringToByteArray(String mac) {
        if (mac == null) {
            throw new IllegalArgumentException("Null MAC address");
        }
        String[] parts = mac.trim().split("[:\\-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() < 1 || parts[i].length() > 2) {
                throw new IllegalArgumentException("Invalid MAC address: " + mac);
            }
            // NumberFormatException is an IllegalArgumentException
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Exactly len bytes: the characters one byte each, zero-padded when shorter, cut when longer.
     * Null gives len zero bytes.
     */
    public static byte[] stringToByteArray(String str, int len) {
        byte[] bytes = new byte[Math.max(len, 0)];
        if (str == null) {
            return bytes;
        }
        byte[] strBytes = str.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
        return bytes;
    }

    /**
     * Characters up to, not including, the first zero byte (or the whole array). Null gives "".
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }

    /**
     * A new array with the bytes in reverse order; the argument is left untouched. Null gives null.
     */
    public static byte[] littleEndian(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    /**
     * The low size bytes of value, big-endian: (0x1234, 2) gives {0x12, 0x34}, (0x1234, 1) gives
     * {0x34}. Sizes above 8 are padded with the sign on the left.
     */
    public static byte[] longToByteArray(long value, int size) {
        byte[] bytes = new byte[Math.max(size, 0)];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Big-endian unsigned value; only the last 8 bytes count. {0xFF, 0xFE} gives 65534, an empty
     * array 0.
     */
    public static long byteArrayToLongUnsigned(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFFL);
        }
        return value;
    }

    /**
     * Big-endian value sign-extended from the array's width: {0xFF, 0xFE} gives -2, {0x00, 0xFE}
     * gives 254. An empty array gives 0.
     */
    public static long byteArrayToLongSigned(byte[] bytes) {
        if (bytes.length == 0) {
            return 0;
        }
        long value = byteArrayToLongUnsigned(bytes);
        int bits = bytes.length * 8;
        if (bits < 64) {
            value = (value << (64 - bits)) >> (64 - bits);
        }
        return value;
    }

    /**
     * Big-endian unsigned value narrowed to int, so a 4-byte array above 0x7FFFFFFF turns negative.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return (int) byteArrayToLongUnsigned(bytes);
    }

    /**
     * 0..255, e.g. (byte) 0xFF gives 255.
     */
    public static long byteToLongUnsigned(byte b) {
        return b & 0xFFL;
    }

    /**
     * IEEE 754 single from big-endian bytes (the last 4 count): {0x3F, 0x80, 0, 0} gives 1.0f.
     */
    public static float byteArrayToFloat(byte[] bytes) {
        return Float.intBitsToFloat((int) byteArrayToLongUnsigned(bytes));
    }

    /**
     * 4 big-endian bytes: 1.0f gives {0x3F, 0x80, 0, 0}.
     */
    public static byte[] floatToByteArray(float value) {
        return longToByteArray(Float.floatToIntBits(value), 4);
    }

    /**
     * False when the bytes decode (as in byteArrayToFloat) to NaN or an infinity.
     */
    public static boolean isFiniteFloat(byte[] bytes) {
        float f = byteArrayToFloat(bytes);
        return !Float.isNaN(f) && !Float.isInfinite(f);
    }
}
