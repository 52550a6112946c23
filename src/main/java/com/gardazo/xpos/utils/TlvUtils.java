/*
 * Parses tag-length-value data, given as hex text, into lists of TlvNode records whose tag, length
 * and value are lowercase hex. parseTlv converts the text with hexToBytes, then parseRecursive
 * walks the bytes, descends into constructed values and appends each primitive element to the
 * static aList, which parseTlv clears first and copies at the end under the class lock.
 * parseFlatTlv collects only headers into a fresh list, isValidTlvStart checks that the first
 * element fits, and findTag searches a result.
 */
package com.gardazo.xpos.utils;

import java.util.ArrayList;
import java.util.List;

public class TlvUtils {

    /**
     * Shared by every parseRecursive call, nested ones included, so primitives from all levels
     * land in one list; only parseTlv clears and copies it.
     */
    private static ArrayList<TlvNode> aList = new ArrayList<TlvNode>();//TLV结构体链表

    //TLV中length字段的解码,含多字节长度的返回长度
    private static int decodeLength(byte[] length) {
        int s = 0;
        // Long form: the low seven bits of the first byte count the big-endian length bytes that
        // follow, so 82 01 B0 reads two bytes, 0x01 then 0x01B0, giving 432.
        if ((length[0] & 0x80) == 0x80)  //含多字节长度的
        {
            for (int i = 1; i < (length[0] & 0x7F) + 1; i++) {
                s = ((s << 8) | (length[i] & 0xFF));
            }
        } else    //不含多字节长度的
        {
            s = (length[0] & 0xFF);
        }

        return s;
    }

    //递归解析TLV
    private static List<TlvNode> parseRecursive(byte[] buffer) {
        byte[] tag;
        byte[] length;
        byte[] value;
        boolean isConstructed;
        int len;
        int pos = 0;

        while (pos < buffer.length) {
            //1.1解析Tag字段   多字节TLV   1字节TLV
            isConstructed = false;
            tag = null;
            length = null;
            value = null;
            // Bit 0x20 of the first tag byte marks a constructed element whose value holds nested
            // elements.
            if ((buffer[pos] & 0x20) == 0x20) //构造结构Tag
            {
                isConstructed = true;
            }

            // All five low bits set means more tag bytes follow: each next byte with the top bit
            // set adds one, and the first without it ends the tag, so 9F 02 gives len 2.
            if ((buffer[pos] & 0x1F) == 0x1F) //多字节Tag的TLV
            {
                len = 1;
                while ((buffer[pos + len] & 0x80) == 0x80) {
                    len++;
                }
                len++;
                tag = new byte[len];
                System.arraycopy(buffer, pos, tag, 0, len);
                pos += len;
            } else//单字节的TLV
            {
                tag = new byte[1];
                tag[0] = buffer[pos];
                pos++;
                // A single-byte tag of 00 stops parsing this buffer, so trailing zero bytes act as
                // padding.
                if (buffer[pos - 1] == 0x00) {
                    break;
                }

            }
            //1.2 解析Length字段
            if ((buffer[pos] & 0x80) == 0x80)    //Length的第1个字节最高位为1,多字节长度
            {
                // The long-form length field is the first byte plus as many bytes as its low seven
                // bits say, so 82 spans three bytes.
                len = 1 + (buffer[pos] & 0x7F);
                length = new byte[len];
                System.arraycopy(buffer, pos, length, 0, len);
                pos += len;
            } else//单字节的Length
            {
                length = new byte[1];
                length[0] = buffer[pos];
                pos++;
            }

            //1.3 解析Value字段
            len = decodeLength(length);
            value = new byte[len];
            System.arraycopy(buffer, pos, value, 0, len);
            pos += len;

            //2. 如果TLV构造元素,则递归,否则将TLV存入链表
            if (isConstructed == true)   //如果TLV构造元素,则递归
            {
                // The return value is dropped because it is the same aList, which now holds the
                // children; the constructed element itself is never added, so results hold
                // primitives only.
                parseRecursive(value);
            } else  //将TLV存入链表
            {
                TlvNode tlvnode = new TlvNode();
                tlvnode.tag = bytesToHex(tag);
                tlvnode.length = bytesToHex(length);
                tlvnode.value = bytesToHex(value);
                tlvnode.isConstructed = isConstructed;
                aList.add(tlvnode);
            }
        }
        return aList;
    }

