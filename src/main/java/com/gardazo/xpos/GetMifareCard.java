/*
 * Runs contactless Mifare card commands through a QPOSService. processCommand calls transceive,
 * which appends the block address and data taken from pos to the command code, sends it on the
 * Vpos and waits for the reply. processCommand then decodes the reply by the same leading two hex
 * digits and passes the result, or null/false, to the matching pos callback. The reply's status
 * byte is kept in statusCode. A poll ("01") has to come before an authenticate ("02"), because
 * authenticate sends the cardUidLen and cardUid that only a successful poll stores.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the state of one card session: statusCode is hex text where "00" means success, cardUidLen
 * and cardUid are written by a successful poll and read by authenticate, and cardData holds the
 * last block read by "03".
 */
public class GetMifareCard {

    /**
     * mifare card status 0x00:执行命令成功 0x01:参数错误 0x02:超时错误 0x03:CRC错误 0x04:NACK错误
     * 0x05:poll错误 0x06:操作错误 0x07:end
     */
    private String statusCode;
    /**
     * card type
     */
    private String cardType;
    /**
     * card UID length
     */
    private int cardUidLen;
    /**
     * cardUID
     */
    private String cardUid;
    /**
     * 读卡处理后的数据
     */
    private String cardData;
    /**
     * 读到的数据
     */
    private ArrayList<String> cardList;
    /**
     * qpos service
     */
    private QPOSService pos;

    /**
     * construction
     *
     * @param pos qpos service
     */
    public GetMifareCard(QPOSService pos) {
        super();
        // Fields start empty, so an authenticate sent before any poll carries a UID length field
        // of "00" and no UID bytes.
        statusCode = "";
        cardType = "";
        cardUidLen = 0;
        cardUid = "";
        cardData = "";
        cardList = new ArrayList<String>();
        // pos supplies every command input (block address, data, value-block mode, transmit
        // length) and receives every result callback.
        this.pos = pos;
    }

    /**
     * get mifare card status
     *
     * @return status
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * 将数值转换成值块格式：value、~value、value（按字节反序的16进制）加上 block、~block、block、~block。
     *
     * @param data 十进制数值
     * @return 转换后的数据
     */
    public String encodeValueBlock(String data) {
        // Traced example with data "100" and block address "04": value 0x64, valueO "00000064",
        // valueS "ffffff9b", addr "fb", addrNo "04fb04fb". A non-integer string makes parseInt
        // throw, but transceive only calls this after Util.isInteger accepts the data.
        int valueNumber = Integer.parseInt(data);
        String valueO = Integer.toHexString(valueNumber);
        // The length is captured before the loop because valueO grows on each pass, and a loop
        // bound that re-read it would stop early.
        int len1 = valueO.length();
        if (valueO.length() < 8) {
            for (int i = 0; i < 8 - len1; i++) {
                valueO = "0" + valueO;
            }
        }
        Tip.i("valueO:" + valueO);
        // The bitwise complement of a non-negative value is negative, and toHexString renders a
        // negative int as all 8 digits with no sign, e.g. ~100 = -101 gives "ffffff9b". So the
        // padding below only matters for negative inputs.
        String valueS = Integer.toHexString(~valueNumber);

        int len2 = valueS.length();
        if (valueS.length() < 8) {
            for (int i = 0; i < 8 - len2; i++) {
                valueS = "0" + valueS;
            }
        }
        Tip.i("valueS:" + valueS);

        int address = Integer.parseInt(pos.getBlockAddr(), 16);
        Tip.d("a:" + address);
        int address2 = ~address;
        Tip.i("addr2:" + address2);
        // Masking keeps only the low byte of the complemented address: for 4, ~4 is -5, which
        // becomes 0xfb.
        address2 = address2 & 0xff;
        String addr = Integer.toHexString(address2);
        Tip.i("addr2:" + address2);

        int len3 = addr.length();
        // The address complement must be exactly one byte of hex, so a result like 0x0f is padded
        // to "0f".
        if (addr.length() < 2) {
            for (int i = 0; i < 2 - len3; i++) {
                addr = "0" + addr;
            }
        }
        // The block address and its complement appear twice, e.g. "04fb04fb", which fills the
        // final four bytes of the 16-byte block.
        String addrNo = pos.getBlockAddr() + addr + pos.getBlockAddr() + addr;
        // Util.getArray and Util.getReverseValue turn each 8-digit value into pieces that are
        // concatenated in order: value, complement, then value again.
        String valueO2s[] = Util.getReverseValue(Util.getArray(valueO));
        String valueS2s[] = Util.getReverseValue(Util.getArray(valueS));
        String result = "";
        for (int i = 0; i < valueO2s.length; i++) {
            result += valueO2s[i];
        }
        for (int i = 0; i < valueS2s.length; i++) {
            result += valueS2s[i];
        }
        for (int i = 0; i < valueO2s.length; i++) {
            result += valueO2s[i];
        }
        // With 8 hex digits per value part and 8 for addrNo, the result is 32 hex digits, i.e. one
        // 16-byte block.
        result += addrNo;
        return result;
    }

