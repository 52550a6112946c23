/*
 * Static helpers that convert between hex or BCD text and byte arrays, format amounts held in
 * cents as decimal strings or zero-padded twelve-digit fields, and encode or decode strings in
 * named charsets. The methods are independent except in a few places. StrAmtTOStr reuses the
 * left-padding helper, and ascii2Bcd and hexString2Bytes both use hex2byte for each digit. The
 * charset shorthands all route through the two-argument fromBytes and toBytes. No state is held,
 * and the private constructor keeps the class from being instantiated.
 */
package com.obrovik.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Locale;

public class ByteUtil {

    private static final String TAG = "[ByteUtil]";

    private ByteUtil() {
    }

    /**
     * FormatvalueByLeft(字符串左补0)
     * @param Z_strValue 要处理的字符串
     * @param Text 格式化符，如00000000
     */
    public static String FormatvalueByLeft(String Z_strValue, String Text) {
        String l_strNewValue = "";
        String Z_strTemp = "";
        try {
            Z_strTemp = Text;
            // Padding comes from the leading characters of Text, so ("123", "00000000") keeps the
            // first five zeros and gives "00000123"; a value as long as the pattern or longer is
            // returned unchanged.
            if (Z_strValue.length() >= Z_strTemp.length())
                return Z_strValue;
            l_strNewValue = Z_strTemp.substring(0, Z_strTemp.length() - Z_strValue.length()) + Z_strValue;
            return l_strNewValue;
        } catch (Exception e) {
            return Z_strValue;
        }
    }

    /**
     * 单位为分
     *
     * @param amouts 金额整型
     */
    public static String IntToAmt(long amouts) {

        String zamts = amouts + "";
        // The sign is stripped so the length checks below count only digits; it is put back later
        // as a prefix with a space, so -150 becomes "- 1.50".
        if (amouts < 0) {
            zamts = zamts.replace("-", "");
        }

        String changedamts;
        String Dotamts;
        // The last two digits are always the fraction: 45 gives "0.45", 5 gives "0.05" and 12345
        // gives "123.45".
        if (zamts.length() == 2) {
            Dotamts = zamts;
            changedamts = "0." + Dotamts;
        } else if (zamts.length() == 1) {
            Dotamts = zamts;
            changedamts = "0.0" + Dotamts;
        } else {
            Dotamts = zamts.substring(zamts.length() - 2, zamts.length());
            changedamts = zamts.substring(0, zamts.length() - 2) + "."
                    + Dotamts;
        }
        if (amouts < 0) {
            changedamts = "- " + changedamts;
        }
        return changedamts;
    }

    /**
     * StrAmtTOStr(字符串格式化)
     * @param Z_sngValue 要处理的字符串
     */
    public static String StrAmtTOStr(String Z_sngValue) {
        String l_strValue;
        DecimalFormat d1 = new DecimalFormat("0.00");
        // For "12.5" this gives "12.50", then "1250" once the point is removed, then
        // "000000001250" after padding to twelve digits; text that is not a number makes
        // parseDouble throw.
        l_strValue = d1.format(Double.parseDouble(Z_sngValue));
        l_strValue = l_strValue.replace(".", "");
        l_strValue = FormatvalueByLeft(l_strValue, "000000000000");
        return l_strValue;
    }



    /**
     * ascii转换成Bcd码
     */
    public static byte[] ascii2Bcd(String asc) {
        if (null == asc) {
            return null;
        }
        // An odd-length string gets a leading zero, so "123" packs as 0x01 0x23.
        if ((asc.length() & 1) == 1) {
            asc = "0" + asc;
        }
        int i;
        byte bChar;
        byte[] szAscii = asc.getBytes();
        byte[] bBcd = new byte[asc.length() >> 1];
        for (i = 0; i < bBcd.length; i++) {
            // The first character of each pair becomes the high nibble and the second the low
            // nibble; characters that are not hex digits count as 0.
            bChar = hex2byte((char) szAscii[2 * i]);
            bChar = (byte) (bChar << 4);
            bChar |= hex2byte((char) szAscii[2 * i + 1]);
            bBcd[i] = bChar;
        }
        return bBcd;
    }


    /**
     * Bcd转Ascii码
     */
    public static String bcd2Ascii(byte[] bBcd) {
        if (null == bBcd)
            return "";

        StringBuilder sb = new StringBuilder(bBcd.length << 1);
        for (byte aBBcd : bBcd) {
            // The shifted value is masked so bytes with the top bit set still give a high nibble
            // of 8 to 15.
            byte byte0 = (byte) ((aBBcd >> 4) & 0x0f);
            // Adding 0x37 to 10..15 lands on 'A'..'F' and adding 0x30 to 0..9 lands on '0'..'9',
            // so the byte 0x3A gives "3A".
            sb.append((char) (byte0 + (byte0 > 9 ? 0x37 : 0x30)));
            byte0 = (byte) (aBBcd & 0x0f);
            sb.append((char) (byte0 + (byte0 > 9 ? 0x37 : 0x30)));
        }

        return sb.toString();
    }


