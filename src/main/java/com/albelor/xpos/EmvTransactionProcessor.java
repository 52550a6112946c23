/*
 * Runs a card-terminal EMV payment over a DeviceLink and reports each stage to an MPOSService
 * through its callbacks. runEmvTransaction sends the start command and then loops on the reply
 * code for app selection, card number and PIN entry. It hands the final frame to goOnline, which
 * parses it with parseGoOnlineResponse and either finishes the transaction or, for an online
 * result, calls runGarviTra to wait for host data, send it to the device and classify the reply in
 * handleOutcome. User and host answers come back from another thread: app choice and PIN through
 * setTradeState, host data through setOnlineData, while the working thread polls tradeState.
 * requestCardInfo and parseCardRecord separately fetch card data and unpack a length-prefixed card
 * record into named hex or text values.
 */
package com.albelor.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvTransactionProcessor {
    private static final String CODE_01 = "01";
    private static final String CODE_02 = "02";
    private static final String CODE_03 = "03";
    private static final String CODE_04 = "04";
    private static final String CODE_05 = "05";
    private static final String CODE_06 = "06";
    private static final String CODE_07 = "07";
    private static final String CODE_08 = "08";
    /**
     * Source of every callback, the session checks and the shared driver used by readStatusCode
     * and goOnline; assigned once by the constructor.
     */
    private MPOSService service;
    private static final String RESULT_22000000 = "22000000";
    /**
     * These eight-hex-digit codes are compared with transResult in goOnline and with outCome in
     * handleOutcome; the match must be exact, so case and length matter.
     */
    private static final String RESULT_APPROVED = "01000000";
    private static final String RESULT_DECLINED = "02000000";
    private static final String RESULT_REVERSAL = "03000000";
    private static final byte BYTE_VALUE_12 = 12;
    private static final byte BYTE_VALUE_13 = 13;
    private static final String RESULT_04000000 = "04000000";
    private static final String RESULT_ONLINE = "09000000";
    private static final String RESULT_ZERO = "00000000";
    private static final String APPROVED_CODE = "01000000";
    private static final String DECLINED_CODE = "02000000";
    private static final String REVERSAL_CODE = "03000000";
    private static final String CODE_04000000 = "04000000";
    private static final String CODE_05000000 = "05000000";
    private static final String CODE_06000000 = "06000000";
    private static final String CODE_07000000 = "07000000";
    private static final String CODE_08000000 = "08000000";
    private static final String ONLINE_CODE = "09000000";
    /**
     * Compared in handleOutcome: 0A000000 counts as approved and 0B000000 as declined.
     */
    private static final String CODE_0A000000 = "0A000000";
    private static final String CODE_0B000000 = "0B000000";
    /**
     * The BYTE_VALUE_n constants act as field-count thresholds in the parsers: field n+1 of a
     * reply is read only when the leading count byte is greater than n.
     */
    private static final byte BYTE_VALUE_0 = 0;
    private static final byte BYTE_VALUE_1 = 1;
    private static final byte BYTE_VALUE_2 = 2;
    private static final byte BYTE_VALUE_3 = 3;
    private static final byte BYTE_VALUE_4 = 4;
    private static final byte BYTE_VALUE_5 = 5;
    private static final byte BYTE_VALUE_6 = 6;
    private static final byte BYTE_VALUE_7 = 7;
    private static final byte BYTE_VALUE_8 = 8;
    private static final byte BYTE_VALUE_9 = 9;
    private static final byte BYTE_VALUE_10 = 10;
    private static final byte BYTE_VALUE_11 = 11;

    public EmvTransactionProcessor(MPOSService service) {
        this.service = service;
    }

    private int passThroughValue(int index, int flag, byte[] data, int length) {
        return length;
    }

    /**
     * Copies the first length bytes of data and classifies them with handleOutcome, discarding its
     * boolean; length must not exceed data.length or System.arraycopy throws.
     */
    private int sendPacket(byte[] data, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        handleOutcome(buffer);
        return 0;
    }

    /**
     * Same copy-and-classify step as sendPacket, but returns the copied prefix to the caller.
     */
    private byte[] copyPrefix(byte[] data, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        handleOutcome(buffer);
        return buffer;
    }

    private MPOSService getService() {
        return service;
    }

    /**
     * Host reply as a hex string; written by setOnlineData from outside, read by runGarviTra and
     * prepareOnlineData, and empty until set.
     */
    private String onlineData = "";
    /**
     * Cleared at the start of each runEmvTransaction and by handleOutcome when the ICC data does
     * not begin with DF31; isIssScriptRes reports whether it holds text.
     */
    private String issuerScriptResult = "";
    private boolean autoApprove = true;
    /**
     * Chooses the record layout in parseCardRecord and is passed on to EmvTrader.parseResponse.
     */
    private int transactionType = 0;
    /**
     * Filled by parseCardRecord when asked for a POS id, cleared by runGarviTra, and always
     * written to the "posID" entry of a parsed card record.
     */
    private String posId = "";

    private void clearState() {
    }

    private void clearBuffers() {
    }

    private void clearPending() {
    }

    public void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }

    /**
     * Parses a device outcome frame whose first byte is the number of fields present, each field
     * carrying a two-byte length. It returns transResult (hex of field 1), outCome (eight hex
     * digits from field 5) and iccData, which joins field 2 with field 4 wrapped as a C0 TLV and
     * field 3 wrapped as a C2 TLV. Null or empty input gives an empty table, so callers see null
     * for every key.
     */
    public Hashtable<String, String> parseOutcomeResponse(byte[] data) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        if (data != null && data.length != 0) {
            byte tag = data[0];
            String outCome = "";
            int len;
            String transResult;
            int offset;
            // Field 1 starts at offset 1; its length occupies bytes 1 and 2 and the value starts
            // at byte 3, so the next field begins at len + 3.
            if (tag > 0) {
                // The two length bytes go to bytesToInt in reversed order, second stream byte
                // first; every later field of this frame follows the same convention.
                byte[] lenBytes = new byte[]{data[2], data[1]};
                len = EmvTrader.bytesToInt(lenBytes);
                byte[] bTlv = new byte[len];
                System.arraycopy(data, 3, bTlv, 0, len);
                transResult = EmvTrader.bytesToHex(bTlv);
                offset = len + 3;
                MposLog.debug("len" + len + transResult);
            } else {
                len = 0;
                offset = 0;
                transResult = "";
            }

            String iccData;
            // Field 2, the raw ICC data, is read only when the frame declares at least two fields;
            // otherwise it stays empty.
            if (BYTE_VALUE_1 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
                byte[] bTlv = new byte[len];
                System.arraycopy(data, offset + 2, bTlv, 0, len);
                iccData = EmvTrader.bytesToHex(bTlv);
                offset += len + 2;
                MposLog.debug("len" + len + iccData);
            } else {
                iccData = "";
            }

            String temp;
            // Field 3 is wrapped as tag C2 with a BER length: under 128 bytes one length byte, 128
            // to 255 bytes the 81 prefix plus one byte, larger values the 82 prefix plus two
            // bytes.
            if (BYTE_VALUE_2 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
                if (len > 0 && len < 128) {
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, offset + 2, bTlv, 0, len);
                    // Example: len 20 gives "000014", last two digits "14", so "C214" followed by
                    // the data; len 200 gives "C281C8"; len 300 uses the last four digits and
                    // gives "C282012C".
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C2" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    offset += len + 2;
                } else if (len >= 128 && len < 256) {
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, offset + 2, bTlv, 0, len);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C281" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    offset += len + 2;
                } else if (len < 256) {
                    offset += 2;
                    temp = "";
                } else {
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, offset + 2, bTlv, 0, len);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C282" + length.substring(length.length() - 4)
                            + EmvTrader.bytesToHex(bTlv);
                    offset += len + 2;
                }
                MposLog.debug("len" + len + temp);
            } else {
                temp = "";
            }

            String tempKsn;
            // Field 4 is wrapped as tag C0 with a single two-hex-digit length, so lengths up to
            // 255 bytes keep a correct length byte.
            if (BYTE_VALUE_3 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
                byte[] bTlv = new byte[len];
                System.arraycopy(data, offset + 2, bTlv, 0, len);
                String length = "0000" + Integer.toHexString(len).toUpperCase();
                tempKsn = "C0" + length.substring(length.length() - 2)
                        + EmvTrader.bytesToHex(bTlv);
                offset += len + 2;
                MposLog.debug("len" + len + tempKsn);
            } else {
                tempKsn = "";
            }
            // Field 5 is the last one read, so offset is not advanced. Hex characters 4 to 11
            // (bytes 2 to 5 of the value) become outCome; the value must be at least 6 bytes long
            // or substring throws.
            if (BYTE_VALUE_4 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
                byte[] bBatchB4 = new byte[len];
                System.arraycopy(data, offset + 2, bBatchB4, 0, len);
                outCome = EmvTrader.bytesToHex(bBatchB4).substring(4, 12);
                MposLog.debug("len" + len + outCome);
            }
            // The ICC data handed to callers is ordered raw ICC data, then the C0 block, then the
            // C2 block, which differs from the field order in the frame.
            String ndrtlv = iccData + tempKsn + temp;
            MposLog.debug("len" + len);
            ht.put("transResult", transResult);
            ht.put("outCome", outCome);
            ht.put("iccData", ndrtlv);
            MposLog.info("Outcome:" + outCome);
        }
        return ht;
    }

    public String bytesToString(byte[] bytes) {
        return EmvTrader.bytesToHex(bytes);
    }

    /**
     * True only when issuerScriptResult is neither null nor empty.
     */
    public boolean isIssScriptRes() {
        MposLog.debug("issScriptRes: " + issuerScriptResult);
        if (issuerScriptResult != null && !"".equals(issuerScriptResult)) {
            return true;
        }
        return false;
    }

    public String getOnlineData() {
        return onlineData;
    }

    /**
     * Handshake values for user and host waits: WAITING while a poll loop runs, SET when the
     * answer was given, CANCEL when the user backed out.
     */
    public enum TradeState {CANCEL, SET, WAITING}

    /**
     * Only setTradeState changes this from outside; every poll loop in this class resets it to
     * WAITING before asking and again after the answer, so a stale SET or CANCEL is never read by
     * the next wait.
     */
    private TradeState tradeState = TradeState.WAITING;

    public TradeState getTradeState() {
        return tradeState;
    }

    /**
     * Asks the service for a PIN, blocks until another thread changes the trade state, then
     * returns -3 for cancel or an invalid session, -2 for SET with no PIN, 0 for the "EMPTYPIN"
     * marker, or the PIN string length otherwise. On success it shows PIN_OK and then PROCESSING.
     */
    public int waitForPin() {
        tradeState = TradeState.WAITING;
        service.onRequestSetPin();
        // The loop never changes tradeState itself, so it ends only when another thread calls
        // setTradeState; an interrupt is printed and the wait goes on.
        while (tradeState == TradeState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The PIN is read only after the wait ends, so the answer thread must store it before it
        // sets the state.
        String panBlock = service.getPin();

        int pinLen = -3;
        if (tradeState == TradeState.CANCEL) {
            pinLen = -3;
        } else {
            if (tradeState == TradeState.SET) {
                if (panBlock != null && !"".equals(panBlock)) {
                    // Example: a four-character PIN string returns 4, while the literal "EMPTYPIN"
                    // returns 0 to mean the user confirmed without digits.
                    pinLen = "EMPTYPIN".equals(panBlock) ? 0 : panBlock.length();
                } else {
                    pinLen = -2;
                }
            } else {
                pinLen = -3;
            }
        }
        // Reset before the session check so an early -3 return still leaves the state ready for
        // the next wait.
        tradeState = TradeState.WAITING;
        if (!service.isSessionValid()) {
            return -3;
        }
        service.onRequestDisplay(MPOSService.Display.PIN_OK);
        service.onRequestDisplay(MPOSService.Display.PROCESSING);
        return pinLen;
    }

    private int skipRecord(byte[] data, int offset, int length) {
        return 0;
    }

    /**
     * Feeds the first length bytes to goOnline and then returns the current onlineData decoded
     * from hex, which is whatever setOnlineData last stored by the time goOnline returns.
     */
    private byte[] prepareOnlineData(byte[] data, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        goOnline(buffer);
        return EmvTrader.hexToBytes(getOnlineData());
    }

    /**
     * Sleep between checks of tradeState in the poll loops of waitForPin, runEmvTransaction and
     * requestCardInfo; it is static, so changing it affects every instance.
     */
    protected static int pollIntervalMs = 30;

    public void setTradeState(TradeState tradeState) {
        this.tradeState = tradeState;
    }

    /**
     * Decodes the first length bytes with the platform default charset and passes the text to
     * onGetCardNoResult; always returns 0.
     */
    private int handleCardNumber(byte[] data, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        String cardNo = new String(buffer);
        service.onGetCardNoResult(cardNo);
        return 0;
    }

    /**
     * Parses the final device frame with parseGoOnlineResponse and acts on its transResult: the
     * online code starts the host round trip through runGarviTra, the approved code sends batch
     * data and APPROVED, the declined code sends exception data and DECLINED, and any other value,
     * including an empty one, sends exception data and TERMINATED.
     */
    public void goOnline(byte[] data) {
        MposLog.info("jinru goOnline__");
        if (data == null || data.length != 0) {
            final Hashtable<String, String> hashtable;
            hashtable = parseGoOnlineResponse(data);
            MposLog.info("goOnline__ hashtable: " + hashtable.toString());
            final String transResult = hashtable.get("transResult");
            final String extData3 = hashtable.get("packType");
            final String iccdata = hashtable.get("iccData");

            // PROCESSING is shown before runGarviTra because that call blocks until the host
            // answers or the online timeout runs out.
            if (RESULT_ONLINE.equals(transResult)) {
                // 联机
                service.onRequestDisplay(MPOSService.Display.PROCESSING);

                boolean onlineRet = runGarviTra(iccdata, service.driver);
                if (!onlineRet) {
                    // 联机失败
                    service.resetDevice(service.driver);
                    service.onError(MPOSService.Error.UNKNOWN);
                    return;
                }
                return;
            } else if (RESULT_APPROVED.equals(transResult)) {
                service.onRequestBatchData(iccdata);
                service.onRequestTransactionResult(MPOSService.TransactionResult.APPROVED);
            } else if (RESULT_DECLINED.equals(transResult)) {
                service.onEmvICCExceptionData(iccdata);
                service.onRequestTransactionResult(MPOSService.TransactionResult.DECLINED);
            } else {
                service.onEmvICCExceptionData(iccdata);
                service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
            }
        } else {
            // Reached for a non-null frame of zero length: the device is reset,
            // EmvTrader.parseResponse is given an empty array and the caller gets DEVICE_ERROR.
            MPOSService service = this.service;
            service.resetDevice(service.driver);
            EmvTrader.parseResponse(transactionType, new byte[0]);
            this.service.onRequestTransactionResult(MPOSService.TransactionResult.DEVICE_ERROR);
        }
    }

    /**
     * Parses the frame that ends the EMV flow. It has a seven-byte header, then a count byte at
     * offset 7 and up to seven length-prefixed fields: result, pack type, ICC data, cash-back
     * block, KSN, issuer script result and ARQC. Null or empty input gives an empty table.
     */
    public Hashtable<String, String> parseGoOnlineResponse(byte[] data) {

        Hashtable<String, String> ht = new Hashtable<String, String>();
        if (data != null && data.length != 0) {
            // Bytes 0 to 6 are header and are not read here; the field count sits at offset 7 and
            // field 1's length at offsets 8 and 9.
            int nOfset = 7;
            int len;
            byte tag = data[nOfset];
            String transResult;
            if (tag > 0) {
                // Length bytes are handed over reversed, offset 9 before offset 8, the same
                // convention used for each later field.
                byte[] lenBytes = new byte[]{data[9], data[8]};
                len = EmvTrader.bytesToInt(lenBytes);
                byte[] bTlv = new byte[len];
                System.arraycopy(data, 10, bTlv, 0, len);
                transResult = EmvTrader.bytesToHex(bTlv);
                MposLog.debug("len" + len + transResult);
                nOfset = 10 + len;
            } else {
                len = 0;
                transResult = "";
            }
            String packType;
            // Field 2 is stored as packType in raw hex, with no TLV wrapping.
            if (BYTE_VALUE_1 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                nOfset += 2;
                byte[] bTlv = new byte[len];
                System.arraycopy(data, nOfset, bTlv, 0, len);
                packType = EmvTrader.bytesToHex(bTlv);
                nOfset += len;
                MposLog.debug("len" + len + packType);
            } else {
                packType = "";
            }
            String iccData;
            // Field 3 is the raw ICC data and leads the combined iccData string.
            if (BYTE_VALUE_2 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                nOfset += 2;
                byte[] bTlv = new byte[len];
                System.arraycopy(data, nOfset, bTlv, 0, len);
                iccData = EmvTrader.bytesToHex(bTlv);
                nOfset += len;
                MposLog.debug("len" + len + iccData);
            } else {
                iccData = "";
            }
            String temp;
            String cCashBack;
            // Field 4 is kept twice: as raw hex under "temp" and wrapped as a C2 TLV with the same
            // one-byte, 81 or 82 length forms as in parseOutcomeResponse; a zero length skips just
            // its two length bytes.
            if (BYTE_VALUE_3 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                if (len > 0 && len < 128) {
                    nOfset += 2;
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset, bTlv, 0, len);
                    cCashBack = EmvTrader.bytesToHex(bTlv);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C2" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    nOfset += len;
                } else if (len >= 128 && len < 256) {
                    nOfset += 2;
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset, bTlv, 0, len);
                    cCashBack = EmvTrader.bytesToHex(bTlv);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C281" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    nOfset += len;
                } else if (len < 256) {
                    nOfset += 2;
                    temp = "";
                    cCashBack = "";
                } else {
                    nOfset += 2;
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset, bTlv, 0, len);
                    cCashBack = EmvTrader.bytesToHex(bTlv);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    temp = "C282" + length.substring(length.length() - 4)
                            + EmvTrader.bytesToHex(bTlv);
                    nOfset += len;
                }
                MposLog.debug("len" + len + temp);
            } else {
                temp = "";
                cCashBack = "";
            }
            String ksnTlv;
            String tempKsn;
            // Field 5 is likewise kept raw under "tempKsn" and wrapped as a C0 TLV with a
            // two-hex-digit length.
            if (BYTE_VALUE_4 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                nOfset += 2;
                byte[] bTlv = new byte[len];
                System.arraycopy(data, nOfset, bTlv, 0, len);
                String length = "0000" + Integer.toHexString(len).toUpperCase();
                tempKsn = EmvTrader.bytesToHex(bTlv);
                ksnTlv = "C0" + length.substring(length.length() - 2)
                        + EmvTrader.bytesToHex(bTlv);
                nOfset += len;
                MposLog.debug("len" + len + ksnTlv);
            } else {
                ksnTlv = "";
                tempKsn = "";
            }
            String scriptResult;
            // Field 6 is wrapped as tag C7; a positive length is written as its last two hex
            // digits, so 10 bytes give "C70A" followed by the data.
            if (BYTE_VALUE_5 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                if (len > 0) {
                    nOfset += 2;
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset, bTlv, 0, len);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    scriptResult = "C7" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    nOfset += len;
                } else if (len <= 127) {
                    nOfset += 2;
                    scriptResult = "";
                } else {
                    nOfset += 2;
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset, bTlv, 0, len);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    scriptResult = "C78201"
                            + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                    nOfset += len;
                }
                MposLog.debug("len" + len + scriptResult);
            } else {
                scriptResult = "";
            }
            String arqcTlv;
            // Field 7 is the last one read, so nOfset is not advanced; a positive length is
            // wrapped as tag C1 and a zero length adds nothing.
            if (BYTE_VALUE_6 < tag) {
                len = EmvTrader.bytesToInt(new byte[]{data[nOfset + 1], data[nOfset]});
                if (len > 0) {
                    byte[] bTlv = new byte[len];
                    System.arraycopy(data, nOfset + 2, bTlv, 0, len);
                    String length = "0000" + Integer.toHexString(len).toUpperCase();
                    arqcTlv = "C1" + length.substring(length.length() - 2)
                            + EmvTrader.bytesToHex(bTlv);
                } else {
                    arqcTlv = "";
                }
                MposLog.debug("len" + len + arqcTlv);
            } else {
                arqcTlv = "";
            }

            // Order of the combined ICC data: raw ICC, C1, C7, C0, then C2.
            String ndrtlv = iccData + arqcTlv + scriptResult + ksnTlv + temp;
            MposLog.debug("len" + len);
            ht.put("transResult", transResult);
            ht.put("packType", packType);
            ht.put("iccData", ndrtlv);
            ht.put("temp", cCashBack);
            ht.put("tempKsn", tempKsn);
        }
        return ht;

    }

    /**
     * Classifies an outcome frame and reports it. Outcomes 01000000, 0A000000 and 00000000 give
     * APPROVED plus batch data and return true; 02000000, 03000000, 06000000 and 0B000000 give
     * DECLINED plus reversal data and return true. Anything else, including a null outcome from an
     * empty frame or a frame with fewer than five fields, gives TERMINATED plus exception data and
     * returns false.
     */
    public boolean handleOutcome(byte[] data) {
        Hashtable<String, String> ht = this.parseOutcomeResponse(data);
        String outCome = ht.get("outCome");
        String outComeCopy = ht.get("outCome");
        String iccData = ht.get("iccData");
        // The prefix check ignores case, because the ICC data is upper-cased before the DF31
        // comparison.
        if (iccData != null && !"".equals(iccData) && !iccData.toUpperCase().startsWith("DF31")) {
            this.issuerScriptResult = "";
        }

        if (!RESULT_APPROVED.equals(outCome) && !CODE_0A000000.equals(outCome) && !RESULT_ZERO.equals(outCome)) {
            if (!RESULT_DECLINED.equals(outCome) && !RESULT_REVERSAL.equals(outCome) && !CODE_06000000.equals(outCome) && !CODE_0B000000.equals(outCome)) {
                this.service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
                this.service.onEmvICCExceptionData(iccData);
                return false;
            }

            this.service.onRequestTransactionResult(MPOSService.TransactionResult.DECLINED);
            this.service.onReturnReversalData(iccData);
            return true;
        }

        this.service.onRequestTransactionResult(MPOSService.TransactionResult.APPROVED);
        this.service.onRequestBatchData(iccData);
        return true;
    }

    /**
     * Shows TRANSACTION_TERMINATED, reports the first length bytes as hex exception data, sends
     * TERMINATED and returns length unchanged.
     */
    private int terminateTransaction(int code, byte[] data, int length) {
        MPOSService mposService = this.getService();
        mposService.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
        byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        mposService.onEmvICCExceptionData(EmvTrader.bytesToHex(buffer));
        mposService.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
        return length;
    }

    /**
     * Maps device error codes to callbacks: -4108 gives SELECT_APP_FAIL, -4105 gives
     * CARD_BLOCKED_OR_NO_EMV_APPS, -4002 and 40 show TRANSACTION_TERMINATED and send TERMINATED or
     * CANCEL, 49 reports NOT_ICC to the poll-card callback, and 70 reports CAPK_FAIL. Other codes
     * send nothing, and the code is returned unchanged.
     */
    private int handleErrorCode(int code) {
        MPOSService mposService = this.getService();
        if (code != -4108) {
            if (code != -4105) {
                if (code != -4002) {
                    if (code != 40) {
                        if (code != 49) {
                            if (code == 70) {
                                mposService.onRequestTransactionResult(MPOSService.TransactionResult.CAPK_FAIL);
                            }
                        } else {
                            mposService.onDoPollCardResult(MPOSService.DoPollCardResult.NOT_ICC, null);
                        }
                    } else {
                        mposService.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
                        mposService.onRequestTransactionResult(MPOSService.TransactionResult.CANCEL);
                    }
                } else {
                    mposService.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
                    mposService.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
                }
            } else {
                mposService.onRequestTransactionResult(MPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
            }
        } else {
            mposService.onRequestTransactionResult(MPOSService.TransactionResult.SELECT_APP_FAIL);
        }

        if (code == 70) {
            mposService.onRequestTransactionResult(MPOSService.TransactionResult.CAPK_FAIL);
        }

        return code;
    }

    /**
     * Extracts the candidate AIDs from an app-selection frame with a seven-byte header and a count
     * byte at offset 7. Field 1 is only logged, field 2 gives the number of entries, and field 3
     * holds the entries, which come back as hex strings in device order.
     */
    private ArrayList<String> parseAidList(byte[] data) {
        int offset = 7;
        byte tag = data[7];
        byte[] tlvValue = new byte[]{BYTE_VALUE_0};

        if (tag > 0) {
            // Field 1's length is read reversed from offsets 9 and 8 and its value starts at 10,
            // so field 2 starts at tlvLen + 10.
            int tlvLen = EmvTrader.bytesToInt(new byte[]{data[9], data[8]});
            tlvValue = new byte[tlvLen];
            System.arraycopy(data, 10, tlvValue, 0, tlvLen);
            String tlvHex = EmvTrader.bytesToHex(tlvValue);
            offset = tlvLen + 10;
            MposLog.info("Multiple AID Selection:" + tlvHex + "\n");
        }

        int aidEntryCount;
        // Field 2's value is read as a little-endian integer and sets how many AID entries the
        // loop expects.
        if (BYTE_VALUE_1 < tag) {
            int len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
            int valueStart = offset + 2;
            tlvValue = new byte[len];
            System.arraycopy(data, valueStart, tlvValue, 0, len);
            aidEntryCount = EmvTrader.readIntLittleEndian(tlvValue, 0);
            offset = valueStart + len;
            MposLog.info("aidCount:" + aidEntryCount);
        } else {
            aidEntryCount = 0;
        }

        // Field 3 replaces tlvValue, so the loop below walks these bytes.
        if (BYTE_VALUE_2 < tag) {
            int len = EmvTrader.bytesToInt(new byte[]{data[offset + 1], data[offset]});
            tlvValue = new byte[len];
            System.arraycopy(data, offset + 2, tlvValue, 0, len);
            MposLog.info("aidCount:" + aidEntryCount);
        }

        // Each entry in the last field: skip length + skipped bytes, then AID length + AID bytes
        ArrayList<String> aidList = new ArrayList<String>();
        int aidTlvIndex = 0;
        // Example: entry bytes 01 7F 02 A0 01 skip one byte (7F), read AID length 2 and give the
        // hex of A0 01; the next entry then starts at index 5.
        for (int i = 0; i < aidEntryCount; i++) {
            int aidLengthIndex = aidTlvIndex + 1 + tlvValue[aidTlvIndex];
            int aidBytesIndex = aidLengthIndex + 1;
            byte aidBytesLength = tlvValue[aidLengthIndex];

            byte[] aidBytes = new byte[aidBytesLength];
            System.arraycopy(tlvValue, aidBytesIndex, aidBytes, 0, aidBytesLength);

            String aidHex = EmvTrader.bytesToHex(aidBytes);
            aidTlvIndex = aidBytesIndex + aidBytesLength;
            aidList.add(i, aidHex);
            MposLog.info(aidHex);
        }

        return aidList;
    }

    /**
     * Sends the trade type as hex-decoded bytes with command 22/16 and returns the raw reply
     * without checking it.
     */
    private ResponseFrame sendTradeType(DeviceLink driver, String tradeType) {
        MposLog.debug("tradeType : " + tradeType);
        byte[] payload = EmvTrader.hexToBytes(tradeType);
        driver.sendCommand(new CommandPacket(22, 16, 10, payload));
        return driver.receiveCommandResult(10);
    }

    /**
     * Sends a hex request with command 22/48 and returns the whole reply as hex, or an empty
     * string when the service rejects the response.
     */
    private String readCardData(DeviceLink driver, String request) {
        driver.sendCommand(new CommandPacket(22, 48, 10, EmvTrader.hexToBytes(request)));
        ResponseFrame response = driver.receiveCommandResult(10);
        if (!this.service.checkResponse(response)) {
            return "";
        }
        return EmvTrader.bytesToHex(response.copyBytes(0, response.length()));
    }

    /**
     * Builds prefix + "FF" + the amount left-padded with F to eight hex digits. Example: amount
     * "1000" gives "FFFF1000"; an amount longer than eight characters makes substring throw.
     */
    private ResponseFrame initEmvSession(DeviceLink driver, String amount, String prefix) {
        String arg = prefix + "FF" + "FFFFFFFF".substring(0, 8 - amount.length()) + amount;
        MposLog.debug("EMVInitSession=================arg : " + arg);
        byte[] payload = EmvTrader.hexToBytes(arg);
        driver.sendCommand(new CommandPacket(22, 0, 10, payload));
        return driver.receiveCommandResult(10);
    }

    /**
     * Sends a hex request with command 16/114 and returns the first reply byte as a status: -3 for
     * a rejected reply or status 255 or 238, -2 for 254, and the byte value otherwise.
     */
    public int readStatusCode(String request) {
        CommandPacket packet = new CommandPacket(16, 114, 30, EmvTrader.hexToBytes(request));
        this.service.driver.sendCommand(packet);
        ResponseFrame response = this.service.driver.receiveCommandResult(30);
        if (!this.service.checkResponse(response)) {
            return -3;
        }
        int status = EmvTrader.bytesToInt(response.copyBytes(0, 1));
        if (status != 255 && status != 238) {
            return status == 254 ? -2 : status;
        }
        return -3;
    }

    /**
     * Drives one card transaction from start to final frame. Each device reply is checked with
     * service.checkResponse, and any rejected reply or invalid session ends the method without a
     * final result here. The loops handle app selection (0x3451), a card-number reply (command
     * 67), PIN requests (0x3447) and field 65 replies in that order before goOnline receives the
     * last frame.
     */
    public void runEmvTransaction(String tradeAmount, String no, String param, String extraParam, DeviceLink driver, String cashbackAmount) {
        if (!this.service.isSessionValid()) {
            this.service.onError(MPOSService.Error.TIMEOUT);
            return;
        }
        // Cleared first so that isIssScriptRes cannot report a script result left over from an
        // earlier transaction.
        this.issuerScriptResult = "";
        ResponseFrame startResponse = this.startEmvTransaction(driver, this.service.getEmvOption(), no, param, tradeAmount, extraParam, cashbackAmount);
        if (!this.service.checkResponse(startResponse)) {
            return;
        }

        MposLog.debug("emv uc result==" + EmvTrader.bytesToHex(startResponse.getRawBytes()));
        MposLog.debug("uc.commandResult()" + startResponse.getFieldAt3());
        // 0x3451: the card has several applications to choose from
        while (startResponse.getFieldAt3() == 13393) {
            MposLog.info("select emv app");
            MposLog.info("3451:" + EmvTrader.bytesToHex(startResponse.copyBytes(0, startResponse.length())));
            ArrayList<String> aidList = parseAidList(startResponse.getRawBytes());
            // The state is set to WAITING before the callback, so an answer given synchronously
            // inside onRequestSelectEmvApp is not overwritten.
            this.setTradeState(TradeState.WAITING);
            this.service.onRequestSelectEmvApp(aidList);
            while (this.getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MposLog.debug("select emv app getEmvTradeState()= " + getTradeState());
            // Reset after the wait so the next wait starts from WAITING, whatever the user chose.
            this.setTradeState(TradeState.WAITING);
            if (!this.service.isSessionValid()) {
                return;
            }

            // The chosen index goes back to the device; a reply still carrying 0x3451 repeats the
            // selection loop.
            startResponse = this.sendAmount(driver, this.service.getSelectedAppIndex());
            if (!this.service.checkResponse(startResponse)) {
                return;
            }
        }

        MposLog.debug("doemvapp: log");
        // A reply with command 67 carries the card number as text; it is reported and the next
        // device reply is read before PIN handling.
        if (startResponse.getCommand() == 67) {
            String cardNo = new String(startResponse.copyBytes(0, startResponse.length()));
            this.service.onGetCardNoResult(cardNo);
            startResponse = this.service.readNextResponse(driver);
            MposLog.verbose("====cardNo====" + EmvTrader.bytesToHex(startResponse.copyBytes(0, startResponse.length())));
            if (!this.service.checkResponse(startResponse)) {
                return;
            }
        }

        boolean pinEntered = false;
        // 0x3447: the card asks for a PIN
        while (startResponse.getFieldAt3() == 13383) {
            MposLog.debug("set pin");
            this.setTradeState(TradeState.WAITING);
            this.service.onRequestSetPin();
            while (this.getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MposLog.debug("set emv pin getEmvTradeState()= " + this.getTradeState());
            // "01" is sent only when the user set a PIN; a cancel, or any other state, sends "00".
            String pinState = this.getTradeState() != TradeState.CANCEL && this.getTradeState() == TradeState.SET ? "01" : "00";
            this.setTradeState(TradeState.WAITING);
            if (!this.service.isSessionValid()) {
                return;
            }
            // The PIN is fetched before clearPin, so the service does not keep it once it has been
            // handed to sendPinResult.
            String pinBlock = this.service.getPin();
            this.service.clearPin();
            startResponse = this.sendPinResult(driver, pinState, pinBlock);
            MposLog.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            if (!this.service.checkResponse(startResponse)) {
                MposLog.debug(">>>>>>>>>set emv pin failed");
                return;
            }
            pinEntered = true;
        }
        // PIN_OK and PROCESSING are shown once, after every PIN round has finished, and only if at
        // least one round ran.
        if (pinEntered) {
            this.service.onRequestDisplay(MPOSService.Display.PIN_OK);
            this.service.onRequestDisplay(MPOSService.Display.PROCESSING);
        }
        // Further device replies with field 65 are read and discarded until another code arrives.
        while (startResponse.getFieldAt3() == 65) {
            MposLog.debug("input pining===");
            startResponse = this.service.readNextResponse(driver);
            if (!this.service.checkResponse(startResponse)) {
                return;
            }
        }
        MposLog.debug("kaishi goOnline__" + EmvTrader.bytesToHex(new byte[]{(byte) startResponse.getFieldAt3()}));
        // The whole raw frame is passed on, because parseGoOnlineResponse expects the seven-byte
        // header in front of the fields.
        this.goOnline(startResponse.getRawBytes());
    }

    /**
     * Parses with the POS-id flag off, so the "posID" entry carries whatever posId already holds.
     */
    public Hashtable<String, String> parseCardData(String responseHex) {
        return parseCardRecord(false, responseHex);
    }

    /**
     * Runs the host round trip: it passes the ICC data to the service, waits for setTradeState,
     * then sends onlineData back to the device with sendOnlineResponse and classifies the reply
     * with handleOutcome. A timeout, an invalid session or a rejected reply ends the wait early;
     * each path returns true.
     */
    private boolean runGarviTra(String iccData, DeviceLink driver) {
        setTradeState(EmvTransactionProcessor.TradeState.WAITING);
        // posId is cleared so a record parsed after this point does not report the previous
        // transaction's id.
        this.posId = "";
        service.onRequestGarviTra(iccData);
        int waitCount = 0;
        while (this.getTradeState() == EmvTransactionProcessor.TradeState.WAITING) {
            MposLog.debug("go_online getEmvTradeState() = " + this.getTradeState());

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int nextCount = waitCount + 1;
            // Each unit of getOnlineTimeout() allows ten 100 ms sleeps, about one second; a
            // timeout of 60 therefore gives up after about 600 checks and reports
            // ICC_ONLINE_TIMEOUT.
            if (waitCount >= this.service.getOnlineTimeout() * 10) {
                this.service.onError(MPOSService.Error.ICC_ONLINE_TIMEOUT);
                return true;
            }
            waitCount = nextCount;
        }

        MposLog.debug("exit getEmvTradeState() = " + this.getTradeState());
        // Reset so the next wait starts from WAITING; host data must already be stored through
        // setOnlineData before the other thread changes the state.
        this.setTradeState(EmvTransactionProcessor.TradeState.WAITING);
        if (!this.service.isSessionValid()) {
            return true;
        }

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String hostData = this.getOnlineData();
        // The host data is framed as "01", then EmvTrader.hexLength of the data, then the data
        // itself, and upper-cased before being decoded to bytes.
        String onlineResponse = "01" + EmvTrader.hexLength(hostData) + hostData;
        if (onlineResponse != null && !"".equals(onlineResponse)) {
            onlineResponse = onlineResponse.toUpperCase();
        }

        MposLog.debug("onlinedata: " + onlineResponse);
        MposLog.debug("plen" + EmvTrader.hexToBytes(onlineResponse).length);
        ResponseFrame rf = sendOnlineResponse(driver, onlineResponse);
        if (!this.service.checkResponse(rf)) {
            return true;
        }

        // The reply is classified with handleOutcome, which sends APPROVED, DECLINED or
        // TERMINATED.
        this.handleOutcome(rf.copyBytes(0, rf.length()));
        return true;
    }

    /**
     * Returns every reply byte after the first as hex; copyBytes takes a start and a count, so the
     * count is length minus one.
     */
    private String extractResponseText(ResponseFrame rf) {
        byte[] body = rf.copyBytes(1, rf.length() - 1);
        return EmvTrader.bytesToHex(body);
    }

    /**
     * Waits 100 ms, then sends command 116/69 with the fixed seven-byte payload 01 04 00 00 00 00
     * 00 and returns the raw reply; sendAmount and sendPinResult send the same layout with a
     * different fourth byte.
     */
    private ResponseFrame startEmvTransaction(DeviceLink driver, MPOSService.EmvOption option, String no, String param, String tradeAmount, String extraParam, String cashbackAmount) {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MposLog.verbose("EMVStart>> tradeAmount: " + tradeAmount);
        driver.sendCommand(new CommandPacket(116, 69, 60, EmvTrader.hexToBytes("01040000000000")));
        return driver.receiveCommandResult(60);
    }

    /**
     * Sends a one-byte option with command 22/48: 0 for START, 1 for START_WITH_FORCE_ONLINE, and
     * 0 for any other option because a new byte array starts at zero.
     */
    private ResponseFrame sendEmvOption(DeviceLink driver) {
        byte[] payload = new byte[1];
        if (this.service.getEmvOption() == MPOSService.EmvOption.START) {
            payload[0] = 0;
        } else if (this.service.getEmvOption() == MPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            payload[0] = 1;
        }

        CommandPacket packet = new CommandPacket(22, 48, 60, payload);
        driver.sendCommand(packet);
        return driver.receiveCommandResult(60);
    }

    /**
     * Logs the framed host data, waits 100 ms, then sends it with command 116/72 and returns the
     * reply.
     */
    private ResponseFrame sendOnlineResponse(DeviceLink driver, String data) {
        MposLog.info(data);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] payload = EmvTrader.hexToBytes(data);
        CommandPacket packet = new CommandPacket(116, 72, 30, payload);
        driver.sendCommand(packet);
        return driver.receiveCommandResult(30);
    }

    /**
     * Places the app index as the fourth byte of the seven-byte control payload and trims the
     * string to 14 hex digits. Example: if toHexPadded(2) gives "02", the request is
     * "01040002000000".
     */
    private ResponseFrame sendAmount(DeviceLink driver, int appIndex) {
        String request = ("010400" + EmvTrader.toHexPadded(appIndex) + "00000000").substring(0, 14);
        byte[] payload = EmvTrader.hexToBytes(request);
        CommandPacket packet = new CommandPacket(116, 69, 60, payload);
        driver.sendCommand(packet);
        return driver.receiveCommandResult(60);
    }

    /**
     * Sends the PIN result as the fourth byte of the seven-byte control payload: 1 when pinState
     * is "00", 2 for an empty PIN block and 0 for a PIN block with content. Only the final control
     * command's reply is read and returned.
     */
    public ResponseFrame sendPinResult(DeviceLink driver, String pinState, String pinBlock) {
        byte[] payload;
        if (pinState.equals("00")) {
            payload = new byte[]{(byte) 1, (byte) 4, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0};
        } else {
            if (pinBlock.length() == 0) {
                payload = new byte[]{(byte) 1, (byte) 4, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0};
            } else {
                payload = new byte[]{(byte) 1, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
            }

            // The shared CommandPacket sequence is stepped back by one before the PIN packet is
            // built; no reply is read for the PIN packet itself.
            CommandPacket.setSequence(CommandPacket.getSequence() - 1);
            driver.sendCommand(new CommandPacket(180, 71, 60, EmvTrader.hexToBytes(pinBlock)));
        }

        // A 500 ms pause separates the PIN packet from the control command in every case.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        driver.sendCommand(new CommandPacket(116, 69, 60, payload));
        return driver.receiveCommandResult(60);
    }

    /**
     * Requests card data in one of several modes and reports it by mode: "01" as a card number,
     * "02" as a service code and track block, any other mode as hex batch data. An app-selection
     * round may come first, handled with the same poll handshake as runEmvTransaction.
     */
    public void requestCardInfo(DeviceLink driver, String mode, String tlvData, String extraText) {
        this.service.onRequestWaitingUser();
        String field = tlvData + "FF";
        // The payload is mode, "05", the length of field as bytes from intToHexBytes, field, then
        // extraText in the platform default charset as hex. The length is field.length(), the
        // count of hex characters in tlvData plus the two characters of FF.
        byte[] payload = EmvTrader.hexToBytes(mode + "05" + EmvTrader.bytesToHex(EmvTrader.intToHexBytes(field.length())) + field + EmvTrader.bytesToHex(extraText.getBytes()));
        driver.sendCommand(new CommandPacket(22, 176, 30, payload));
        ResponseFrame prc = driver.receiveCommandResult(30);
        if (!this.service.checkResponse(prc)) {
            return;
        }

        // A reply with command 73, or a stopped service, ends the method without any card
        // callback.
        if (prc.getCommand() != 73 && !this.service.isStopped()) {
            // For an empty reply, PLEASE_WAIT is shown and command 34/0 is sent to fetch the data;
            // that second reply is checked like the first.
            if (prc.length() == 0) {
                this.service.onRequestDisplay(MPOSService.Display.PLEASE_WAIT);
                driver.sendCommand(new CommandPacket(34, 0, 0, 30));
                prc = driver.receiveCommandResult(30);
                if (!this.service.checkResponse(prc)) {
                    return;
                }
            }

            // A result of 2 means the device offers applications; after the user's choice the
            // reply to sendAmount is tested again, so several rounds are possible.
            while (prc.getResult() == 2) {
                MposLog.debug("select emv app");
                ArrayList<String> appList = new ArrayList<String>();
                MposLog.debug("alllen = " + prc.length());
                // The count is a signed byte, so more than 127 apps would read as a negative count
                // and the loop would not run.
                byte appCount = prc.getByte(0);
                MposLog.debug("appCount = " + (int) appCount);
                int offset = 1;

                // Each entry: 2 skipped bytes, name length, name
                for (int i = 0; i < appCount; i++) {
                    int nameLengthIndex = offset + 2;
                    offset += 3;
                    byte nameLength = prc.getByte(nameLengthIndex);
                    String appName = EmvTrader.bytesToHex(prc.copyBytes(offset, nameLength));
                    offset += nameLength;
                    appList.add(i, appName);
                }

                this.setTradeState(EmvTransactionProcessor.TradeState.WAITING);
                this.service.onRequestSelectEmvApp(appList);

                while (this.getTradeState() == EmvTransactionProcessor.TradeState.WAITING) {
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                MposLog.debug("select emv app getEmvTradeState()= " + this.getTradeState());
                this.setTradeState(EmvTransactionProcessor.TradeState.WAITING);
                if (!this.service.isSessionValid()) {
                    return;
                }

                prc = this.sendAmount(driver, this.service.getSelectedAppIndex());
                if (!this.service.checkResponse(prc)) {
                    return;
                }
            }

            // Mode dispatch uses the final reply, after any app-selection rounds.
            if (mode.equals("01")) {
                String cardNoStr = new String(prc.copyBytes(0, prc.length()));
                MposLog.debug("cardNoStr : " + cardNoStr);
                this.service.onGetCardNoResult(cardNoStr);
            } else if (mode.equals("02")) {
                MposLog.debug("ss: " + EmvTrader.bytesToHex(prc.copyBytes(0, prc.length())));
                byte serviceCodeLength = prc.getByte(0);
                String serviceCode = new String(prc.copyBytes(1, serviceCodeLength));
                // The track block keeps its own length byte. Example: reply 03 '1' '2' '1' 02 AA
                // BB gives serviceCode "121" and the hex of 02 AA BB.
                String trackBlock = EmvTrader.bytesToHex(prc.copyBytes(serviceCodeLength + 1, EmvTrader.bytesToInt(new byte[]{prc.getByte(serviceCodeLength + 1)}) + 1));
                Hashtable<String, String> cashBack = new Hashtable<String, String>();
                cashBack.put("serviceCode", serviceCode);
                cashBack.put("trackblock", trackBlock);
                this.service.onReturniccCashBack(cashBack);
            } else {
                String batchData = EmvTrader.bytesToHex(prc.copyBytes(0, prc.length()));
                this.service.onRequestBatchData(batchData);
            }
        }
    }

    /**
     * Unpacks a hex card record according to transactionType. Types 0, 16, 38 and 48 return the
     * input under "tlv"; 32, 17 and 23 go to EmvTrader's block parsers. Any other type is parsed
     * as a two-byte TLV length, TLV bytes, two further bytes, and then a chain of fields each led
     * by a one-byte length.
     */
    private Hashtable<String, String> parseCardRecord(boolean posIdFlag, String strData) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        MposLog.debug("Hashtable-anlysData:" + transactionType);
        int type = transactionType;
        // Dispatch depends only on the transactionType field, so callers must set the type before
        // parsing.
        if (type == 0 || type == 16 || type == 38 || type == 48) {
            hashtable.put("tlv", strData);
            return hashtable;
        }
        if (type == 32) {
            return EmvTrader.parseCardBlockB(strData);
        }
        if (type == 17) {
            return EmvTrader.parseCardBlockA(strData);
        }
        if (type == 23) {
            return EmvTrader.parseCardBlockD(strData);
        }

        byte[] srcData = EmvTrader.hexToBytes(strData);
        int srcLen = srcData.length;
        // Unlike the frame parsers above, the two length bytes are passed in stream order, first
        // byte first.
        int tlvLen = EmvTrader.bytesToInt(new byte[]{srcData[0], srcData[1]});

        byte[] tlv = new byte[tlvLen];
        System.arraycopy(srcData, 2, tlv, 0, tlvLen);
        String tlvString = EmvTrader.bytesToHex(tlv);
        // A record holding nothing beyond the TLV block returns only "iccdata".
        if (tlvLen + 2 >= srcLen) {
            hashtable.put("iccdata", tlvString);
            return hashtable;
        }

        // Two bytes follow the TLV block before the length-prefixed fields
        int index = tlvLen + 4;

        // Each length is a signed Java byte, so a field must be under 128 bytes; a larger length
        // turns negative and the array allocation throws.
        byte firstTrackLength = srcData[index++];
        byte[] firstTrack = new byte[firstTrackLength];
        System.arraycopy(srcData, index, firstTrack, 0, firstTrackLength);
        String encTrack1 = EmvTrader.bytesToHex(firstTrack);
        index += firstTrackLength;

        byte secondTrackLength = srcData[index++];
        byte[] secondTrack = new byte[secondTrackLength];
        System.arraycopy(srcData, index, secondTrack, 0, secondTrackLength);
        String encTrack2 = EmvTrader.bytesToHex(secondTrack);
        index += secondTrackLength;

        byte thirdTrackLength = srcData[index++];
        byte[] thirdTrack = new byte[thirdTrackLength];
        System.arraycopy(srcData, index, thirdTrack, 0, thirdTrackLength);
        String encTrack3 = EmvTrader.bytesToHex(thirdTrack);
        index += thirdTrackLength;

        byte formatIdLength = srcData[index++];
        byte[] formatIdBytes = new byte[formatIdLength];
        System.arraycopy(srcData, index, formatIdBytes, 0, formatIdLength);
        String formatId = new String(formatIdBytes);
        index += formatIdLength;

        byte maskedPanLength = srcData[index++];
        byte[] maskedPan = new byte[maskedPanLength];
        System.arraycopy(srcData, index, maskedPan, 0, maskedPanLength);
        String maskedPanStr = new String(maskedPan);
        index += maskedPanLength;

        // Field not used
        byte skippedLength = srcData[index++];
        byte[] skipped = new byte[skippedLength];
        System.arraycopy(srcData, index, skipped, 0, skippedLength);
        index += skippedLength;

        byte serviceCodeLength = srcData[index++];
        byte[] serviceCodeBytes = new byte[serviceCodeLength];
        System.arraycopy(srcData, index, serviceCodeBytes, 0, serviceCodeLength);
        String serviceCode = new String(serviceCodeBytes);
        index += serviceCodeLength;

        byte cardholderNameLength = srcData[index++];
        byte[] cardholderNameBytes = new byte[cardholderNameLength];
        System.arraycopy(srcData, index, cardholderNameBytes, 0, cardholderNameLength);
        String cardholderName = new String(cardholderNameBytes);
        index += cardholderNameLength;

        byte pinCipherLength = srcData[index++];
        byte[] pinCipher = new byte[pinCipherLength];
        System.arraycopy(srcData, index, pinCipher, 0, pinCipherLength);
        String pinCipherHex = EmvTrader.bytesToHex(pinCipher);
        index += pinCipherLength;

        byte trackKsnLength = srcData[index++];
        byte[] trackKsn = new byte[trackKsnLength];
        System.arraycopy(srcData, index, trackKsn, 0, trackKsnLength);
        String trackKsnHex = EmvTrader.bytesToHex(trackKsn);
        index += trackKsnLength;

        byte pinKsnLength = srcData[index++];
        byte[] pinKsn = new byte[pinKsnLength];
        System.arraycopy(srcData, index, pinKsn, 0, pinKsnLength);
        String pinKsnHex = EmvTrader.bytesToHex(pinKsn);
        index += pinKsnLength;

        String trackRandomNumber;
        // From here on each field is optional and is read only while bytes remain; a missing field
        // becomes an empty string, and later fields cannot appear without the earlier ones.
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] field = new byte[fieldLength];
            System.arraycopy(srcData, index, field, 0, fieldLength);
            trackRandomNumber = EmvTrader.bytesToHex(field);
            index += fieldLength;
        } else {
            trackRandomNumber = "";
        }

        String pinRandomNumber;
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] field = new byte[fieldLength];
            System.arraycopy(srcData, index, field, 0, fieldLength);
            pinRandomNumber = EmvTrader.bytesToHex(field);
            index += fieldLength;
        } else {
            pinRandomNumber = "";
        }

        String psamNo;
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] field = new byte[fieldLength];
            System.arraycopy(srcData, index, field, 0, fieldLength);
            psamNo = new String(field);
            index += fieldLength;
        } else {
            psamNo = "";
        }

        String Track1Length;
        String Track2Length;
        String Track3Length;
        // The three track lengths are stored as raw bytes with no length prefix and are turned
        // into decimal strings.
        if (index < srcLen) {
            byte Track1LengthTemp = srcData[index];
            byte Track2LengthTemp = srcData[index + 1];
            byte Track3LengthTemp = srcData[index + 2];
            index += 3;
            Track1Length = "" + (int) Track1LengthTemp;
            Track2Length = "" + (int) Track2LengthTemp;
            Track3Length = "" + (int) Track3LengthTemp;
        } else {
            Track1Length = "";
            Track2Length = "";
            Track3Length = "";
        }

        String PANValue;
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] PANValue_Temp = new byte[fieldLength];
            System.arraycopy(srcData, index, PANValue_Temp, 0, fieldLength);
            PANValue = EmvTrader.bytesToHex(PANValue_Temp);
            index += fieldLength;
        } else {
            PANValue = "";
        }

        String panSeqNo;
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] PanSeqNo = new byte[fieldLength];
            System.arraycopy(srcData, index, PanSeqNo, 0, fieldLength);
            panSeqNo = EmvTrader.bytesToHex(PanSeqNo);
            index += fieldLength;
        } else {
            panSeqNo = "";
        }

        String EMV_AppExpiryDate;
        if (index < srcLen) {
            byte fieldLength = srcData[index++];
            byte[] EMV_AppExpiryDate_Temp = new byte[fieldLength];
            System.arraycopy(srcData, index, EMV_AppExpiryDate_Temp, 0, fieldLength);
            EMV_AppExpiryDate = EmvTrader.bytesToHex(EMV_AppExpiryDate_Temp);
            index += fieldLength;
        } else {
            EMV_AppExpiryDate = "";
        }

        // Only with the flag set does the remainder of the record go to EmvTrader.parseResponse
        // for its "posID" value; otherwise posId keeps its previous value.
        if (posIdFlag) {
            if (index < srcLen) {
                byte[] content = new byte[srcLen - index];
                System.arraycopy(srcData, index, content, 0, content.length);
                posId = (String) EmvTrader.parseResponse(transactionType, content).get("posID");
            } else {
                posId = "";
            }
        }
        hashtable.put("posID", posId);

        // A value of twelve or more hex digits keeps characters 6 to 11; for example
        // "AABBCC112233" gives "112233". Shorter values pass through unchanged.
        String expiryDate = EMV_AppExpiryDate != null && !"".equals(EMV_AppExpiryDate) && EMV_AppExpiryDate.length() >= 12
                ? EMV_AppExpiryDate.substring(6, 12) : EMV_AppExpiryDate;

        // encTracks joins only tracks 2 and 3; track 1 is reported separately under "encTrack1".
        String encTracks = encTrack2 + encTrack3;
        hashtable.put("formatID", formatId);
        hashtable.put("maskedPAN", maskedPanStr);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", Track1Length.trim());
        hashtable.put("track2Length", Track2Length.trim());
        hashtable.put("track3Length", Track3Length.trim());
        hashtable.put("encTracks", encTracks.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinCipherHex);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", PANValue);
        hashtable.put("iccdata", tlvString);
        hashtable.put("cardSquNo", panSeqNo);
        hashtable.put("iccCardAppexpiryDate", EMV_AppExpiryDate);
        hashtable.put("trackksn", trackKsnHex);
        hashtable.put("pinKsn", pinKsnHex);
        return hashtable;
    }
}