    /**
     * @param vPos      device
     * @param cmdData   指令信息
     * @param timeOutMS 延迟时间
     */
    public void processCommand(Vpos vPos, String cmdData, int timeOutMS) {
        String cmdCode = "";
        // transceive returns null when pos input is rejected; by then it has already reported
        // INPUT_INVALID through pos.onError.
        NfcResponse nfcResponse = transceive(vPos, cmdData, timeOutMS);
        // pos.checkResponse decides whether the reply is usable; when it rejects the reply, no
        // result callback is made here.
        if (!pos.checkResponse(nfcResponse)) {
            return;
        }
        if (nfcResponse != null) {
            cmdCode = Util.byteArray2Hex(nfcResponse.getBytes(0, nfcResponse.getLength()));
            Tip.i("commandCode:" + cmdCode);
            // updateStatus sets statusCode from the raw reply first, and most branches below then
            // overwrite it from the same byte.
            updateStatus(nfcResponse, cmdData);
        }
        // In single-command replies, byte 0 precedes the status at byte 1, so parsing starts at 1.
        // The batch branches read at index - 1 so that they start at byte 0. index is shared, but
        // at most one prefix branch matches a given cmdData.
        int index = 1;
        // Batch write reply: a sequence of two-byte pairs, each a sequence byte and a status byte.
        // The final pair's status becomes the overall status.
        if (cmdData.startsWith("11")) {
            if (nfcResponse.getResultCode() == 0) {
                String code = Util.byteArray2Hex(nfcResponse.getBytes(index - 1,
                        nfcResponse.getLength()));
                // len counts bytes, since byteArray2Hex yields two hex digits per byte.
                int len = code.length() / 2;
                Hashtable<String, List<String>> content = new Hashtable<String, List<String>>();
                List<String> list = new ArrayList<String>();
                String statusCodeStr = null;
                while (index - 1 < len) {
                    String xuhao = Util
                            .byteArray2Hex(nfcResponse.getBytes(index - 1, 1));
                    index++;
                    String block = Util
                            .byteArray2Hex(nfcResponse.getBytes(index - 1, 1));
                    index++;
                    list.add(xuhao.concat(":").concat(block));
                    // Holds only once the last pair has been consumed. For a 4-byte reply, index
                    // goes 1, 3, 5, so this fires at index 5.
                    if (index - 1 == len) {
                        statusCode = block;
                        statusCodeStr = describeStatus(block);
                    }
                }
                content.put("data", list);
                // Example: reply bytes 01 00 02 00 give list entries "01:00" and "02:00" and the
                // text "SUCCESS:01000200". A status missing from describeStatus's table falls back
                // to the raw hex.
                pos.onBatchWriteResult(String.valueOf(statusCodeStr != null ? statusCodeStr : statusCode).concat(":").concat(code), content);
            } else {
                pos.onBatchWriteResult((String) null, null);
            }
        }
        // Batch read reply: 18-byte records, each one byte (named cardUid here), a status byte and
        // 16 data bytes. The locals shadow the fields, so the poll's cardUid and the field
        // cardData stay unchanged and only this.statusCode is written.
        if (cmdData.startsWith("10")) {
            if (nfcResponse.getResultCode() == 0) {
                String code = Util.byteArray2Hex(nfcResponse.getBytes(index - 1,
                        nfcResponse.getLength()));
                int len = code.length() / 2;
                Hashtable<String, List<String>> content = new Hashtable<String, List<String>>();
                List<String> list = new ArrayList<String>();
                String statusCodeStr = null;
                while (index - 1 < len) {
                    String cardUid = Util.byteArray2Hex(nfcResponse.getBytes(
                            index - 1, 1));
                    index++;
                    String statusCode = Util.byteArray2Hex(nfcResponse.getBytes(
                            index - 1, 1));
                    index++;
                    String cardData = Util.byteArray2Hex(nfcResponse.getBytes(
                            index - 1, 16));
                    index += 16;
                    list.add(cardUid.concat(":").concat(statusCode)
                            .concat(":").concat(cardData));
                    // For a 36-byte reply, index goes 1, 19, 37. The second record's status is
                    // therefore the one kept.
                    if (index - 1 == len) {
                        this.statusCode = statusCode;
                        statusCodeStr = describeStatus(statusCode);
                    }
                }
                content.put("data", list);
                pos.onBatchReadResult(String.valueOf(statusCodeStr != null ? statusCodeStr : statusCode).concat(":").concat(code), content);
            } else {
                pos.onBatchReadResult((String) null, null);
            }
        }
        // Poll reply layout: [1] status, [2] card type, [3..4] ATQA, [5] SAK, [6] UID length, then
        // the UID, then an ATS length byte and the ATS. With a 4-byte UID, the UID is at 7..10 and
        // the ATS length is at 11.
        if (cmdData.startsWith("01")) {
            // M1_PollCard
            if (nfcResponse.getResultCode() == 0) {
                // The "0" prefix makes a zero status read "00", which the success checks compare
                // against; one-digit values like 6 become "06".
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;
                int typeTemp = nfcResponse.getByte(index);
                // cardType is not padded, so type 7 is reported as "7".
                cardType = Integer.toHexString(typeTemp);
                index += 1;
                String atqa = Util.byteArray2Hex(nfcResponse.getBytes(index, 2));
                index += 2;
                String sak = Util.byteArray2Hex(nfcResponse.getBytes(index, 1));
                index += 1;
                Tip.i("status+:" + statusCode + "type:" + cardType + "atqa"
                        + atqa + "sak:" + sak);
                // cardUidLen and cardUid are kept in fields because transceive appends them to the
                // next authenticate command.
                cardUidLen = nfcResponse.getByte(index);
                index += 1;
                cardUid = Util.byteArray2Hex(nfcResponse.getBytes(index,
                        cardUidLen));
                index += cardUidLen;

                String cardAts = "";
                int len3 = nfcResponse.getByte(index);
                index += 1;
                // A zero ATS length leaves cardAts empty; both map branches below then still add
                // cardAtsLen and cardAts, so those keys are always present.
                if (len3 != 0) {
                    cardAts = Util
                            .byteArray2Hex(nfcResponse.getBytes(index, len3));
                }
                Tip.i("cardlen:" + cardUidLen + " cad:" + cardUid);
                Hashtable<String, String> result = new Hashtable<String, String>();
                if (statusCode.equals("00")) {
                    result.put("status", "poll card success!");// M1_PollCard
                    // success
                } else {
                    result.put("status", "poll card fail!");// M1_PollCard fail
                }
                result.put("cardType", cardType);
                result.put("ATQA", atqa);
                result.put("SAK", sak);
                result.put("cardUidLen", "" + cardUidLen);// cardUidLen
                result.put("cardUid", cardUid);
                if (len3 != 0) {
                    result.put("cardAtsLen", "" + len3);
                    result.put("cardAts", cardAts);
                } else if (len3 == 0) {
                    result.put("cardAtsLen", "" + len3);
                    result.put("cardAts", cardAts);
                }
                pos.onPollCardResult(result);
            } else {
                pos.onPollCardResult((Hashtable<String, String>) null);
            }

        } else if (cmdData.startsWith("0E")) {
            // M1_Halt
            if (nfcResponse.getResultCode() == 0) {
                // Halt reply carries only the status byte; any result code other than 0 or a
                // status other than "00" reports false.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                if (statusCode.equals("00")) {
                    pos.onHaltCardResult(true);
                } else {
                    pos.onHaltCardResult(false);
                }
            } else {
                pos.onHaltCardResult(false);
            }

        } else if (cmdData.startsWith("02")) {
            // M1_Authenticate
            if (nfcResponse.getResultCode() == 0) {
                // Authenticate reply carries only the status at byte 1.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                if (statusCode.equals("00")) {
                    pos.onAuthenticateResult(true);
                } else {
                    pos.onAuthenticateResult(false);
                }
            } else {
                pos.onAuthenticateResult(false);
            }
        } else if (cmdData.startsWith("03")) {
            // M1_ReadBlock
            if (nfcResponse.getResultCode() == 0) {
                // Read-block reply: [1] status, [2] block address, [3] data length, then the data.
                // The data is also kept in the field cardData.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    // M1_ReadBlock
                    String address = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, 1));
                    index += 1;
                    int cardDataLen = nfcResponse.getByte(index);

                    index += 1;
                    cardData = Util.byteArray2Hex(nfcResponse.getBytes(index,
                            cardDataLen));
                    Tip.i("cardDa:" + cardData);

                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("addr", address);// addr
                    result.put("cardDataLen", "" + cardDataLen);
                    result.put("cardData", cardData);
                    pos.onReadBlockResult(result);
                } else {
                    pos.onReadBlockResult((Hashtable<String, String>) null);
                }

            } else {
                pos.onReadBlockResult((Hashtable<String, String>) null);
            }

        } else if (cmdData.startsWith("04")) {
            // M1_WriteBlock
            if (nfcResponse.getResultCode() == 0) {
                // Write-block reply carries only the status byte.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));

                if (statusCode.equals("00")) {
                    pos.onWriteBlockResult(true);
                } else {
                    pos.onWriteBlockResult(false);
                }

            } else {
                pos.onWriteBlockResult(false);
            }

        } else if (cmdData.startsWith("05")) {
            if (nfcResponse.getResultCode() == 0) {
                // Value-block operation reply: [1] status, [2] a command byte echoed back, [3] the
                // block address.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    String cmd = Util
                            .byteArray2Hex(nfcResponse.getBytes(index, 1));
                    Tip.i("05 cmd2:" + cmd);
                    index += 1;
                    String blockAddr = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, 1));
                    Tip.i("05 block:" + blockAddr);

                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("Cmd", cmd);// cmd
                    result.put("blockAddr", blockAddr);// blockAddr
                    pos.onOperateValueBlockResult(result);
                } else {
                    pos.onOperateValueBlockResult(null);
                }

            } else {
                pos.onOperateValueBlockResult(null);
            }

        } else if (cmdData.startsWith("06")) {
            // M1_GetVersion
            if (nfcResponse.getResultCode() == 0) {
                // Version reply: [1] status, [2] version length, then the version bytes.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    int cardDataLen = nfcResponse.getByte(index);
                    index += 1;
                    String cardVersion = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, cardDataLen));

                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("versionLen", "" + cardDataLen);
                    result.put("cardVersion", cardVersion);// cardVersion
                    pos.onGetCardVersionResult(result);

                } else {
                    pos.onGetCardVersionResult((Hashtable<String, String>) null);
                }

            } else {
                pos.onGetCardVersionResult((Hashtable<String, String>) null);
            }
        } else if (cmdData.startsWith("07")) {
            if (nfcResponse.getResultCode() == 0) {
                // Same layout as the "03" reply, but the data goes to a local, so the field
                // cardData is left unchanged.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    String addr = Util.byteArray2Hex(nfcResponse.getBytes(index,
                            1));
                    index += 1;
                    int cardDataLen = nfcResponse.getByte(index);

                    index += 1;
                    String cardData = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, cardDataLen));
                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("blockAddr", addr);
                    result.put("dataLen", "" + cardDataLen);
                    result.put("cardData", cardData);

                    pos.onReadCardDataResult(result);

                } else {
                    pos.onReadCardDataResult((Hashtable<String, String>) null);
                }

            } else {
                pos.onReadCardDataResult((Hashtable<String, String>) null);
            }
        } else if (cmdData.startsWith("08")) {
            if (nfcResponse.getResultCode() == 0) {
                // Range read reply: [1] status, [2] start address, [3] end address, [4] data
                // length, then the data.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    String startAddr = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, 1));
                    index += 1;
                    String endAddr = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, 1));
                    index += 1;
                    int cardDataLen = nfcResponse.getByte(index);
                    index += 1;
                    String cardData = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, cardDataLen));
                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("startAddr", startAddr);
                    result.put("endAddr", endAddr);
                    result.put("dataLen", "" + cardDataLen);
                    result.put("cardData", cardData);
                    pos.onReadRangeResult(result);

                } else {
                    pos.onReadRangeResult((Hashtable<String, String>) null);
                }

            } else {
                pos.onReadRangeResult((Hashtable<String, String>) null);
            }
        } else if (cmdData.startsWith("0B")) {
            if (nfcResponse.getResultCode() == 0) {
                // This reply yields only the block address at byte 2 after the status.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    String addr = Util.byteArray2Hex(nfcResponse.getBytes(index,
                            1));

                    pos.onWriteCardDataResult(addr);
                } else {
                    pos.onWriteCardDataResult((String) null);
                }

            } else {
                pos.onWriteCardDataResult((String) null);
            }
        } else if (cmdData.startsWith("0D")) {
            if (nfcResponse.getResultCode() == 0) {
                // Auth pack reply: [1] status, [2] pack length, then the pack bytes.
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {
                    int cardDataLen = nfcResponse.getByte(index);
                    index += 1;
                    String cardData = Util.byteArray2Hex(nfcResponse.getBytes(
                            index, cardDataLen));
                    Hashtable<String, String> result = new Hashtable<String, String>();
                    result.put("dataLen", "0x" + cardDataLen);
                    result.put("pack", cardData);

                    pos.onAuthPackResult(result);
                } else {
                    pos.onAuthPackResult((Hashtable<String, String>) null);
                }
            } else {
                pos.onAuthPackResult((Hashtable<String, String>) null);
            }

        } else if (cmdData.startsWith("0F")) {
            if (nfcResponse.getResultCode() == 0) {
                statusCode = "0"
                        + Integer.toHexString(nfcResponse.getByte(index));
                index += 1;

                if (statusCode.equals("00")) {

                    // Each byte is shifted and masked so a byte above 0x7f does not sign-extend
                    // into the higher bytes. Example: bytes 2c 01 00 00 give 0x0000012c = 300.
                    byte[] tempByte = nfcResponse.getBytes(index, 4);
                    Tip.i("result:" + Util.byteArray2Hex(tempByte) + "=="
                            + tempByte.length);
                    // little-endian 4-byte length
                    int responseLen = tempByte[3] << 24 & 0xff000000 | tempByte[2]
                            << 16 & 0x00ff0000 | tempByte[1] << 8 & 0x0000ff00 | tempByte[0] & 0x000000ff;
                    Tip.i("0f=========responseLen:" + responseLen);

                    String responseData = Util.byteArray2Hex(nfcResponse.getBytes(0, nfcResponse.getLength()));
                    // Dropping 12 hex digits skips 6 bytes (byte 0, the status and the 4 length
                    // bytes), leaving the transmitted payload.
                    responseData = responseData.substring(12);
                    pos.onTransmitResult("len:" + responseLen + "\ndata:" + responseData);
                } else {
                    pos.onTransmitResult(null);
                }

            } else {
                pos.onTransmitResult(null);
            }
        }
    }

    /**
     * mifare card data
     *
     * @param vPos      device
     * @param cmdData   command data
     * @param timeOutMS time
     * @return NfcResponse
     */
    private NfcResponse transceive(Vpos vPos, String cmdData, int timeOutMS) {
        // data comes from pos and is padded or checked per command below; the "01", "06" and "0E"
        // commands send only cmdData.
        String data = pos.getMifareData();

        int dataLen = pos.getBlockAddr().length();

        // The block address is one byte, so anything longer than two hex digits is rejected before
        // sending.
        if (dataLen > 2) {// block address is one byte
            pos.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        if (cmdData.startsWith("02")) {// M1_Authenticate

            int len = data.length();
            // A key longer than 12 hex digits (6 bytes) is rejected.
            if (len > 12) {
                pos.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }else{
                // Since len is at most 12 here, size equals len unless len is 12. Example: "A0A1"
                // becomes "a0a1ffffffff". Each pass also lowercases the whole string.
                int size=len%12;
                if(size!=0) {
                    for (int i = 0; i < (12 - size); i++) {
                        data = data.toLowerCase() + "F".toLowerCase();
                        Tip.i("da:" + data);
                    }
                }
            }


            // Authenticate layout: cmdData, block address, "0" plus the UID length, the UID, then
            // the key. E.g. with address "04", a poll-stored length 4 and UID "11223344", the
            // command reads "02" "04" "04" "11223344" "a0a1ffffffff". Both branches build the same
            // string.
            if (cardUidLen < 16 && cardUidLen > 0) {
                cmdData = cmdData + pos.getBlockAddr() + "0" + cardUidLen + cardUid + data;
            } else {
                cmdData = cmdData + pos.getBlockAddr() + "0" + cardUidLen + cardUid + data;
            }
            Tip.i("pa2:" + cmdData);

        } else if (cmdData.startsWith("03")) {// M1_ReadBlock
            cmdData = cmdData + pos.getBlockAddr();
            Tip.i("pa3:" + cmdData);

        } else if (cmdData.startsWith("04")) {// M1_WriteBlock
            Tip.i("04");
            String parData = "";
            Tip.i("04 data:" + data);
            // A purely numeric input in value-block mode is encoded as a value block; any other
            // input is written as raw hex.
            if (Util.isInteger(data) && pos.isValueBlockMode()) {
                Tip.i("04 data1:" + data);
                parData = encodeValueBlock(data);
                cmdData = cmdData + pos.getBlockAddr() + parData;
            } else {
                Tip.i("04 data2:" + data);
                // Data shorter than 32 hex digits (16 bytes) is padded with 'f', e.g. "abcd" plus
                // 28 'f's. Longer data is appended unchanged.
                int size = data.length() % 32;
                if(data.length()<32) {
                    if (size != 0) {
                        for (int i = 0; i < (32 - size); i++) {
                            data = data.toLowerCase() + "F".toLowerCase();
                            Tip.i("da:" + data);
                        }
                    }
                }
                cmdData = cmdData + pos.getBlockAddr() + data;
            }
            Tip.i("parData:" + parData);
            Tip.i("pa4:" + cmdData);

        } else if (cmdData.startsWith("05")) {
            Tip.i("05 data:" + data);
            cmdData = cmdData + pos.getBlockAddr() + data;

        } else if (cmdData.startsWith("07")) {
            cmdData = cmdData + pos.getBlockAddr();

        } else if (cmdData.startsWith("08")) {

            // Unlike the other commands, the data comes before the block address here.
            cmdData = cmdData + pos.getMifareData() + pos.getBlockAddr();

        } else if (cmdData.startsWith("0B")) {

            // Data shorter than 8 hex digits is padded to 8 with 'f', e.g. "12" becomes
            // "12ffffff"; longer data passes unchanged.
            if (data.length() < 8) {
                int len2 = data.length() % 8;
                for (int i = 0; i < (8 - len2); i++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Tip.i("da:" + data);
                }
            }

            cmdData = cmdData + pos.getBlockAddr() + data;

        } else if (cmdData.startsWith("0D")) {

            // The "0D" data must fit 8 hex digits. It is padded like "0B" but sent without a block
            // address.
            if (data.length() > 8) {
                pos.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }

            if (data.length() < 8) {
                int len2 = data.length() % 8;
                for (int i = 0; i < (8 - len2); i++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Tip.i("da:" + data);
                }
            }

            cmdData = cmdData + data;

        } else if (cmdData.startsWith("0F")) {
            // The transmit length is sent as 8 hex digits, e.g. 300 becomes "0000012c", then
            // passed through Util.getReverseData before the data is appended.
            String string = Integer.toHexString(pos.getTransmitLength());
            int len = string.length();
            if (len < 8) {
                for (int i = 0; i < (8 - len); i++) {
                    string = "0" + string;
                }
            } else {
                if (len - 8 > 0) {
                    pos.onError(QPOSService.Error.INPUT_INVALID);
                    return null;
                }
            }
            string = Util.getReverseData(string);
            cmdData = cmdData + string + pos.getMifareData();
        }


        // The wait time is set to 150 before every send, whatever the command.
        pos.setWaitTime(150);
        vPos.sendCommand(new Command(23, 128, timeOutMS, Util.HexStringToByteArray(cmdData)));
        NfcResponse nfcResponse = vPos.waitForResponse(timeOutMS);
        return nfcResponse;
    }

    /**
     * NFC_CARD_BEGIN and NFC_CARD_END bracket the card kinds, so the kinds between them have
     * ordinals 1 to 22.
     */
    public enum mafirCardType {
        NFC_CARD_BEGIN,
        NFC_CARD_MIFARE_DESFIRE_CL1,
        NFC_CARD_MIFARE_DESFIRE_CL2,
        NFC_CARD_MIFARE_ULTRALIGHT,
        NFC_CARD_MIFARE_MINI,
        NFC_CARD_MIFARE_MINI_CL2,
        NFC_CARD_MIFARE_CLASSIC_1K,
        NFC_CARD_MIFARE_CLASSIC_4K,
        NFC_CARD_MIFARE_CLASSIC_1K_CL2,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2,
        NFC_CARD_MIFARE_PLUS_2K,
        NFC_CARD_MIFARE_PLUS_4K,
        NFC_CARD_MIFARE_PLUS_CL2_2K,
        NFC_CARD_MIFARE_PLUS_CL2_4K,
        NFC_CARD_MIFARE_SMART_MX_1K,
        NFC_CARD_MIFARE_SMART_MX_4K,
        NFC_CARD_MIFARE_SMART_MX_CL2,
        NFC_CARD_MIFARE_TNP3xxx,
        NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K,
        NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K,
        NFC_CARD_QUICK_PASS,
        NFC_CARD_END
    }

    /**
     * Batch replies end with the status byte, so their status is taken from the last byte. Every
     * other reply has its status at byte 1.
     */
    private void updateStatus(NfcResponse nfcResponse, String cmdData) {
        if (cmdData.startsWith("11") || cmdData.startsWith("10")) {
            String s = Util.byteArray2Hex(nfcResponse.getBytes(0, nfcResponse.getLength()));
            // s.length() / 2 - 1 is the index of the last byte; for a 4-byte reply it is 3.
            statusCode = Util.byteArray2Hex(nfcResponse.getBytes(s.length() / 2 - 1, 1));
        } else {
            statusCode = "0" + Integer.toHexString(nfcResponse.getByte(1));
        }
        Tip.i("statusCode:" + statusCode);
    }

    /**
     * Looks up the field statusCode, not the argument. Both batch branches assign the field to the
     * same value just before calling.
     */
    private String describeStatus(String data) {
        String statusStr = null;
        switch (statusCode) {
            case "00":
                statusStr = "SUCCESS";
                break;
            case "01":
                statusStr = "NFC_MIFARE_PARAM_ERROR";
                break;
            case "02":
                statusStr = "NFC_MIFARE_TIMEOUT_ERROR";
                break;
            case "03":
                statusStr = "NFC_MIFARE_CRC_ERROR";
                break;
            case "04":
                statusStr = "NFC_MIFARE_NACK_ERROR";
                break;
            case "05":
                statusStr = "NFC_MIFARE_POLL_ERROR";
                break;
            case "06":
                statusStr = "NFC_MIFARE_OPERATION_ERROR";
                break;
            case "07":
                statusStr = "NFC_MIFARE_ERROR_END";
                break;
            case "0E":
                statusStr = "NFC_ERR_ERROR";
                break;
            case "0F":
                statusStr = "NFC_ERR_BLOCK_ADDR";
                break;
            case "10":
                statusStr = "NFC_ERR_READ_FAIL";
                break;
            case "FF":
                statusStr = "NFC_ERR_WRITE_FAIL";
                break;
        }
        // Codes not in the table, e.g. "08", give null, and the callers then report the raw status
        // text instead.
        return statusStr;
    }

}
