/*
 * Static helpers for talking to a card reader: hex and byte conversion, little- and big-endian
 * integer packing, XOR checksums and MAC folding, DES and AES wrappers, and parsers that unpack
 * device response blocks into string tables. Each parser turns its hex input into bytes with
 * hexToBytes, then walks an offset through fixed-size and length-prefixed fields, turning each
 * field into hex with bytesToHex or into text with new String. The signing helpers pad hex data to
 * whole 8-byte blocks and encrypt it through DesCipher. They then compute a MAC over the
 * ciphertext with computeMac and append its first four bytes. Every method is static, and the only
 * shared state is the constant HEX_DIGITS table.
 */
package com.albelor.xpos;

import android.content.Context;
import android.media.AudioManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EmvTrader {
    /**
     * Lookup table for charToByte: a digit's index in this string equals its nibble value, so 'C'
     * maps to 12.
     */
    static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * 判读输入字符串是否为空字符串
     *
     * @param text 输入字符串
     * @return boolean true/false
     */
    public static boolean isEmpty(String text) {
        // A null text makes matcher throw NullPointerException rather than return false.
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Expects an even-length string, for example "AB12" gives {"AB", "12"}. With an odd length the
     * last substring call runs past the end and throws.
     */
    public static String[] splitIntoPairs(String text) {
        int index = 0;
        String[] d = new String[text.length() / 2];
        for (int i = 0; i < text.length() && index <= text.length() / 2; i += 2) {
            String key = text.substring(i, i + 2);
            d[index++] = key;
        }

        return d;
    }

    /**
     * Builds a two-byte little-endian byte count from a hex string. For example, 600 hex digits
     * are 300 bytes (0x012C), intToBytes gives 2C 01 00 00, and the first four hex digits "2C01"
     * are kept.
     */
    public static String hexLength(String info) {
        byte b[] = intToBytes(info.length() / 2);
        String str = bytesToHex(b);

        return str.substring(0, 4);
    }

    /**
     * Convert hex string to byte[]
     * str is hex format
     * 将str转化成字节数组
     *
     * @param hexString the hex string
     * @return byte[]  字节数组
     */
    public static byte[] hexToBytes(String hexString) {
        // 输入为空时返回长度为0的数组；长度为奇数时在前面补"0"
        if (hexString == null || hexString.equals("")) {
            return new byte[0];
        }
        if (hexString.length() == 1 || hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        // Uppercasing lets lowercase input find its digit in HEX_DIGITS, which holds only
        // uppercase letters.
        hexString = hexString.toUpperCase();
        int len = hexString.length() / 2;
        char[] Char = hexString.toCharArray();
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first character of each pair becomes the high nibble and the second the low
            // nibble, so "3F" gives 0x3F.
            d[i] = (byte) (charToByte(Char[pos]) << 4 | charToByte(Char[pos + 1]));
        }
        return d;
    }

    /**
     * Moves every character except the last two two places to the right, then puts the last two at
     * positions 0 and 1 by index parity. An even length rotates right by two ("ABCDEF" gives
     * "EFABCD"), an odd length also swaps those two ("ABCDE" gives "EDABC"), and strings shorter
     * than three come back unchanged.
     */
    public static String shuffleChars(String source) {
        char[] ss;

        StringBuilder sb = new StringBuilder(source);
        for (int i = 0; i < source.length(); i++) {
            if (i > source.length() - 3) {
                ss = new char[]{source.charAt(i)};
                sb.replace(i % 2, i % 2 + 1, new String(ss));
            } else {
                ss = new char[]{source.charAt(i)};
                sb.replace(i + 2, i + 3, new String(ss));
            }
        }
        return sb.toString();
    }

    public static byte[] intToShortBytes(int val) {
        // Keeps the first four hex digits of the little-endian form, so 300 gives the bytes 2C 01,
        // low byte first, and anything above 0xFFFF loses its upper half.
        return hexToBytes(bytesToHex(intToBytes(val)).substring(0, 4));
    }

    /**
     * Each char is written with no zero padding, so it can take one to four hex digits. For
     * example, 'A' gives "41" and a char below 0x10 gives a single digit.
     */
    public static String stringToHexCodes(String input) {
        char[] chars = input.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    /**
     * Halves a hex-digit count into a byte count and renders it as two lowercase hex digits, or
     * four when above 256. For example, 20 digits give "0a" and 600 digits give "012c".
     */
    public static String toHexLength(int temp) {
        temp /= 2;
        String s = Integer.toHexString(temp);
        s = "00000000" + s;
        return temp > 256 ? s.substring(s.length() - 4).toLowerCase() : s.substring(s.length() - 2).toLowerCase();
    }

    public static byte[] stringToBytes(String s) {
        byte[] buf = null;
        try {
            // If the named encoding is unsupported, the stack trace is printed and null is
            // returned.
            buf = s.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Same two-or-four-digit rendering as toHexLength but without halving. For example, 31 gives
     * "1f", 300 gives "012c", and values above 0xFFFF keep only their last four digits.
     */
    public static String toHexPadded(int temp) {
        String hex = Integer.toHexString(temp);
        hex = "00000000" + hex;
        return temp > 256 ? hex.substring(hex.length() - 4).toLowerCase() : hex.substring(hex.length() - 2).toLowerCase();
    }

    /**
     * @param len 字节长度（未使用）
     * @return 长度为0的二进制数据
     */
    public static byte[] emptyBytes(int len) {
        return new byte[]{};
    }

    /**
     * 将整数拆分为4个字节，低位在前
     *
     * @param src 源数字
     * @return 字节数组高位在后，如0xfab，返回为b[0] = 0xab, b[1] = 0x0f
     */
    public static byte[] intToBytes(int src) {
        byte[] b = new byte[4];
        b[3] = (byte) ((src >> 24) & 0xFF);
        b[2] = (byte) ((src >> 16) & 0xFF);
        b[1] = (byte) ((src >> 8) & 0xFF);
        b[0] = (byte) (src & 0xFF);
        return b;
    }

    /**
     * int转byte
     *
     * @param i src
     * @return 返回表示为HEX的字节
     */
    public static byte[] intToHexBytes(int i) {
        // Values 0 to 9 are written as "0" plus the decimal digit, which matches their hex form.
        // Larger values go through toHexString and hexToBytes pads any odd length, so 10 gives
        // {0x0A} and 300 gives {0x01, 0x2C}. A negative value produces four bytes.
        return hexToBytes(i >= 0 && i < 10 ? "0" + i : Integer.toHexString(i));
    }

    /**
     * Produces two big-endian bytes for values up to 0xFFFF. For example, 5 becomes "0005", 12
     * becomes "000c", and 300 ("12c") has its odd length padded by hexToBytes to 01 2C.
     */
    public static byte[] intToPaddedBytes(int i) {
        String hex = i >= 0 && i < 10 ? "0" + i : Integer.toHexString(i);
        if (hex.length() == 2) {
            hex = "00" + hex;
        } else if (hex.length() == 1) {
            hex = "000" + hex;
        }

        return hexToBytes(hex);
    }


    public static String[] reverseArray(String[] x) {
        String[] y = new String[x.length];

        // i walks backwards while j walks forwards, so y holds x in reverse order. An empty array
        // gives an empty array.
        for (int i = y.length - 1, j = 0; i >= 0; i--, j++) {
            y[j] = x[i];
        }

        return y;
    }


    /**
     * Left-pads the hex form to eight digits so the result is always four big-endian bytes. For
     * example, 0xFAB gives 00 00 0F AB; negative values already have eight digits and fall to
     * default.
     */
    public static byte[] intToFixedHex(int in) {
        String s = Integer.toHexString(in);
        byte[] b = null;

        switch (s.length()) {
            case 1:
                s = "0000000" + s;
                break;
            case 2:
                s = "000000" + s;
                break;
            case 3:
                s = "00000" + s;
                break;
            case 4:
                s = "0000" + s;
                break;
            case 5:
                s = "000" + s;
                break;
            case 6:
                s = "00" + s;
                break;
            case 7:
                s = "0" + s;
                break;
            default:
                break;
        }
        b = hexToBytes(s);
        return b;
    }

    public static String randomHexString(int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            final String hex_digits = "0123456789ABCDEF";
            final Random random = new Random();
            // A new Random is created for every character, and the index is drawn from the bound
            // given here.
            final int number = random.nextInt(hex_digits.length() - 1);
            sb.append(hex_digits.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Decodes 1024 random bytes as UTF-8 and keeps the first distinct ASCII letters and digits it
     * meets, up to count. Because each kept character must be new to the buffer, the result can be
     * shorter than count and never exceeds 62 characters.
     */
    public static String randomAlphanumeric(int count) {
        byte[] bytes = new byte[1024];
        final Random random = new Random();
        random.nextBytes(bytes);
        String s = new String(bytes, Charset.forName("UTF-8"));
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // indexOf on the builder rejects any character already kept, so no character repeats.
            int index = sb.indexOf(ch + "");

            if (((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) &&
                    count > 0 && index < 0) {
                sb.append(ch);
                count--;
            }
        }

        return sb.toString();
    }

    /**
     * @return caller's class name, method name and line number
     */
    public static String callerLocation() {
        // Index 3 skips the stack-walk frames and this method's own frame. Which caller it reaches
        // depends on how many frames the runtime's getStackTrace adds.
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        return element.getClassName() + " " + element.getMethodName() + " " + element.getLineNumber() + " ";
    }

    /**
     * XORs length bytes starting at start. For example, 01 02 04 gives 0x07, and a length of 0
     * gives 0.
     */
    public static byte xorChecksum(byte[] bytes, int start, int length) {
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= bytes[start + i];
        }
        return (byte) checksum;
    }

    public static int byteToInt(byte b) {
        return b & 0xff;

    }

    /**
     * Takes a length, not an end index, and throws if start plus length passes the end of src.
     */
    public static byte[] copyOfRange(byte[] src, int start, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(src, start, ret, 0, length);
        return ret;
    }



    private static byte charToByte(char c) {
        // A character outside HEX_DIGITS gives indexOf -1, which becomes the byte -1.
        return (byte) HEX_DIGITS.indexOf(c);
    }

    /**
     * Writes value, then a BER-style length, then data. Up to 127 bytes uses one length byte, 128
     * to 255 uses "81" plus one byte, and 256 to 65535 uses "82" plus two bytes. For example, 200
     * bytes give "81C8" and 300 bytes give "82012C"; above 65535 the length part is empty.
     */
    private static String encodeLengthPrefixed(String value, String data) {
        int dataLength = data.length() / 2;
        String len = dataLength <= 127 ? bytesToHex(intToHexBytes(dataLength))
                : 127 < dataLength && dataLength <= 255 ? "81" + bytesToHex(intToHexBytes(dataLength))
                : 255 < dataLength && dataLength <= 65535 ? "82" + bytesToHex(intToPaddedBytes(dataLength))
                : "";
        return value + len + data;
    }

    public static int toUnsigned(final byte pByte) {
        int b = pByte;
        // For a negative byte, masking to seven bits and setting bit 7 rebuilds the unsigned
        // value, so -1 gives 255. Non-negative bytes pass through unchanged.
        return b < 0 ? b & 127 | 128 : b;
    }

    /**
     * Reads four bytes at offset with the first byte most significant. For example, 00 00 01 2C
     * gives 300, and it throws if fewer than four bytes remain.
     */
    public static int readIntBigEndian(byte[] data, int offset) {
        return (data[offset] & 255) << 24 |
                (data[offset + 1] & 255) << 16 |
                (data[offset + 2] & 255) << 8 |
                (data[offset + 3] & 255);
    }

    /**
     * Reads four bytes at offset with the first byte least significant. For example, 2C 01 00 00
     * gives 300, mirroring intToBytes.
     */
    public static int readIntLittleEndian(byte[] data, int offset) {
        return (data[offset] & 255) |
                (data[offset + 1] & 255) << 8 |
                (data[offset + 2] & 255) << 16 |
                (data[offset + 3] & 255) << 24;
    }

    public static byte[] tailBytes(byte[] data, int offset) {
        // Returns everything from offset to the end; an offset equal to the length gives an empty
        // array.
        return copyOfRange(data, offset, data.length - offset);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder(data.length * 2);
            byte[] array = data;
            int count = data.length;

            for (int i = 0; i < count; ++i) {
                byte b = array[i];
                // Masking before the shift keeps the sign bit out of the high nibble, so 0xF0
                // gives "F0" and not a negative index. A null array gives null.
                sb.append("0123456789ABCDEF".charAt((b & 240) >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 15));
            }

            return sb.toString();
        }
    }

    public static String bytesToCsvHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so dropping the first one leaves a zero-padded
            // lowercase pair. For example, 0x0A gives "0a".
            buf.append("").append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1)).append(",");
        }
        // Drops the trailing comma. An empty array leaves the buffer empty and this substring call
        // throws.
        return buf.substring(0, buf.length() - 1);
    }

    /**
     * Writes uppercase two-digit hex to standard output with no separator and no newline.
     */
    public static void printHex(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase());
        }
    }

    public static int bytesToInt(byte[] bytes) {
        // byte[] 转int（高位在前）
        int addr = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Shifts in one unsigned byte at a time, most significant first. For example, {0x01,
            // 0x2C} gives 300; beyond four bytes the earliest bytes are shifted out.
            addr = (addr << 8) | (bytes[i] & 0xff);
        }
        return addr;
    }

    /**
     * Turns each byte into two ASCII hex characters, high nibble first. 0x30 maps 0 to 9 onto '0'
     * to '9' and 0x37 maps 10 to 15 onto 'A' to 'F', so 0x3F gives the bytes 0x33 0x46.
     */
    public static byte[] hexAsciiBytes(byte[] xorResult) {
        byte[] buf = new byte[xorResult.length * 2];
        int u = 0;
        for (int i = 0; i < xorResult.length; i++) {
            u = (xorResult[i] & 0xf0) >> 4;
            if (u <= 9) {
                buf[i * 2] = (byte) (u + 0x30);
            } else {
                buf[i * 2] = (byte) (u + 0x37);
            }
            u = (xorResult[i] & 0x0f);
            if (u <= 9) {
                buf[i * 2 + 1] = (byte) (u + 0x30);
            } else {
                buf[i * 2 + 1] = (byte) (u + 0x37);
            }
        }
        return buf;
    }

    /**
     * XORs every 8-byte block of b into one 8-byte result and returns that result as 16 ASCII hex
     * bytes.
     */
    public static byte[] foldBlocksToHex(byte[] b) {

        byte[] temp = new byte[8];
        // The fold starts from an all-zero block, so the first XOR just copies the first block.
        byte[] r = temp;
        for (int i = 0; i < b.length / 8; i++) {
            temp = new byte[8];
            System.arraycopy(b, i * 8, temp, 0, 8);
            r = xorBlocks(r, temp);

        }
        // A trailing partial block is zero-padded to eight bytes before being folded in. For
        // example, a 10-byte input folds bytes 0 to 7 with bytes 8 and 9 followed by six zeros.
        if (b.length % 8 != 0) {
            temp = new byte[8];
            System.arraycopy(b, b.length / 8 * 8, temp, 0, b.length - b.length / 8 * 8);
            r = xorBlocks(r, temp);
        }
        return hexAsciiBytes(r);
    }

    public static int[] toUnsignedArray(byte[] vals) {
        int[] n = new int[vals.length];
        for (int i = 0; i < vals.length; i++) {
            // Each byte becomes 0 to 255 through toUnsigned.
            n[i] = toUnsigned(vals[i]);
        }
        return n;
    }


    /**
     * Unpacks a response whose fields are all read in a fixed order. The order is: the ICC block,
     * the track block, a 12-byte PIN block, an 8-byte PSAM id, a 10-byte POS id, an 8-byte MAC
     * block, five length-prefixed text fields, and a trailing ccid field. A truncated input throws
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static Hashtable<String, String> parseCardBlockA(String fieldData) {
        byte[] buff = hexToBytes(fieldData);
        Hashtable<String, String> ans = new Hashtable<>();
        int totalLength = buff.length;
        int offset = 0;
        int length = 0;

        int n;

        // The first two bytes hold the ICC data length, big-endian and unsigned, and the ICC data
        // follows directly.
        length = EmvTrader.bytesToInt(new byte[]{buff[offset], buff[offset + 1]});        // ICC 数据域的长度
        byte[] b1 = new byte[length];
        System.arraycopy(buff, 2, b1, 0, length);
        offset += (2 + length);
        String iccData = EmvTrader.bytesToHex(b1);

        // skip 2 bytes
        offset += 2;
        // n is the track length byte. The copy starts at that byte and takes n + 1 bytes, so the
        // stored hex keeps its own length prefix. For example, 0x10 copies 17 bytes, which is 34
        // hex digits starting with "10".
        n = EmvTrader.bytesToInt(new byte[]{buff[offset]});
        byte[] b5 = new byte[n + 1];
        System.arraycopy(buff, offset, b5, 0, n + 1);
        offset += (n + 1);
        String trackblock = bytesToHex(b5);

        byte[] b6 = new byte[12];
        System.arraycopy(buff, offset, b6, 0, 12);
        offset += 12;
        String pinblock = bytesToHex(b6);

        byte[] b7 = new byte[8];
        System.arraycopy(buff, offset, b7, 0, 8);
        offset += 8;
        String psamId = bytesToHex(b7);

        byte[] b3 = new byte[10];
        System.arraycopy(buff, offset, b3, 0, 10);
        offset += 10;
        String posId = bytesToHex(b3);

        byte[] b4 = new byte[8];
        System.arraycopy(buff, offset, b4, 0, 8);
        offset += 8;
        String macblock = bytesToHex(b4);

        // Steps past the one-byte length first, then reads it back at offset - 1, so the text that
        // follows starts at offset.
        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b8 = new byte[n];
        System.arraycopy(buff, offset, b8, 0, n);
        offset += n;
        // Text fields are decoded with the platform default charset.
        String formatID = new String(b8);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b9 = new byte[n];
        System.arraycopy(buff, offset, b9, 0, n);
        offset += n;
        String maskedPAN = new String(b9);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b10 = new byte[n];
        System.arraycopy(buff, offset, b10, 0, n);
        offset += n;
        String expiryDate = new String(b10);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b11 = new byte[n];
        System.arraycopy(buff, offset, b11, 0, n);
        offset += n;
        String serviceCode = new String(b11);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b12 = new byte[n];
        System.arraycopy(buff, offset, b12, 0, n);
        offset += n;
        String cardholderName = new String(b12);

        // The ccid length comes from the second-to-last byte, read as a signed byte, and its data
        // is copied from the last byte onwards.
        length = buff[totalLength - 2];
        byte[] b15 = new byte[length];
        System.arraycopy(buff, totalLength - 1, b15, 0, length);
        String ccid = EmvTrader.bytesToHex(b15);

        ans.put("formatID", formatID);
        ans.put("maskedPAN", maskedPAN);
        ans.put("expiryDate", expiryDate);
        ans.put("cardholderName", cardholderName);
        ans.put("serviceCode", serviceCode);
        ans.put("trackblock", trackblock);
        ans.put("psamId", psamId);
        ans.put("posId", posId);
        ans.put("pinblock", pinblock);
        ans.put("macblock", macblock);
        ans.put("iccdata", iccData);
        ans.put("", ccid);
        return ans;

    }


    /**
     * Pads the hex data with seven 0xFF bytes and cuts it to whole 8-byte blocks, then encrypts it
     * with key. It appends the first four MAC bytes over the ciphertext and wraps the result in a
     * CommandPacket, returning the packet's bytes as hex.
     */
    private static String buildSignature(byte[] key, String data) {

        String str2;
        String str = data + "FFFFFFFFFFFFFF";

        // Rounds down to whole 8-byte blocks, so data is filled with 0xFF up to the next block
        // boundary. Data that is already block-aligned gets no padding. For example, 5 bytes plus
        // 7 FF bytes is 12 bytes, which keeps 8: the data then three FF.
        str = str.substring(0, str.length() / 2 / 8 * 16);
        MposLog.debug("str: " + str);

        byte[] result = DesCipher.encrypt(key, hexToBytes(str));
        String encHex = bytesToHex(result);
        // The MAC is taken over the ciphertext, not the plain data.
        byte[] result2 = computeMac(key, hexToBytes(encHex), encHex.length() / 2);

        // Only the first 4 MAC bytes (8 hex digits) are appended after the ciphertext.
        str2 = encHex + bytesToHex(result2).substring(0, 8);
        MposLog.debug("str2: " + str2);

        CommandPacket commandPacket = new CommandPacket(0x22, 0x50, 10, hexToBytes(str2));
        return bytesToHex(commandPacket.getBytes());
    }

    /**
     * IVパラメータ（16バイトの0）付きでAES解読する
     *
     * @param key キー
     * @param iv  解読するコンテンツ
     * @return 解読したデータ（失敗時はnull）
     */
    public static byte[] aesDecrypt(byte[] key, byte[] iv) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV is sixteen zero bytes. The encrypting side must use the same IV, since CBC
            // decryption of the first block depends on it.
            byte[] keyBytyes = new byte[16];
            cipher.init(Cipher.DECRYPT_MODE, skeySpec,
                    new IvParameterSpec(keyBytyes));
            // The second argument is the ciphertext. A wrong key length, bad padding or missing
            // transformation is caught, and null is returned.
            return cipher.doFinal(iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static byte[] aesEncrypt(byte[] key, byte[] iv) throws Exception {
        // IVは16バイトの0
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Sixteen zero bytes serve as the IV, matching aesDecrypt.
            byte[] keyBytyes = new byte[16];
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
                    new IvParameterSpec(keyBytyes));
            return cipher.doFinal(iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * XORs the first eight bytes of both arrays into a new array. Each input must hold at least
     * eight bytes.
     */
    public static byte[] xorBlocks(byte[] result, byte[] d) {
        byte r[] = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte) (result[i] ^ d[i]);
        }
        return r;
    }

    public static boolean verifySha256(byte[] body, byte[] xx) {
        MessageDigest md5 = null;
        try {
            // Computes the SHA-256 digest of body and compares it with xx byte for byte. If the
            // algorithm is unavailable, false is returned.
            md5 = MessageDigest.getInstance("SHA-256");
            md5.update(body);
            byte[] verify = md5.digest();
            return Arrays.equals(verify, xx);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

    }

    public static void setMediaVolume(Context context, int level) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // level is on a 0 to 10 scale, and integer division rounds down. For example, a maximum of
        // 15 at level 7 gives 105 / 10 = 10.
        int vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * level / 10;
        // FLAG_PLAY_SOUND asks the system to play its volume feedback sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
    }


    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        // Stopping at length - 1 skips a trailing odd digit. Each pair becomes one char from 0 to
        // 255, so "41" gives 'A'.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);

        }
        return sb.toString();
    }



    /**
     * Unpacks a response with an ICC block, two skipped bytes and a run of
     * one-byte-length-prefixed fields. The fields run from three track blocks through the name and
     * PIN block to the random numbers and PSAM number, followed by three single counter bytes.
     */
    public static Hashtable<String, String> parseCardBlockC(String fieldData) {
        byte[] buff = hexToBytes(fieldData);
        int offset = 0;
        int length = 0;
        int n;
        byte[] b;


        length = bytesToInt(new byte[]{buff[offset], buff[offset + 1]});        // ICC 数据域的长度
        byte[] b1 = new byte[length];
        System.arraycopy(buff, 2, b1, 0, length);
        offset += (2 + length);
        String iccData = bytesToHex(b1);

        // skip 2 bytes
        offset += 2;
        // Lengths here are read as signed bytes, so each field must be under 128 bytes. A larger
        // length byte gives a negative size and the array allocation throws.
        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String track1 = bytesToHex(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String track2 = bytesToHex(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String track3 = bytesToHex(b);

        // The combined track value joins only tracks 2 and 3 and leaves out track 1.
        String encTracks = "" + track2 + track3;

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String formatID = new String(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String maskedPAN = new String(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String expiryDate = new String(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String serviceCode = new String(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String cardholderName = new String(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String pinBlock = bytesToHex(b);

        // field not used
        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        bytesToHex(b);

        // field not used
        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        bytesToHex(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String trackRandomNumber = bytesToHex(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String pinRandomNumber = bytesToHex(b);

        n = buff[offset];
        b = new byte[n];
        System.arraycopy(buff, offset + 1, b, 0, n);
        offset += (1 + n);
        String psamNo = new String(b);

        // The three counter bytes are taken as signed values and turned into decimal strings, so
        // 0xFF would appear as "-1".
        byte b1val = buff[offset++];
        byte b2val = buff[offset++];
        byte b3val = buff[offset++];
        int trackKSN = b1val;
        int pinKSN = b2val;
        int trackNumber = b3val;

        String trackK = "" + trackKSN;
        String pinK = "" + pinKSN;
        String trackCount = "" + trackNumber;


        // Raw Hashtable; all values put into it are strings.
        Hashtable ans = new Hashtable<>();

        ans.put("formatID", formatID);
        ans.put("maskedPAN", maskedPAN);
        ans.put("expiryDate", expiryDate);
        ans.put("cardholderName", cardholderName);
        ans.put("serviceCode", serviceCode);
        ans.put("", trackK);
        ans.put("", pinK);
        ans.put("", trackCount);
        ans.put("encTracks", encTracks.trim());
        ans.put("encTrack1", track1);
        ans.put("encTrack2", track2);
        ans.put("encTrack3", track3);
        ans.put("pinBlock", pinBlock);
        ans.put("trackRandomNumber", trackRandomNumber);
        ans.put("pinRandomNumber", pinRandomNumber);
        ans.put("psamNo", psamNo);
        ans.put("iccdata", iccData);

        // The whole result table is logged at info level.
        MposLog.info("--: " + ans.toString());
        return ans;
    }

    /**
     * Unpacks a response in a third layout. It differs from parseCardBlockA in several ways: the
     * track block carries a 4-byte random number at its end, the POS id comes before the PSAM id,
     * and the PIN block is length-prefixed. After the text fields come three counter bytes, a
     * length-prefixed ccid and an optional trailing field.
     */
    public static Hashtable<String, String> parseCardBlockB(String fieldData) {
        byte[] buff = hexToBytes(fieldData);
        Hashtable<String, String> ans = new Hashtable<>();
        int totalLength = buff.length;
        int offset = 0;
        int length = 0;

        int n;
        length = EmvTrader.bytesToInt(new byte[]{buff[offset], buff[offset + 1]});        // ICC 数据域的长度
        byte[] b1 = new byte[length];
        System.arraycopy(buff, 2, b1, 0, length);
        // Skips the 2 ICC length bytes, the ICC data, two more bytes and the track length byte;
        // that length byte is read back at offset - 1.
        offset += (5 + length);
        String iccData = EmvTrader.bytesToHex(b1);
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b5 = new byte[n];
        System.arraycopy(buff, offset, b5, 0, n);
        offset += n;
        String trackblock = bytesToHex(b5);

        // The last 8 hex digits, which are the last 4 bytes, of the track block are split off as
        // the random number, and the rest is stored as the track block. n must be at least 4 or
        // substring throws.
        String trackRandomNumber = trackblock.substring(n * 2 - 8, n * 2);
        String input = trackblock.substring(0, n * 2 - 8);

        byte[] b3 = new byte[10];
        System.arraycopy(buff, offset, b3, 0, 10);
        offset += 10;
        String posId = bytesToHex(b3);

        byte[] b7 = new byte[8];
        System.arraycopy(buff, offset, b7, 0, 8);
        offset += 8;
        String psamId = bytesToHex(b7);

        byte[] b4 = new byte[8];
        System.arraycopy(buff, offset, b4, 0, 8);
        offset += 8;
        String macblock = bytesToHex(b4);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b6 = new byte[n];
        System.arraycopy(buff, offset, b6, 0, n);
        offset += n;
        String pinblock = bytesToHex(b6);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b8 = new byte[n];
        System.arraycopy(buff, offset, b8, 0, n);
        offset += n;
        String formatID = new String(b8);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b9 = new byte[n];
        System.arraycopy(buff, offset, b9, 0, n);
        offset += n;
        String maskedPAN = new String(b9);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b10 = new byte[n];
        System.arraycopy(buff, offset, b10, 0, n);
        offset += n;
        String expiryDate = new String(b10);


        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b11 = new byte[n];
        System.arraycopy(buff, offset, b11, 0, n);
        offset += n;
        String serviceCode = new String(b11);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b12 = new byte[n];
        System.arraycopy(buff, offset, b12, 0, n);
        offset += n;
        String cardholderName = new String(b12);


        byte b1val = buff[offset++];
        byte b2val = buff[offset++];
        byte b3val = buff[offset++];
        // The ccid length is a signed byte, so a value above 127 makes the allocation throw.
        length = buff[offset++];
        byte[] b13 = new byte[length];
        System.arraycopy(buff, offset, b13, 0, length);
        offset += length;
        String ccid = EmvTrader.bytesToHex(b13);

        int trackKSN = b1val;
        int pinKSN = b2val;
        int trackNumber = b3val;

        String trackK = "" + trackKSN;
        String pinK = "" + pinKSN;
        String trackCount = "" + trackNumber;


        // If bytes remain after the ccid, one more length-prefixed field is read, and its hex
        // replaces the text expiry date.
        if (offset < totalLength) {
            length = buff[offset];
            byte[] b14 = new byte[length];
            System.arraycopy(buff, offset + 1, b14, 0, length);
            expiryDate = EmvTrader.bytesToHex(b14);
        }

        ans.put("formatID", formatID);
        ans.put("maskedPAN", maskedPAN);
        ans.put("expiryDate", expiryDate);
        ans.put("cardholderName", cardholderName);
        ans.put("serviceCode", serviceCode);
        ans.put("trackblock", input);
        ans.put("psamId", psamId);
        ans.put("posId", posId);
        ans.put("pinblock", pinblock);
        ans.put("macblock", macblock);
        ans.put("iccdata", iccData);
        ans.put("", ccid);
        ans.put("", trackK);
        ans.put("", pinK);
        ans.put("", trackCount);

        ans.put("trackRandomNumber", trackRandomNumber);
        return ans;

    }

    /**
     * @param key  DES key
     * @param data hex data to encrypt
     * @return length-prefixed encrypted data followed by 4 MAC bytes, as hex
     */
    private static String buildAuthBlock(byte[] key, String data) {
        String str = data + "FFFFFFFFFFFFFF";
        // Same padding rule as buildSignature: append seven 0xFF bytes, then keep whole 8-byte
        // blocks.
        String subStr = str.substring(0, str.length() / 2 / 8 * 16);
        MposLog.debug("subStr: " + subStr);
        String encData = bytesToHex(DesCipher.encrypt(key, hexToBytes(subStr)));
        // The MAC covers the ciphertext before the length prefix is added.
        byte[] mac = computeMac(key, hexToBytes(encData), encData.length() / 2);
        // encodeLengthPrefixed puts "81" in front, followed by the byte-count encoding. For
        // example, 16 encrypted bytes become "81" "10" followed by 32 hex digits.
        encData = encodeLengthPrefixed("81", encData);
        encData += bytesToHex(mac).substring(0, 8);
        return encData;
    }

    /**
     * Same field order as parseCardBlockA, except the track length byte sits after the two skipped
     * bytes and the ccid comes after eight skipped bytes. As in parseCardBlockB, any leftover
     * bytes overwrite the expiry date with their hex.
     */
    public static Hashtable<String, String> parseCardBlockD(String fieldData) {
        byte[] buff = hexToBytes(fieldData);
        Hashtable<String, String> ans = new Hashtable<>();
        int totalLength = buff.length;
        int offset = 0;
        int length = 0;

        int n;

        length = EmvTrader.bytesToInt(new byte[]{buff[offset], buff[offset + 1]});        // ICC 数据域的长度
        byte[] b1 = new byte[length];
        System.arraycopy(buff, 2, b1, 0, length);
        offset += (2 + length);
        String iccData = EmvTrader.bytesToHex(b1);

        // After the ICC data come two skipped bytes, then the track length byte at offset + 2. The
        // copy starts at that length byte, so the hex keeps its prefix, and offset moves past 2 +
        // 1 + n bytes.
        n = EmvTrader.bytesToInt(new byte[]{buff[offset + 2]});
        byte[] b5 = new byte[n + 1];
        System.arraycopy(buff, offset + 2, b5, 0, n + 1);
        offset += (3 + n);
        String trackblock = bytesToHex(b5);

        byte[] b6 = new byte[12];
        System.arraycopy(buff, offset, b6, 0, 12);
        offset += 12;
        String pinblock = bytesToHex(b6);

        byte[] b7 = new byte[8];
        System.arraycopy(buff, offset, b7, 0, 8);
        offset += 8;
        String psamId = bytesToHex(b7);

        byte[] b3 = new byte[10];
        System.arraycopy(buff, offset, b3, 0, 10);
        offset += 10;
        String posId = bytesToHex(b3);

        byte[] b4 = new byte[8];
        System.arraycopy(buff, offset, b4, 0, 8);
        offset += 8;
        String macblock = bytesToHex(b4);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b8 = new byte[n];
        System.arraycopy(buff, offset, b8, 0, n);
        offset += n;
        String formatID = new String(b8);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b9 = new byte[n];
        System.arraycopy(buff, offset, b9, 0, n);
        offset += n;
        String maskedPAN = new String(b9);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b10 = new byte[n];
        System.arraycopy(buff, offset, b10, 0, n);
        offset += n;
        String expiryDate = new String(b10);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b11 = new byte[n];
        System.arraycopy(buff, offset, b11, 0, n);
        offset += n;
        String serviceCode = new String(b11);

        offset++;
        n = EmvTrader.bytesToInt(new byte[]{buff[offset - 1]});
        byte[] b12 = new byte[n];
        System.arraycopy(buff, offset, b12, 0, n);
        offset += n;
        String cardholderName = new String(b12);

        // Eight bytes after the cardholder name are skipped. The next byte, read signed, is the
        // ccid length, and its data starts right after it.
        length = buff[offset + 8];
        byte[] b15 = new byte[length];
        System.arraycopy(buff, offset + 9, b15, 0, length);
        offset += (9 + length);
        String ccid = EmvTrader.bytesToHex(b15);

        // Any bytes after the ccid form a length-prefixed field whose hex replaces the text expiry
        // date.
        if (offset < totalLength) {
            length = buff[offset];
            byte[] b14 = new byte[length];
            System.arraycopy(buff, offset + 1, b14, 0, length);
            expiryDate = EmvTrader.bytesToHex(b14);
        }

        ans.put("formatID", formatID);
        ans.put("maskedPAN", maskedPAN);
        ans.put("expiryDate", expiryDate);
        ans.put("cardholderName", cardholderName);
        ans.put("serviceCode", serviceCode);
        ans.put("trackblock", trackblock);
        ans.put("psamId", psamId);
        ans.put("posId", posId);
        ans.put("pinblock", pinblock);
        ans.put("macblock", macblock);
        ans.put("iccdata", iccData);
        ans.put("", ccid);
        return ans;

    }


    /**
     * Reads one TLV item: a one-byte tag, then a length in the same forms encodeLengthPrefixed
     * writes, then the value. For example, 5A 08 followed by eight bytes gives tag 90, length 8,
     * and the value from index 2.
     */
    private static Hashtable<String, String> parseTlvField(String hexString) {
        Hashtable<String, String> hash = new Hashtable<>();
        byte[] bytes = hexToBytes(hexString);
        int tag = bytesToInt(new byte[]{bytes[0]});
        int len;
        byte[] data;
        int index = 2;


        // 0x81 means the length is in the next byte and the value starts at index 3. 0x82 means
        // the next two bytes hold the length big-endian and the value starts at index 4.
        if (bytes[1] == (byte) 0x81) {
            len = bytesToInt(new byte[]{bytes[index++]});
        } else if (bytes[1] == (byte) 0x82) {
            len = 256 * bytesToInt(new byte[]{bytes[index++]}) + bytesToInt(new byte[]{bytes[index++]});
        } else {
            // Any other second byte is itself the length, and the value starts at index 2.
            len = bytesToInt(new byte[]{bytes[1]});
        }
        data = new byte[len];

        System.arraycopy(bytes, index, data, 0, len);

        MposLog.debug("" + tag + "" + len + "" + bytesToHex(data));

        // The tag and length are turned into decimal strings and the value into hex before being
        // put into the table.
        hash.put("", String.valueOf(tag));
        hash.put("", String.valueOf(len));
        hash.put("", bytesToHex(data));
        return hash;
    }

    /**
     * Returns a table whose posID is either read from buff or taken from ncUserregcode. When both
     * are missing it falls back to querying the device manager. The credit values read from buff
     * are only logged.
     */
    private static Hashtable<String, String> parseTrackFields(
            final String ncUserregcode, int earlyBack, byte[] buff) {
        String posId = ncUserregcode;

        if (buff != null && buff.length > 0) {
            // The POS id length is a signed byte at index 0, and the id itself follows at index 1.
            byte len = buff[0];
            byte[] b01 = new byte[len];
            System.arraycopy(buff, 1, b01, 0, len);
            posId = bytesToHex(b01);

            // The credit block's length byte sits right after the POS id, and the block must hold
            // at least eight bytes for the reads below.
            byte creditLen = buff[len + 1];
            byte[] b02 = new byte[creditLen];
            System.arraycopy(buff, len + 2, b02, 0, creditLen);

            // The first four bytes form an unsigned big-endian value built in a long, so it cannot
            // go negative. For example, 00 00 01 2C gives 300.
            long l = (long) bytesToInt(new byte[]{b02[0]}) << 24;
            l += (long) bytesToInt(new byte[]{b02[1]}) << 16;
            l += (long) bytesToInt(new byte[]{b02[2]}) << 8;
            l += bytesToInt(new byte[]{b02[3]});
            // Bytes 4 to 7 are combined the same way, using multipliers 2^24, 2^16 and 2^8.
            String iccTranscreditLen = String.valueOf(
                    (long) bytesToInt(new byte[]{b02[4]}) * 16777216L
                            + (long) bytesToInt(new byte[]{b02[5]}) * 65536L
                            + (long) bytesToInt(new byte[]{b02[6]}) * 256L
                            + (long) bytesToInt(new byte[]{b02[7]})
            );

            MposLog.debug("transcredit: " + bytesToHex(b02) + " ,transcreditLen: " + l + " ,iccTranscreditLen: " + iccTranscreditLen);
        } else {
            // Only an empty buffer with no code supplied triggers the device query.
            if (ncUserregcode == null || "".equals(ncUserregcode)) {
                Hashtable<String, String> eack = MPOSService.getMposService().deviceManager.parsePosInfo(MPOSService.getMposService().driver, 5);
                String posID = eack.get("posId");
                if (posID != null && !"".equals(posID)) {
                    posId = posID;
                    MposLog.warn("uc len = 0 posID: " + posID);
                } else {
                    // If the device reports no POS id, its whole table is returned as is, instead
                    // of a table with a posID key.
                    return eack;
                }
            }
        }

        Hashtable<String, String> hash = new Hashtable<>();
        hash.put("posID", posId);

        return hash;
    }


    /**
     * The first argument is the encryption key and m is the data. The first len bytes are
     * XOR-folded into eight bytes, and the result is encrypted with the key.
     */
    private static byte[] computeMac(byte[] data, byte[] m, int len) {
        int n8 = len + 1;
        byte[] r;
        // Rounds len + 1 up to a multiple of 8, always adding at least one block's worth of room.
        // For example, len 16 gives 17 + 7 = 24, and len 15 gives 16 + 8 = 24. The padding is
        // zeros and does not change the XOR.
        n8 += (8 - n8 % 8);
        r = new byte[n8];
        System.arraycopy(m, 0, r, 0, len);
        for (int k = len; k < n8; k++) {
            r[k] = 0;
        }
        byte[] MAC = new byte[8];
        // Byte k is XORed into position k mod 8, so each 8-byte block is folded onto the previous
        // ones.
        for (int k2 = 0; k2 < n8; k2++) {
            MAC[k2 % 8] = (byte) (MAC[k2 % 8] ^ r[k2]);
        }
        byte[] r2 = DesCipher.encrypt(data, MAC);
        return r2;
    }

    public static Hashtable<String, String> parseResponse(final int earlyBack, byte[] buff) {
        // Passes an empty code, so an empty or null buff leads to the device query in
        // parseTrackFields.
        return parseResponseOrEmpty("", earlyBack, buff);
    }

    public static Hashtable<String, String> parseResponseOrEmpty(final String posId, int earlyBack, byte[] buff) {
        Hashtable<String, String> hash = new Hashtable<>();
        try {
            // Any exception during parsing, such as a short buffer, is caught below and turned
            // into a table whose posID is empty.
            return parseTrackFields(posId, earlyBack, buff);

        } catch (Exception e) {
            hash.put("posID", "");
            return hash;

        }

    }

    /**
     * 将毫秒数转换为时长字符串
     *
     * @param num 毫秒数
     * @return 时长字符串
     */
    public static String formatDuration(Long num) {
        // Converts milliseconds to seconds as a float; a null argument throws on unboxing.
        float a = num / 1000.0f;
        String sVal = "";
        if (a > 60) {
            float b = 0;
            // Above 60 seconds, d is the whole number of minutes and b the remaining seconds with
            // their fraction.
            long d = (long) (a / 60);
            b = a % 60;
            // Above 60 minutes, d is split into hours and minutes. For example, 3,725,000 ms is
            // 3725.0 s, which gives 62 minutes and 5.0 s, so 1 hour, 2 minutes and 5.0 seconds.
            if (d > 60) {
                sVal = d / 60 + "" + d % 60 + "" + b + "";
            } else {
                sVal = d + "" + b + "";
            }
        } else {
            sVal = a + "";
        }
        return sVal;
    }

    public static byte[] intsToBytes(int[] ans) {
        byte r[] = new byte[ans.length];
        for (int j = 0; j < ans.length; j++) {
            byte t[] = intToHexBytes(ans[j]);
            // Keeps only the first byte intToHexBytes produces, which is the value itself for 0 to
            // 255. For 300 (01 2C) it keeps 0x01, and for -1 it keeps 0xFF.
            r[j] = t[0];
        }
        return r;
    }

    /**
     * Computes n^m mod p by recursion, one multiplication per level. For example, (3, 4, 5): m=1
     * gives 3, m=2 gives 9 mod 5 = 4, m=3 gives 12 mod 5 = 2, m=4 gives 6 mod 5 = 1. m must be at
     * least 1; smaller values never reach the base case and overflow the stack.
     */
    public static double modPow(long n, long m, long p) {
        if (m == 1) {
            return n % p;
        } else {
            return (n % p) * modPow(n, m - 1, p) % p;
        }
    }


}
