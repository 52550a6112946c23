// Stand-in for the QPOS vendor SDK's byte helpers (com.gardazo.xpos.Util): hex text, big-endian
// numbers and byte-order reversal as the vendor link classes call them.
package com.gardazo.xpos;

public class Util {

    /** Bytes 0 and 1 as an unsigned big-endian number. */
    public static int twoBytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /** All bytes as an unsigned big-endian number. */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Upper-case hex text of the bytes; null gives "". */
    public static String byteArray2Hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] HexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hex text split into its bytes, two digits each. */
    public static String[] getArray(String hex) {
        String[] bytes = new String[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hex.substring(2 * i, 2 * i + 2);
        }
        return bytes;
    }

    /** The items in reverse order. */
    public static String[] getReverseValue(String[] items) {
        String[] reversed = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            reversed[i] = items[items.length - 1 - i];
        }
        return reversed;
    }

    /** Hex text with its bytes in reverse order: "0000000A" gives "0A000000". */
    public static String getReverseData(String hex) {
        StringBuilder reversed = new StringBuilder();
        for (String b : getReverseValue(getArray(hex))) {
            reversed.append(b);
        }
        return reversed.toString();
    }

    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