    //解析TLV数据. 返回链表
    public static synchronized List<TlvNode> parseTlv(String tlv) {
        List<TlvNode> retList = null;
        try {
            // Must run before parsing because parseRecursive only appends; the method lock keeps
            // two callers from filling the list at once.
            aList.clear();
            retList = new ArrayList<TlvNode>(parseRecursive(hexToBytes(tlv)));
        } catch (Exception e) {
            //解析出错时返回已解析的部分
            if (aList.size() > 0) {
                return new ArrayList<TlvNode>(aList);
            }
            // Reached when nothing was parsed, such as for an empty string, where hexToBytes
            // returns null and parsing throws; the result is null.
            return retList;
        }

        return retList;
    }

    //解析TLV数据(只解析Tag和Length). 返回链表
    public static List<TlvNode> parseFlatTlv(String tlv) {
        List<TlvNode> retList = null;
        try {
            // parseFlat fills its own local list, so this path needs no lock; any exception
            // returns null with no partial result.
            retList = parseFlat(hexToBytes(tlv));
        } catch (Exception e) {

            return retList;
        }

        return retList;
    }

    //byte转hex
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 to the unsigned byte forces three hex digits so dropping the first
            // keeps a leading zero: 0x0A gives 10a, then 0a.
            String hexString = Integer.toHexString(0x0100 + (bytes[i] & 0x00FF));
            result += hexString.substring(1);
        }
        return result;
    }

    //查找tag
    public static TlvNode findTag(List<TlvNode> list, String tag) {

        // Returns the first match in list order, compared ignoring case so uppercase queries find
        // the lowercase tags; null if none.
        for (int i = 0; i < list.size(); i++) {
            TlvNode tlv = list.get(i);
            if (tlv.tag.equalsIgnoreCase(tag)) {
                return tlv;
            }
            if (tlv.isConstructed == true) {
                tlv = findTag(tlv.children, tag);
                if (tlv != null) {
                    return tlv;
                }
            }

        }

        return null; // not found.
    }

    private static List<TlvNode> parseFlat(byte[] buffer) {
        byte[] tag = null;
        byte[] length = null;
        byte[] value = null;
        ArrayList<TlvNode> aList = new ArrayList<TlvNode>();
        int pos = 0;
        boolean isConstructed;
        int len;

        while (pos < buffer.length) {
            //1.1解析Tag字段   多字节TLV   1字节TLV
            isConstructed = false;
            tag = null;
            length = null;
            value = null;
            if ((buffer[pos] & 0x20) == 0x20) //构造结构Tag
            {
                isConstructed = true;
            }
            if ((buffer[pos] & 0x1F) == 0x1F) //多字节Tag的TLV
            {
                len = 1;
                while ((buffer[pos + len] & 0x80) == 0x80) {
                    len += 1;
                }
                len += 1;
                tag = new byte[len];
                System.arraycopy(buffer, pos, tag, 0, len);
                pos += len;
            } else//单字节的TLV
            {
                tag = new byte[1];
                tag[0] = buffer[pos];
                pos++;
                if (buffer[pos - 1] == 0x00) {
                    break;
                }
            }

            //1.2 解析Length字段
            if ((buffer[pos] & 0x80) == 0x80)    //Length的第1个字节最高位为1,多字节长度
            {
                len = 1 + (buffer[pos] & 0x7F);
                length = new byte[len];
                System.arraycopy(buffer, pos, length, 0, len);
                pos += len;
            } else//单字节的Length
            {
                length = new byte[1];
                length[0] = buffer[pos];
                pos++;

            }

            TlvNode tlvnode = new TlvNode();
            tlvnode.tag = bytesToHex(tag);
            tlvnode.length = bytesToHex(length);
            tlvnode.isConstructed = isConstructed;
            aList.add(tlvnode);
        }

        return aList;
    }

    //main for test!
    public static void main(String args[]) {
        List<TlvNode> mylist;
        mylist = parseTlv("5F20114F47554E4C4559452F544F4C554C4F50454F07A00000000410105F24032206309F160F4243544553543132333435363738009F21030944229A032008319F02060000000000859F03060000000000009F34034203019F12104465626974204D6173746572436172649F0607A00000000410109F4E0F616263640000000000000000000000C408539983FFFFFF9124C10A00119112000765E00014C708DD94488BD3B70449C00A00119112000765E0001AC28201B0092CDE89AD2755FC0D9D027FD4192597F307EB2B6BFD18696A5F5E39D83036243777B09F9C1ACCA3C663AC8426B2B40DC33D60FB2D86FCA93BA2984C9B93E816328DB111CF6144A1B910D8657EB2148D99C9DE7AC96D6E6BC1012AE17FC525E3C6169C4B514BB6395451D1F2D8C0E240383726047E2FC3D913338A9B2330E39B02DA45AAF1B5850487A1FE58ED0BB839B3FEFB80A7173E8D2A4A47FCA664B86BE9A4428762576F2C5B8AB1BD77385E69F3CDC67427BDA4E8666B7C3E983A123848131C7B355B12EFFFF84E27983BFEEC9FC4FDE0A67983AA1DB92BC7EBCC3B4CE0EE04B729CF680A50AB03132557E4C074205D1A9625A442DFDCF6835EBC0C32631ABDA08537076F1B83C37D4310BAE9773A0EFFC2885B4FBA9696AC50C8362A4882ECA6560804255934EBBE60FA4C6DCD0478FF53CACF49E54FCA40627753263FF3D49FB942A19A9B578A979655C333D7E88FAA32868F8D1010CDD626727E880BCD0B36A49C19A934F62334E05DA33803E0C8CEC4E0449E337C3771DB40997C63A2DF4316631D5A730210A6AF7E9748EDBF078D7AD3EFE6552B974FF6C99A3F6578D29547F805DED4AEDDAEEFAE45B9");
        for (TlvNode node : mylist) {
            System.out.println(node.toString());
        }
        TlvNode tlvNode = findTag(mylist,"C2");
        System.out.println("c2 = " + tlvNode.value);
    }

    public static boolean isValidTlvStart(String data) {
        // Data starting with 9F06 is accepted with no parsing; data starting with 00 is rejected.
        if (data.startsWith("9F06")) return true;
        if (data.startsWith("00")) return false;

        byte[] buffer = hexToBytes(data);
        int pos = 0;

        //1. 解析TAG
        if ((buffer[pos] & 0x20) == 0x20) //构造结构Tag
            return false;   //TLV 不支持TAG 为构造结构Tag开头;

        if ((buffer[pos] & 0x1F) == 0x1F) //多字节Tag的TLV
        {
            pos = pos + 1;
            while ((buffer[pos] & 0x80) == 0x80)
                pos = pos + 1;
            pos = pos + 1;
            // Here and in the one-byte branch, a tag reaching the buffer end leaves no length
            // byte, so the start is invalid.
            if (pos >= buffer.length)
                return false;
        } else   //单字节的TLV
        {
            if (buffer[pos] == 0x00)
                return false;
            pos = pos + 1;
            if (pos >= buffer.length)
                return false;
        }

        //2. 解析Length;
        byte[] length = null;
        int len;
        if ((buffer[pos] & 0x80) == 0x80) {
            len = (buffer[pos] & 0x7F) + 1;
            length = new byte[len];
            System.arraycopy(buffer, pos, length, 0, len);
            pos = pos + len;
        } else {
            length = new byte[1];
            length[0] = buffer[pos];
            pos = pos + 1;
        }

        //3. 解析Value
        len = decodeLength(length) ;

        // True when the declared value fits: 9A 03 plus three bytes gives pos 2, len 3, and 5 <=
        // 5. Truncated tag or long-form length bytes throw instead.
        return pos+len <= buffer.length;
    }

    public static byte[] hexToBytes(String binary) {
        // An empty string gives null, not an empty array; with odd length the last character is
        // ignored, and non-hex characters throw NumberFormatException.
        if(binary.length()<1)
            return null;
        byte[] bytes = new byte[binary.length() / 2];

        // Each pair becomes high digit times 16 plus low digit, so 9F gives 159, the byte 0x9F.
        for (int i = 0; i < binary.length() / 2; i++)
            bytes[i] = (byte) (Integer.parseInt(binary.substring(i * 2, i * 2 + 1), 16) * 16 + Integer.parseInt(binary
                    .substring(i * 2 + 1, i * 2 + 2), 16));

        return bytes;
    }


}