    /**
     * 字节numbytes转化格式化成字符串
     */
    public static String bytes2HexString(byte[] bBytes) {
        if (null == bBytes)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte aBByte : bBytes) {
            // Masking with 0xFF keeps negative bytes positive, so -1 prints as ff rather than
            // ffffffff; single digits are zero-padded to keep two characters per byte.
            String sTmp = Integer.toHexString(0xFF & aBByte);
            if (sTmp.length() == 1) {
                sb.append('0');
            }
            sb.append(sTmp);
        }
        return sb.toString().toUpperCase(Locale.US);
    }


    /**
     * 字节numbytes转化为整型数据
     */
    public static int bytes2Int(byte[] bBytes) {
        if (null == bBytes || bBytes.length == 0)
            return 0;
        int ret = 0;
        for (int i = 0; i < bBytes.length; i++) {
            // The first byte is the most significant, so {0x01, 0x02} gives 258.
            ret += (bBytes[i] & 0xFF) << ((bBytes.length - i - 1) * 8);
        }
        return ret;
    }

    /**
     * fromBytes
     */
    public static String fromBytes(byte[] bBytes) {
        return fromBytes(bBytes, "ISO-8859-1");
    }

    /**
     * fromBytes
     */
    public static String fromBytes(byte[] bBytes, String chartsetName) {
        // An unknown charset name returns null instead of throwing.
        try {
            return new String(bBytes, chartsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * fromGB2312
     */
    public static String fromGB2312(byte[] bBytes) {
        return fromBytes(bBytes, "GB2312");
    }

    /**
     * fromGBK
     */
    public static String fromGBK(byte[] bBytes) {
        return fromBytes(bBytes, "GBK");
    }

    /**
     * 将按ISO-8859-1存放的字符串重新按GB2312解码
     */
    public static String fromGB2312New(String str) {
        // ISO-8859-1 maps each char back to exactly one byte, so text that was decoded byte for
        // byte as ISO-8859-1 can be decoded again as GB2312.
        return fromGB2312(toBytes(str.trim()));
    }

    /**
     * fromUtf8
     */
    public static String fromUtf8(byte[] bBytes) {
        return fromBytes(bBytes, "UTF-8");
    }


    /**
     * Returns the value of one hex digit in either case, so 'b' and 'B' both give 11; any other
     * character gives 0 rather than an error.
     */
    public static byte hex2byte(char ch) {
        int bRet;
        if (ch <= 'f' && ch >= 'a') {
            bRet = ch - 'a' + 10;
        } else if (ch <= 'F' && ch >= 'A') {
            bRet = ch - 'A' + 10;
        } else if (ch <= '9' && ch >= '0') {
            bRet = ch - '0';
        } else {
            return 0;
        }
        return (byte) bRet;
    }


    /**
     * 将16进制组成的字符串转化为byte数据
     */
    public static byte[] hexString2Bytes(String s) {
        if (null == s)
            return null;
        // The byte count is taken before padding: "ABC" needs two bytes, and a trailing zero is
        // appended so the last byte is 0xC0, whereas ascii2Bcd pads at the front.
        int nbytes = (s.length() + 1) / 2;
        byte[] bBytes = new byte[nbytes];
        if ((s.length() & 1) == 1) {
            s += "0";
        }
        for (int i = 0; i < bBytes.length; i++) {
            byte bLow = hex2byte(s.charAt(2 * i + 1));
            bBytes[i] = (byte) ((hex2byte(s.charAt(2 * i)) << 4) | bLow);
        }
        return bBytes;
    }

    /**
     * str转为16进制字符串
     * str  原文本字符串
     * @return 16进制字符串
     */
    public static String str2HexStr(String str) {
        byte[] digths = "0123456789ABCDEF".getBytes();
        StringBuilder buff = new StringBuilder();
        // Bytes come from the platform default charset; each byte is split into two nibbles that
        // are looked up in the digit table, so "A" gives "41".
        byte[] bt = str.getBytes();
        for (byte aBt : bt) {
            int va = (aBt & 0xFF) >> 4;
            buff.append((char) digths[va]);
            va = aBt & 0x0F;
            buff.append((char) digths[va]);
        }
        return buff.toString().trim();
    }

    /**
     * toBytes
     */
    public static byte[] toBytes(String s) {
        return toBytes(s, "ISO-8859-1");
    }

    /**
     * toBytes
     */
    public static byte[] toBytes(String s, String charset) {
        // As in fromBytes, an unsupported charset yields null.
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }


    /**
     * 调试字节数据,打印字节数据
     */
    public static void dumpHex(String dumpTag, byte[] bData) {

        int nlen = bData.length;

        final String tag = (null == dumpTag) ? "" : dumpTag;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\n---------------------- " + tag + "(len:%d) ----------------------\n", nlen));
        // Rows hold 16 bytes, and each row starts with its offset as eight hex digits; %02X prints
        // a negative byte as its unsigned value, such as FF.
        for (int i = 0; i < bData.length; i++) {
            if (i % 16 == 0) {
                if (i != 0) {
                    sb.append('\n');
                }
                sb.append(String.format("0x%08X    ", i));
            }
            sb.append(String.format("%02X ", bData[i]));
        }
        sb.append("\n----------------------------------------------------------------------\n");

        // The dump goes to the debug log under the class tag.
        Log.d(TAG, sb.toString());
    }


    /**
     * toGB2312
     */
    public static byte[] toGB2312(String s) {
        return toBytes(s, "GB2312");
    }


    /**
     * toGBK
     */
    public static byte[] toGBK(String s) {
        return toBytes(s, "GBK");
    }


    /**
     * toUtf8
     */
    public static byte[] toUtf8(String s) {
        return toBytes(s, "UTF-8");
    }


}
