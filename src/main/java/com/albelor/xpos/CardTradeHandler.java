/*
 * Runs card transactions against a device reached through a DeviceLink. It builds hex-encoded
 * command packets, sends them, parses the frames that come back into string tables, and passes
 * those tables to MPOSService callbacks. Entry points such as startTrade, pollCardTrade and
 * sendEncryptedCommand send a request and route the reply through handleResponse or
 * handleCardTradeResponse, which choose a parser from frame fields and card-type bytes. The
 * parsers walk each frame with a running index over length-prefixed fields, and readSwipeCard has
 * the device encrypt each raw track through encryptData. Shared state: encryptMode is written from
 * reply mode bytes and read by later requests and posID parsing; inProgress lets pollCardTrade's
 * loop be stopped from outside; c0TagSeen and c2TagSeen persist between parseSwipeResult calls.
 */
package com.albelor.xpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * One handler holds per-session state (encryptMode, inProgress, the two tag flags), so calls on
 * one instance share it and are not isolated from each other.
 */
public class CardTradeHandler {
    /**
     * Receives every parsed result, error and display request, validates frames through
     * checkResponse, and owns the PIN state that handleResponse waits on during PIN entry.
     */
    private MPOSService service;

    private final byte[] zeroBlock = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts at 1 and is overwritten with the mode byte of each parsed trade reply in
     * handleCardTradeResponse or through setEncryptMode. buildTradeRequest writes it into keyTag,
     * and the posID parsers pass it to EmvTrader.parseResponse, so one reply's mode affects the
     * next request.
     */
    private int encryptMode = 1;
    /**
     * Set true when pollCardTrade starts; the polling loop ends with false as soon as this turns
     * false, for example through setInProgress(false).
     */
    private boolean inProgress = false;

    /**
     * Become 1 when parseSwipeResult meets a C0 or C2 tag. The shown code never clears them, so
     * once both have been seen on this handler, every later swipe result carries nfcLog.
     */
    private int c0TagSeen = 0;
    private int c2TagSeen = 0;

    public CardTradeHandler(MPOSService service) {
        this.service = service;
    }

    /**
     * Parses a card frame of length-prefixed fields, starting with the encrypted tracks.
     */
    private void parseCheckCardResult(MPOSService.DoPollCardResult doPollCardResult, ResponseFrame response) {
        // The frame is walked left to right, and each field's position depends on all earlier
        // lengths, so one bad length byte shifts every field after it.
        MposLog.trace("doCheckCardResult=====" + doPollCardResult);
        Hashtable<String, String> res = new Hashtable<>();
        int countLen = response.length();

        int track1Len;
        // A byte at or above 0x80 is negative in Java, so it is masked to get 0 to 255; for
        // example 0x90 reads as -112 and becomes 144. Later length bytes are used as signed bytes
        // without this mask.
        if (response.getByte(2) < 0) {
            track1Len = response.getByte(2) & 0xFF;
        } else {
            track1Len = response.getByte(2);
        }
        String rawTrack1 = EmvTrader.bytesToHex(response.copyBytes(3, track1Len));
        // Track 1 data fills bytes 3 to 2+track1Len. With track1Len 2 it is bytes 3 and 4, and the
        // next length byte sits at 5.
        int index = 3 + track1Len;

        // From here on each field is one length byte followed by that many bytes, and index moves
        // 1+length past it. The tracks, PIN block and KSNs are kept as hex, while text fields are
        // decoded with the platform default charset.
        byte track2Len = response.getByte(index);
        String rawTrack2 = EmvTrader.bytesToHex(response.copyBytes(index + 1, track2Len));
        index = index + 1 + track2Len;

        byte track3Len = response.getByte(index);
        String rawTrack3 = EmvTrader.bytesToHex(response.copyBytes(index + 1, track3Len));
        index = index + 1 + track3Len;

        byte formatIDLen = response.getByte(index);
        String formatID = new String(response.copyBytes(index + 1, formatIDLen));
        index = index + 1 + formatIDLen;
        byte maskedPANLen = response.getByte(index);
        String maskedPAN = new String(response.copyBytes(index + 1, maskedPANLen));
        index = index + 1 + maskedPANLen;
        byte expiryDateLen = response.getByte(index);
        String expiryDate = new String(response.copyBytes(index + 1, expiryDateLen));
        index = index + 1 + expiryDateLen;
        byte serviceCodeLen = response.getByte(index);
        String serviceCode = new String(response.copyBytes(index + 1, serviceCodeLen));
        index = index + 1 + serviceCodeLen;
        byte cardholderNameLen = response.getByte(index);
        String cardholderName = new String(response.copyBytes(index + 1, cardholderNameLen));
        index = index + 1 + cardholderNameLen;
        byte pinBlockLen = response.getByte(index);
        String pinBlock = EmvTrader.bytesToHex(response.copyBytes(index + 1, pinBlockLen));
        index = index + 1 + pinBlockLen;
        byte trackLen = response.getByte(index);
        String trackKsn = EmvTrader.bytesToHex(response.copyBytes(index + 1, trackLen));
        index = index + 1 + trackLen;
        byte pinKsnLen = response.getByte(index);
        String pinKsn = EmvTrader.bytesToHex(response.copyBytes(index + 1, pinKsnLen));
        index = index + 1 + pinKsnLen;

        String hashPan = "";
        String iccRandom = "";
        // The fields from here on are optional. Each is read only while index is still inside the
        // frame, so a shorter frame leaves the remaining fields as empty strings instead of
        // failing.
        if (index < countLen) {
            byte serverR = response.getByte(index);
            iccRandom = EmvTrader.bytesToHex(response.copyBytes(index + 1, serverR));
            index = index + 1 + serverR;
        }
        String pinRandom = "";
        if (index < countLen) {
            byte pinR = response.getByte(index);
            pinRandom = EmvTrader.bytesToHex(response.copyBytes(index + 1, pinR));
            index = index + 1 + pinR;
        }
        String psamId = "";
        if (index < countLen) {
            byte psamIdLen = response.getByte(index);
            psamId = new String(response.copyBytes(index + 1, psamIdLen));
            index = index + 1 + psamIdLen;
        }
        String track1Length;
        String track2Length;
        String track3Length;
        // Three single bytes in a row give the clear track lengths, for example 0x25 becoming
        // "37". When absent, all three lengths are empty strings.
        if (index < countLen) {
            int len1 = EmvTrader.bytesToInt(new byte[]{response.getByte(index)});
            int len2 = EmvTrader.bytesToInt(new byte[]{response.getByte(index + 1)});
            int len3 = EmvTrader.bytesToInt(new byte[]{response.getByte(index + 2)});
            index = index + 3;
            track1Length = "" + len1;
            track2Length = "" + len2;
            track3Length = "" + len3;
        } else {
            track1Length = "";
            track3Length = "";
            track2Length = "";
        }
        String separationData = "";
        if (index < countLen) {
            byte separationDataLen = response.getByte(index);
            separationData = EmvTrader.bytesToHex(response.copyBytes(index + 1, separationDataLen));
            index = index + 1 + separationDataLen;
        }
        String newPin = "";
        // The new-PIN field is present only when the next byte is the tag C9. Its length byte
        // follows the tag, and the value starts one byte after that.
        if (index < countLen && EmvTrader.bytesToHex(response.copyBytes(index, 1)).equals("C9")) {
            int lenIndex = index + 1;
            byte newPinLen = response.getByte(lenIndex);
            if (newPinLen > 0) {
                newPin = EmvTrader.bytesToHex(response.copyBytes(lenIndex + 1, newPinLen));
                index = lenIndex + 1 + newPinLen;
            } else {
                // A zero length still has to skip the tag byte and the length byte, which is why
                // index moves by 2.
                index += 2;
            }
        }
        // hashPan is the last length-prefixed field. Any bytes after it are handed whole to
        // EmvTrader.parseResponse with the current encryptMode, and only its posID entry is kept.
        if (index < countLen) {
            byte hashPanLen = response.getByte(index);
            hashPan = EmvTrader.bytesToHex(response.copyBytes(index + 1, hashPanLen));
            index = index + 1 + hashPanLen;
            MposLog.trace("hashPan==" + hashPan);
            if (index < countLen) {
                res.put("posID", EmvTrader.parseResponse(encryptMode, response.copyBytes(index, countLen - index)).get("posID"));
            }
        }

        // encTracks joins the track 2 and track 3 hex with no separator; track 1 is reported only
        // on its own under encTrack1.
        String encTracks = rawTrack2 + rawTrack3;
        res.put("formatID", formatID);
        res.put("maskedPAN", maskedPAN);
        res.put("expiryDate", expiryDate);
        res.put("cardholderName", cardholderName);
        res.put("newPin", newPin);
        res.put("serviceCode", serviceCode);
        res.put("track1Length", track1Length);
        res.put("track2Length", track2Length);
        res.put("track3Length", track3Length);
        res.put("encTracks", encTracks.trim());
        res.put("encTrack1", rawTrack1);
        res.put("encTrack2", rawTrack2);
        res.put("encTrack3", rawTrack3);
        res.put("partialTrack", "");
        res.put("pinBlock", pinBlock);
        res.put("pinKsn", pinKsn);
        res.put("trackksn", trackKsn);
        res.put("trackRandomNumber", iccRandom);
        res.put("pinRandomNumber", pinRandom);
        res.put("psamNo", psamId);
        res.put("encPAN", separationData);
        res.put("hashPan", hashPan);
        // Without a service the parsed table is dropped.
        if (service != null) {
            service.onDoPollCardResult(doPollCardResult, res);
        }
    }

    /**
     * Sends the trade request and handles the reader's answer.
     */
    public boolean startTrade(DeviceLink commander, String transData, int tout, String cashbackAmount,
                              String kavrPin, MPOSService.TransCtlFlag transCtlFlag, String ctls,
                              int forceOnline, MPOSService.CardTradeMode encMode, String time,
                              String termNo, String merchNo) {
        // The request blocks for up to the receive time used in buildTradeRequest, and the reply
        // then goes through handleResponse's dispatch.
        ResponseFrame response = buildTradeRequest(commander, transData, tout, cashbackAmount,
                kavrPin, transCtlFlag, ctls, forceOnline, encMode, time, termNo, merchNo);
        return handleResponse(commander, response);
    }

    /**
     * Begin polling for card presence (ICC, MSR, NFC).
     */
    public boolean pollCardTrade(DeviceLink commander, String transData, int tout, String cashbackAmount,
                                 String kavrPin, MPOSService.TransCtlFlag transCtlFlag, String ctls,
                                 int forceOnline, MPOSService.CardTradeMode encMode, String time,
                                 String termNo, String merchNo) {
        // Marks polling as active. Clearing the flag is the only way to end the loop early other
        // than the round count running out or a card being detected.
        inProgress = true;

        String batchParam;
        // Each trade mode picks a parameter string for the check command. Its fourth byte (01, 04,
        // 02, 05 or 07) matches the second byte of tradeModeTag for the same mode in
        // buildTradeRequest, and any other mode gets the same string as SWIPE_INSERT_CARD.
        if (encMode == MPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            batchParam = "0102000101";
        } else if (encMode == MPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            batchParam = "0102000401";
        } else if (encMode == MPOSService.CardTradeMode.ONLY_TAP_CARD) {
            batchParam = "0102000201";
        } else if (encMode == MPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            batchParam = "0102000501";
        } else if (encMode == MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            batchParam = "0102000701";
        } else {
            batchParam = "0102000501";
        }

        // The first poll command always carries the fixed data 0102000700 whatever the mode, and
        // its reply is read and ignored. Only the check commands in the loop use batchParam.
        CommandPacket pollCmd = new CommandPacket(0x34, 0x05, tout, EmvTrader.hexToBytes("0102000700"));
        commander.sendCommand(pollCmd);
        commander.receiveCommandResult(tout);

        // Each pass sleeps 200 ms, then sends one check command and waits for its reply.
        while (true) {
            sleepMs(200);
            // tout is reused as a round counter, not as seconds: with tout 30 the loop makes at
            // most 29 check rounds, each lasting 200 ms plus the receive time, before reporting
            // TIMEOUT.
            tout--;
            if (tout <= 0) {
                service.onError(MPOSService.Error.TIMEOUT);
                return false;
            }

            // Checked after the timeout test, so a cleared flag ends the loop with false and sends
            // no further commands.
            if (!isInProgress()) {
                return false;
            }
            CommandPacket checkCmd = new CommandPacket(0x34, 0x02, tout, EmvTrader.hexToBytes(batchParam));
            commander.sendCommand(checkCmd);

            ResponseFrame checkResult = commander.receiveCommandResult(tout);
            // A missing reply or a non-zero status field just starts another round. Failed checks
            // are retried until the rounds run out.
            if (checkResult == null || checkResult.getFieldAt3() != 0) {
                continue;
            }

            byte[] buf = checkResult.getRawBytes();

            // The reply holds two-byte-length blocks starting at byte 8, with byte 9 passed to
            // bytesToInt first. The first block's data starts at byte 10.
            int indexD = EmvTrader.bytesToInt(new byte[]{buf[9], buf[8]});

            MposLog.debug("len" + indexD);
            // The second block's length sits right after the first block's data. With indexD 4
            // that length is at bytes 14 and 15 and the data starts at byte 16.
            int index2D1 = EmvTrader.bytesToInt(new byte[]{buf[indexD + 11], buf[indexD + 10]});
            byte[] track1D1 = new byte[index2D1];
            System.arraycopy(buf, indexD + 12, track1D1, 0, index2D1);
            // The second block, read as an integer, says which card type is present. Zero means no
            // card yet and the loop goes on.
            int existCardType = EmvTrader.bytesToInt(track1D1);
            if (existCardType > 0) {
                service.onRequestDisplay(MPOSService.Display.READING_CARD);
                MposLog.debug("existCardType:" + existCardType);
                // Type 4 goes to readSwipeCard. Any other positive value starts a full trade with
                // a fixed timeout of 2, and its reply is then handled by handleResponse.
                if (existCardType == 4) {
                    readSwipeCard(commander);
                    return true;
                } else {
                    ResponseFrame tradeResult = buildTradeRequest(commander, transData, 2, cashbackAmount,
                            kavrPin, transCtlFlag, ctls, forceOnline, encMode, time, termNo, merchNo);
                    return handleResponse(commander, tradeResult);
                }
            }
        }
    }

    /**
     * Has the reader encrypt the given hex data, padded with F to a multiple of 16 characters.
     */
    public Hashtable<String, String> encryptData(DeviceLink commander, String sourceData) {
        // The input is hex text. It is padded with F up to the next multiple of 16 characters: a
        // 20-character input has mod 4, takes padding.substring(4), which is 12 F's, and ends up
        // 32 characters long. Lengths already at a multiple of 16 stay as they are.
        int mod = sourceData.length() % 16;
        String padding = "FFFFFFFFFFFFFFFF";

        if (mod > 0) {
            MposLog.trace("++++++++=data1 length:" + sourceData.length());
            MposLog.trace("++++++++=padding.substring(tempLen):" + padding.substring(mod));
            sourceData = sourceData + padding.substring(mod);
        }

        // The padded hex gets the length prefix built by EmvTrader.hexLength, and that prefixed
        // value sits between a fixed header and a 0000 trailer.
        String lenData = EmvTrader.hexLength(sourceData) + sourceData;

        MposLog.trace("++++++++=data2 length:" + sourceData.length());
        byte[] outData = EmvTrader.hexToBytes("03040001010101" + lenData + "0000");

        CommandPacket block = new CommandPacket(0x34, 0x11, 30, outData);
        commander.sendCommand(block);
        // The send uses timeout 30 but the reply is awaited for only 5.
        ResponseFrame frame = commander.receiveCommandResult(5);

        // Returns null when the service rejects the frame. When the status field is non-zero it
        // returns an empty table, so callers get null from get("encryptedData").
        if (!service.checkResponse(frame)) {
            return null;
        }
        Hashtable<String, String> res = new Hashtable();

        if (frame.getFieldAt3() == 0) {
            byte[] buf = frame.getRawBytes();
            MposLog.trace("len=" + buf.length + "uc=" + EmvTrader.bytesToHex(buf));

            byte cardCount = buf[7];
            // The reply uses the same chained two-byte-length blocks as the poll reply. The first
            // block is stepped over, the second holds the encrypted data and the third the KSN,
            // each returned as hex.
            int indexD = EmvTrader.bytesToInt(new byte[]{buf[9], buf[8]});

            byte[] track1D1 = new byte[indexD];
            System.arraycopy(buf, 10, track1D1, 0, indexD);
            EmvTrader.bytesToHex(track1D1);
            MposLog.debug("len" + indexD);

            // With indexD 4, the second block's length is at bytes 14 and 15, its data starts at
            // 16, and index3D1 is then 16 plus that length, where the third block's length begins.
            int index2D1 = EmvTrader.bytesToInt(new byte[]{buf[indexD + 11], buf[10 + indexD]});
            byte[] track2D1 = new byte[index2D1];
            System.arraycopy(buf, 12 + indexD, track2D1, 0, index2D1);
            String dataStr = EmvTrader.bytesToHex(track2D1);
            int index3D1 = index2D1 + 12 + indexD;
            MposLog.debug("len" + index2D1);

            int index2D2 = EmvTrader.bytesToInt(new byte[]{buf[index3D1 + 1], buf[index3D1]});
            byte[] track3D2 = new byte[index2D2];
            System.arraycopy(buf, index3D1 + 2, track3D2, 0, index2D2);
            String infoStr = EmvTrader.bytesToHex(track3D2);

            res.put("encryptedData", dataStr);
            res.put("ksn", infoStr);
        }
        return res;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Sends a MAC-protected command and handles its response.
     */
    public boolean sendEncryptedCommand(int f, String encryptedPin, String minAmount, String tac, int c, DeviceLink commander) {
        // Maps its arguments onto buildCommand: encryptedPin becomes the first string block,
        // minAmount the optional second, tac the third, and c the receive timeout.
        ResponseFrame response = buildCommand(f, encryptedPin, minAmount, tac, c, commander);
        return handleResponse(commander, response);
    }

    /**
     * Returns false when there is no service, when checkResponse rejects the frame, or when a
     * status-message frame was handled. Every other path returns true, even after reporting a
     * device error.
     */
    public boolean handleResponse(DeviceLink commander, ResponseFrame response) {
        if (service == null || !service.checkResponse(response)) {
            return false; //fail
        }
        MposLog.debug("command result: " + response.getFieldAt9());

        // Type 0x04 frames carry magnetic-card data and go to parseIccResult as MCR. An empty one
        // means the trade produced no data.
        if (response.getFieldAt9() == 0x04) {
            MPOSService.DoPollCardResult doPollCardResult = MPOSService.DoPollCardResult.NONE;
            // An empty frame whose command is 0x98FFFFFF counts as finished with nothing to
            // report. Any other empty frame is reported as DEVICE_ERROR.
            if (response.length() == 0) {
                if (response.getCommand() == 0x98FFFFFF) {
                    return true;
                }

                //没有返回值 这个交易就是失败了
                EmvTrader.parseResponse(0, new byte[0]);
                if (service != null) {
                    service.onRequestTransactionResult(MPOSService.TransactionResult.DEVICE_ERROR);
                }
                return true;
            }
            parseIccResult(MPOSService.DoPollCardResult.MCR, response.getRawBytes());

        } else if (response.getFieldAt3() == 0x3449) {
            // The prompt length is the short at offset 7 and its bytes start at offset 9. They are
            // turned to text and upper-cased so the matching below ignores case.
            int indexD = response.getShort(7);
            String pollTip = EmvTrader.hexToString(EmvTrader.bytesToHex(response.copyBytes(9, indexD))).toUpperCase();
            MposLog.info("poll card result:" + pollTip + "index " + (9 + indexD) + "len" + indexD);
            if (service != null) {
                // The checks run in a fixed order and the first match wins. "READING CARD" holds
                // both READING and CARD, so it reports ICC rather than TRY_ANOTHER_CARD, and a
                // text holding INTERFACE is taken before AGAIN or CARD are tested.
                if (pollTip.contains("READING")) {
                    service.onDoPollCardResult(MPOSService.DoPollCardResult.ICC, null);
                } else if (pollTip.contains("INTERFACE")) {
                    // The three retry prompts first send the same 0x74/0x45 command with data 00,
                    // then tell the service which prompt came.
                    sendCommand(commander, 0x74, 0x45, "00");
                    service.onDoPollCardResult(MPOSService.DoPollCardResult.TRY_ANOTHER_INTERFACE, null);
                } else if (pollTip.contains("AGAIN")) {
                    sendCommand(commander, 0x74, 0x45, "00");
                    service.onDoPollCardResult(MPOSService.DoPollCardResult.PLEASE_TRY_AGAIN, null);
                } else if (pollTip.contains("CARD")) {
                    sendCommand(commander, 0x74, 0x45, "00");
                    service.onDoPollCardResult(MPOSService.DoPollCardResult.TRY_ANOTHER_CARD, null);
                }
            }
            return false;
        } else {
            // isHandle records whether at least one PIN round happened, so the PIN display
            // messages are sent only in that case.
            boolean isHandle = false;
            // Each 0x3447 reply asks for a PIN. The reply to the PIN result replaces response, so
            // if the device asks again the loop runs another round.
            while (response.getFieldAt3() == 0x3447) {
                MposLog.debug("set pin");

                service.emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.WAITING);

                service.onRequestSetPin();

                // Polls every 30 ms with no time limit until another thread moves the trade state
                // away from WAITING; an interrupt is printed and polling goes on.
                while (service.emvStateHolder.getTradeState() == EmvTransactionProcessor.TradeState.WAITING) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MposLog.debug("set emv pin getEmvTradeState()= " + service.emvStateHolder.getTradeState());
                // ifSkipPin is 01 only when the state ended as SET; CANCEL and every other state
                // give 00.
                String ifSkipPin = service.emvStateHolder.getTradeState() == EmvTransactionProcessor.TradeState.CANCEL
                        || service.emvStateHolder.getTradeState() != EmvTransactionProcessor.TradeState.SET ? "00" : "01";

                // Reset before the PIN is fetched, so the next round or a later trade starts from
                // WAITING.
                service.emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.WAITING);

                // This loop runs at most once: an invalid session makes the method return false
                // with no PIN sent.
                while (!service.isSessionValid())
                {
                    return false;
                }
                String pin = service.getPin();

                service.clearPin();
                // The PIN is read and then cleared on the service before sending, and the device's
                // answer becomes the response checked by the loop condition.
                response = service.emvStateHolder.sendPinResult(commander, ifSkipPin, pin);
                MposLog.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
                if (!service.checkResponse(response)) {
                    MposLog.debug(">>>>>>>>>set emv pin failed");

                    return false;
                }
                isHandle = true;
            }

            if (isHandle) {
                service.onRequestDisplay(MPOSService.Display.PIN_OK);
                service.onRequestDisplay(MPOSService.Display.PROCESSING);
            }

            MposLog.debug("poll card result:");
            // Anything other than a 0x04 or 0x3449 frame, including the answer after PIN entry, is
            // parsed as NFC_ONLINE ICC data.
            parseIccResult(MPOSService.DoPollCardResult.NFC_ONLINE, response.getRawBytes());
        }
        return true;
    }

    /**
     * Parses a swipe or contactless card frame into the result fields.
     */
    public void parseSwipeResult(MPOSService.DoPollCardResult doPollCardResult, ResponseFrame response) {
        // Uses the same field chain as parseCheckCardResult, except that track 1's length byte is
        // at offset 3 and is read signed. After the shared fields come optional C0 and C2 tags, a
        // custom field and a posID tail.
        Hashtable<String, String> res = new Hashtable();

        int countLen = response.length();
        MposLog.debug("countLen" + countLen);
        // The fixed fields up to the PIN KSN must all be present; a short frame makes copyBytes
        // run past the data.
        int index = 3;

        byte track1Len = response.getByte(index);
        String rawTrack1 = EmvTrader.bytesToHex(response.copyBytes(index+1, track1Len));
        index =  index+1+track1Len;

        byte track2Len = response.getByte(index);
        String rawTrack2 = EmvTrader.bytesToHex(response.copyBytes(index+1, track2Len));
        index =  index+1+track2Len;

        byte track3Len = response.getByte(index);
        String rawTrack3 = EmvTrader.bytesToHex(response.copyBytes(index+1, track3Len));
        index =  index+1+track3Len;

        byte formatIDLen = response.getByte(index);
        String formatID = new String(response.copyBytes(index+1, formatIDLen));
        index =  index+1+formatIDLen;
        byte maskedPANLen = response.getByte(index);
        String maskedPAN = new String(response.copyBytes(index+1, maskedPANLen));
        index =  index+1+maskedPANLen;
        byte expiryDateLen = response.getByte(index);
        String expiryDate = new String(response.copyBytes(index+1, expiryDateLen));
        index =  index+1+expiryDateLen;
        byte serviceCodeLen = response.getByte(index);
        String serviceCode  = new String(response.copyBytes(index+1, serviceCodeLen));
        index =  index+1+serviceCodeLen;
        byte cardholderNameLen = response.getByte(index);
        String cardholderName = new String(response.copyBytes(index+1, cardholderNameLen));
        index =  index+1+cardholderNameLen;
        byte pinBlockLen = response.getByte(index);
        String pinBlock = EmvTrader.bytesToHex(response.copyBytes(index+1, pinBlockLen));
        index =  index+1+pinBlockLen;
        byte trackLen = response.getByte(index);
        String trackKsn = EmvTrader.bytesToHex(response.copyBytes(index+1, trackLen));
        index =  index+1+trackLen;
        byte pinKsnLen = response.getByte(index);
        String pinKsn = EmvTrader.bytesToHex(response.copyBytes(index+1, pinKsnLen));
        index =  index+1+pinKsnLen;

        // The random numbers, PSAM id, track lengths and separation data are optional and read
        // only while index is inside the frame, the same way as in parseCheckCardResult.
        String iccRandom = ""; //ICC
        int ls = index;
        if (ls < countLen) {
            byte serverR = response.getByte(index);
            String _serverR = EmvTrader.bytesToHex(response.copyBytes(index+1, serverR));
            iccRandom = _serverR;
            index =  index+1+serverR;

        }
        String pinRandom = ""; // pin
        if(index < countLen){
            byte pinR = response.getByte(index);
            String _pinR = EmvTrader.bytesToHex(response.copyBytes(index+1, pinR));
            pinRandom = _pinR;
            index =  index+1+pinR;
        }
        String psamId = ""; // PSAM NO
       if(index<countLen){
           byte psamIdLen = response.getByte(index);
           String _psamId = new String(response.copyBytes(index+1, psamIdLen));
           index =  index+1+psamIdLen;
           psamId = _psamId;
       }
        // one byte each: track1, track2 and track3 length
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        if(index<countLen){
            int len1 = EmvTrader.bytesToInt(new byte[] {response.getByte(index)});
            int len2 = EmvTrader.bytesToInt(new byte[] {response.getByte(index+1)});
            int len3 = EmvTrader.bytesToInt(new byte[] {response.getByte(index+2)});
             index =  index+3;
              track1Length = "" + len1;
              track2Length = "" + len2;
              track3Length = "" + len3;
        }
        //seperation data
        String separationData = "";
        if(index<countLen){
            byte separationDataLen = response.getByte(index);
            String _separationData = EmvTrader.bytesToHex(response.copyBytes(index+1, separationDataLen));
            separationData = _separationData;
            index =  index+1+separationDataLen;

        }

        // The rest of the tag handling works on a hex dump of the whole frame, so a byte index i
        // maps to hex characters 2i and 2i+1.
        String mpk = EmvTrader.bytesToHex(response.copyBytes(0, response.length()));
        String c0ken = "";
        //c0
        if(index<countLen){
                // When the next byte is C0, c0ken takes everything from the tag to the end of the
                // frame, not just this tag's value.
                String _mpk= mpk.substring(index*2, index*2+2);
                if(_mpk.equals("C0")){
                    c0ken = mpk.substring(index*2,mpk.length());
                    int le = index*2+4;
                    String lent = mpk.substring(index*2+2, le);

                    // The C0 length is a single byte. With index 40 and length byte 10 (16), le is
                    // 84 and index becomes (84+32)/2 = 58, which is past the tag, the length byte
                    // and the 16 data bytes.
                    index = ( le + (Integer.parseInt(lent, 16)*2))/2;
                    c0TagSeen = 1;
                }
            }


        //c2
        if(index<countLen){
            // C2 lengths use the BER forms: 81 means one length byte follows, 82 means two, and
            // anything else is itself the length.
            String _mpk= mpk.substring(index*2, index*2+2);
            if(_mpk.equals("C2")){
                int le = index*2+4;
                String lent = mpk.substring(index*2+2, le);
                // With index i and "C2 81 90", the value has 0x90 = 144 bytes, and index becomes
                // (2i+4+2+288)/2 = i+3+144, past the tag, the 81 byte, the length byte and the
                // data.
                if(lent.equals("81")){
                    index = ( le + 2 + (Integer.parseInt(mpk.substring(le, le+2), 16)*2))/2;

                }else if(lent.equals("82")){
                    // For 82 the next two bytes give the length N, and index becomes i+4+N: tag,
                    // 82 byte, two length bytes, data.
                    index = (le + 4 +(Integer.parseInt(mpk.substring(le, le+4), 16))*2)/2;
                }else{
                    index = ( le + (Integer.parseInt(lent, 16)*2))/2;
                }
                MposLog.debug("c0ken2"+lent);

                c2TagSeen = 1;
            }
        }


        String custom = "";
        // The custom field is length-prefixed hex. Later it is turned to text and reported as
        // orderId.
        if(index<countLen){
            //custom len
            byte customLen = response.getByte(index);
              MposLog.debug("+++++ba:"+customLen);
            String _custom = EmvTrader.bytesToHex(response.copyBytes(index+1, customLen));
            custom = _custom;
            index =  index+1+customLen;
        }


        if(index<countLen){
            // Any bytes left after the custom field are handed to EmvTrader.parseResponse with the
            // current encryptMode, and only its posID value is used.
            Hashtable<String, String> posID = EmvTrader.parseResponse(encryptMode,response.copyBytes(index,countLen-index));
            res.put("posID", posID.get("posID"));
        }


        String pin;
        String tempMpk = EmvTrader.bytesToHex(response.copyBytes(0, response.length()));
        int p = -1;
        String t;
        // newPin is everything in the hex dump after the last C908, up to the end of the frame.
        // For a frame ending in C9081122334455667788 it is 1122334455667788, and no C908 gives an
        // empty string.
        if (tempMpk != null && tempMpk.contains("C908")) {
            p = tempMpk
                    .lastIndexOf("C908");
            t = tempMpk.substring(p + 4);
            pin = t;

        } else {
            pin = "";
        }

        String orderId = "";
        orderId = EmvTrader.hexToString(custom);
        String encTracks = rawTrack2+rawTrack3;

        MposLog.debug("batchid=====" + orderId);
        res.put("orderId", orderId);
        res.put("formatID", formatID);
        res.put("maskedPAN", maskedPAN);
        res.put("expiryDate", expiryDate);
        res.put("cardholderName", cardholderName);
        res.put("newPin", pin);
        res.put("serviceCode", serviceCode);
        res.put("track1Length", track1Length);
        res.put("track2Length", track2Length);
        res.put("track3Length", track3Length);
        res.put("encTracks", encTracks.trim());
        res.put("encTrack1", rawTrack1);
        res.put("encTrack2", rawTrack2);
        res.put("encTrack3", rawTrack3);
        res.put("partialTrack", "");
        res.put("pinBlock", pinBlock);
        res.put("pinKsn", pinKsn);
        res.put("trackksn", trackKsn);
        res.put("trackRandomNumber", iccRandom);
        res.put("pinRandomNumber", pinRandom);
        res.put("psamNo", psamId);
        res.put("encPAN", separationData);
        // Depends on the instance flags, so a C0 or C2 seen in any earlier call on this handler
        // counts too.
        if(c0TagSeen == 1 && c2TagSeen ==1) {
            res.put("nfcLog", c0ken);
        }
        MposLog.debug("SWIPE_CARD_OK:"+ EmvTrader.bytesToHex(response.copyBytes(0, response.length())));

        service.onDoPollCardResult(doPollCardResult,res);
    }

    /**
     * Reads a swipe through the 0x34/0x01 command, pulls holder, PAN, expiry and service code out
     * of the raw tracks, has each track encrypted by encryptData, closes with 0x34/0x15 and
     * reports the table as MCR. It returns false only for a short reply or a failed encryption.
     */
    public boolean readSwipeCard(DeviceLink commander)
    {
        CommandPacket msrCommand = new CommandPacket(0x34, 0x01, 10, EmvTrader.hexToBytes("00"));
        commander.sendCommand(msrCommand);
        ResponseFrame msrResult = commander.receiveCommandResult(5);
        Hashtable<String, String> hashtable = new Hashtable();

        int frameLen = msrResult.length();
        // Fewer than 7 bytes cannot hold the block headers that the parsing below indexes.
        if (frameLen < 7)
        {
        //返回的长度 不对啊
            return false;
        }

        byte[] buf = msrResult.getRawBytes();
        // Same block layout as the poll reply: the first two-byte-length block starts at byte 8
        // and is stepped over, and track 1's length comes right after it.
        int indexD = EmvTrader.bytesToInt(new byte[]{buf[9], buf[8]});
        byte[] track1D1 = new byte[indexD];
        System.arraycopy(buf, 10, track1D1, 0, indexD);
        EmvTrader.bytesToHex(track1D1);

        int index2D1 = EmvTrader.bytesToInt(new byte[]{buf[indexD + 11], buf[indexD + 10]});
        int index1 = indexD + 12;
        String cardHolder, track1;
        // A track of 10 bytes or less is treated as absent: its bytes are skipped and its fields
        // stay empty (track 1) or null (track 2).
        if(index2D1 <= 10){
            index1 = index1 + index2D1;
            cardHolder = "";
            track1 = "";
        }else {
            byte[] track1data = new byte[index2D1];
            System.arraycopy(buf, index1, track1data, 0, index2D1);
            String rawTrack1 = EmvTrader.bytesToHex(track1data);
            MposLog.debug("rawTrack1 length: "+rawTrack1.length());
            // The cardholder is the hex between the first keyCode and the next keyCode after it.
            // For a track containing 5E41425E the holder is 4142, still as hex, not text.
            int idx1 = rawTrack1.indexOf(keyCode);
            String track1_2 = rawTrack1.substring(keyCode.length()+idx1);
            int idx3 = track1_2.indexOf(keyCode);

            // parse cardholdername
            cardHolder = track1_2.substring(0, idx3);

            index1 = index1 + index2D1;
            // The whole raw track 1 hex, not just the holder, is sent to the device for
            // encryption, and a null result aborts the read with false.
            Hashtable<String, String> track1_enc = encryptData(commander, rawTrack1);
            if (track1_enc == null) {
                return false;
            }
            track1 = track1_enc.get("encryptedData");
            MposLog.debug("idx1: "+idx1+"idx2: "+idx3);
            MposLog.debug("cardHolader :"+track1_2.substring(0, idx3));
        }

        // index1 now points at track 2's two-byte length, right after track 1's data.
        int index2D2 = EmvTrader.bytesToInt(new byte[]{buf[index1+1], buf[index1]});
        index1 = index1+2;
        String maskedPan, cardExpiryDate, serviceCode, track2_1, trackKsn;
        if(index2D2 <= 10){
            index1 = index1 + index2D2;
            maskedPan = null;
            serviceCode = null;
            trackKsn = null;
            track2_1 = null;
            cardExpiryDate = null;
        }else {
            byte[] track2data = new byte[index2D2];
            System.arraycopy(buf, index1, track2data, 0, index2D2);
            String separationData = EmvTrader.bytesToHex(track2data);
            // The separator is found in the hex text as 3D. If 3D is missing or at position 0, the
            // position of TRACK2_SEPARATOR is used instead.
            int idx = separationData.indexOf("3D");
            if(idx<=0){
                idx = separationData.indexOf(TRACK2_SEPARATOR);
            }
            MposLog.debug("track 2 separator index :"+idx);
            String rawTrack2 = separationData.substring(0,idx);
           // parse maskedpan / suffixpan code
            String track2_2 = rawTrack2 + TRACK2_SEPARATOR +separationData.substring(idx+2);
            // Keeps the first 12 and last 8 hex characters of the PAN part and fills the middle
            // with 58 pairs so the result is as long as the PAN part. With idx 32 the filler is
            // substring(28), 12 characters, giving 12+12+8 = 32; with idx 38 it is 18 characters,
            // giving 38.
            maskedPan = rawTrack2.substring(0, 12)+"5858585858585858585858585858585858585858".substring(60-idx)+   rawTrack2.substring(idx-8);

            // Right after the two separator characters come 8 hex characters of expiry, then 6 of
            // service code. With idx 32 those are characters 34 to 41 and 42 to 47.
            cardExpiryDate = separationData.substring(idx+2, idx+10);
            serviceCode = separationData.substring(idx+10, idx+16);
            MposLog.debug("maskedPan :"+maskedPan);
            MposLog.debug("cardExpiryDate:"+cardExpiryDate);
            MposLog.debug("serviceCode :"+serviceCode);

            index1 = index1+index2D2;
            Hashtable<String, String> track2_enc = encryptData(commander, track2_2);
            if (track2_enc == null) {
                return false;
            }
            track2_1 = track2_enc.get("encryptedData");
            trackKsn = track2_enc.get("ksn");
        }

        // Track 3's two-byte length follows track 2's data. When track 3 is present and encrypted,
        // its KSN replaces the one from track 2.
        int track3Len = EmvTrader.bytesToInt(new byte[]{buf[index1+1], buf[index1]});
        int track3Start = index1 + 2;
        String track3;
        if(track3Len <=10) {
            track3 = "";
        }else {
            byte[] track3data = new byte[track3Len];
            System.arraycopy(buf, track3Start, track3data, 0, track3Len);
            Hashtable<String, String> track3_enc = encryptData(commander, EmvTrader.bytesToHex(track3data));
            if (track3_enc == null) {
                return false;
            }
            track3 = track3_enc.get("encryptedData");
            trackKsn = track3_enc.get("ksn");
        }

        // The closing command's reply goes through checkResponse, but its result does not stop the
        // read: the MCR result is reported either way.
        CommandPacket endCommand = new CommandPacket(0x34, 0x15, 10, EmvTrader.hexToBytes("0102000101"));
        commander.sendCommand(endCommand);
        ResponseFrame endResult = commander.receiveCommandResult(5);
        service.checkResponse(endResult);
        // transResult and packType are fixed values here, while parseIccResult copies them from
        // the reply's first two blocks.
        hashtable.put("transResult", "00000000");
        hashtable.put("packType", "04000000");
        hashtable.put("track1", track1);
        hashtable.put("track2", track2_1);
        hashtable.put("track3", track3);
        hashtable.put("cardHolder", cardHolder);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("cardExpiryDate", cardExpiryDate);
        hashtable.put("trackKsn", trackKsn);
        hashtable.put("maskedPan", maskedPan);

        EmvTrader.bytesToHex(endResult.getRawBytes());
        service.onDoPollCardResult(MPOSService.DoPollCardResult.MCR, hashtable);

        return true;


    }

    /**
     * Both are hex text compared against hex dumps: keyCode brackets the cardholder in track 1 in
     * readSwipeCard, and TRACK2_SEPARATOR is the fallback search value and the separator written
     * into the track sent for encryption.
     */
    static String keyCode = "5E";
    static String TRACK2_SEPARATOR = "44";

    /**
     * Sends with a fixed timeout of 10 and does not read a reply; the 100 ms pause gives the
     * device time before the next command or callback.
     */
    public void sendCommand(DeviceLink commander, int func, int cmd, String data) {
        CommandPacket block = new CommandPacket(func, cmd, 10, EmvTrader.hexToBytes(data));
        commander.sendCommand(block);
        sleepMs(100);
    }

    /**
     * Parses a frame with the track block, POS id, PSAM id, MAC block and PIN block at fixed offsets.
     */
    private void parseEncryptedCardResult(MPOSService.DoPollCardResult doPollCardResult, ResponseFrame response) {
        // Here the fields sit at fixed offsets after the track block, not in a length-prefixed
        // chain, up to the PIN block; after that come length-prefixed text fields.
        MposLog.debug("doCheckCardResult_hh");
        Hashtable<String, String> res = new Hashtable<>();
        int countLen = response.length();
        int trackLen = EmvTrader.bytesToInt(new byte[]{response.getByte(2)});
        // The track block fills bytes 3 to trackLen+2. Its last 4 bytes are the random number and
        // the rest is the block: with trackLen 24, bytes 3 to 22 are the block and 23 to 26 the
        // random.
        String trackBlock = EmvTrader.bytesToHex(response.copyBytes(3, trackLen - 4));
        String trackRandom = EmvTrader.bytesToHex(response.copyBytes(trackLen - 1, 4));
        String posId = EmvTrader.bytesToHex(response.copyBytes(3 + trackLen, 10));
        String psamId = EmvTrader.bytesToHex(response.copyBytes(trackLen + 13, 8));
        String macBlock = EmvTrader.bytesToHex(response.copyBytes(trackLen + 21, 8));
        int index = trackLen + 30;
        // Offsets from the end of the track block: posId 10 bytes at trackLen+3, psamId 8 at
        // trackLen+13, MAC 8 at trackLen+21, then the PIN length byte at trackLen+29 and the PIN
        // data from trackLen+30.
        int pinBlockLen = EmvTrader.bytesToInt(new byte[]{response.getByte(trackLen + 29)});
        String pinBlock = EmvTrader.bytesToHex(response.copyBytes(index, pinBlockLen));
        index = index + pinBlockLen;

        byte formatIdLen = response.getByte(index++);
        String formatId = new String(response.copyBytes(index, formatIdLen));
        index += formatIdLen;
        byte panLen = response.getByte(index++);
        String pan = new String(response.copyBytes(index, panLen));
        index += panLen;
        byte expDateLen = response.getByte(index++);
        String expDate = new String(response.copyBytes(index, expDateLen));
        index += expDateLen;
        byte serviceCodeLen = response.getByte(index++);
        String serviceCode = new String(response.copyBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        byte holderNameLen = response.getByte(index++);
        String holderName = new String(response.copyBytes(index, holderNameLen));
        index += holderNameLen;

        String track1Length = "";
        String track2Length;
        String track3Length;
        // The track lengths are read as signed bytes, so a length of 0x80 or more comes out
        // negative in these strings.
        if (index < countLen) {
            byte len1 = response.getByte(index);
            byte len2 = response.getByte(index + 1);
            byte len3 = response.getByte(index + 2);
            index += 2;
            track1Length = "" + (int) len1;
            track2Length = "" + (int) len2;
            track3Length = "" + (int) len3;
        } else {
            track3Length = "";
            track2Length = "";
        }

        res.put("formatID", formatId);
        res.put("maskedPAN", pan);
        res.put("expiryDate", expDate);
        res.put("cardholderName", holderName);
        res.put("serviceCode", serviceCode);
        res.put("trackblock", trackBlock);
        res.put("psamId", psamId);
        res.put("posId", posId);
        res.put("pinblock", pinBlock);
        res.put("macblock", macBlock);
        res.put("track1Length", track1Length);
        res.put("track2Length", track2Length);
        res.put("track3Length", track3Length);
        res.put("trackRandomNumber", trackRandom);
        service.onDoPollCardResult(doPollCardResult, res);
    }

    /**
     * Builds the trade request hex from fixed-width tags, sends it as 0x74/0x45, tells the service
     * it is waiting on the user, and waits up to 600 for the reply whatever tout is. The reply is
     * returned as is, and may be null.
     */
    private ResponseFrame buildTradeRequest(DeviceLink commander, String transData, int tout, String cashbackAmount,
                                            String kavrPin, MPOSService.TransCtlFlag transCtlFlag, String ctls,
                                            int forceOnline, MPOSService.CardTradeMode encMode, String time,
                                            String termNo, String merchNo) {
        // kavrPin supplies the 14-digit yyyyMMddHHmmss timestamp used below. When it is empty the
        // current local time in that format is used instead; a shorter value makes the substring
        // calls fail.
        String dateTime = kavrPin;
        if (cashbackAmount != null && !"".equals(cashbackAmount)) {
            int length = EmvTrader.hexToBytes(cashbackAmount.trim()).length;
        }
        if (transData != null && !"".equals(transData)) {
            int length = transData.trim().getBytes().length;
        }
        if (kavrPin == null || "".equals(kavrPin)) {
            dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        }
        // termNo is left-padded with zeros and cut to its last 4 characters, which become the
        // value of tag 5F2A: 156 gives 0156 and 123456 gives 3456.
        String currencyPadded = "0000" + termNo;
        String currencyCode = currencyPadded.substring(currencyPadded.length() - 4);
        if (dateTime != null && !"".equals(dateTime)) {
            int length = EmvTrader.hexToBytes(dateTime.trim()).length;
        }
        // Each date part is turned from decimal into lowercase hex and cut to a fixed width: 4
        // digits for the year, 2 for the rest. For example 1000 gives 03e8, month 12 gives 0c and
        // second 59 gives 3b.
        String yearHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(0, 4), 10));
        String year = yearHex.substring(yearHex.length() - 4, yearHex.length());
        MposLog.debug("Year" + year);
        String monthHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(4, 6), 10));
        String month = monthHex.substring(monthHex.length() - 2, monthHex.length());
        MposLog.debug("Month" + month);
        String dayHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(6, 8), 10));
        String day = dayHex.substring(dayHex.length() - 2, dayHex.length());
        String hourHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(8, 10), 10));
        String hour = hourHex.substring(hourHex.length() - 2, hourHex.length());
        String minuteHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(10, 12), 10));
        String minute = minuteHex.substring(minuteHex.length() - 2, minuteHex.length());
        String secondHex = "0000" + Integer.toHexString(Integer.valueOf(dateTime.substring(12, 14), 10));
        String second = secondHex.substring(secondHex.length() - 2, secondHex.length());
        MposLog.debug("Day" + day + "Hour" + hour + "Minute" + minute + "Second" + second);

        // Same mode mapping as batchParam in pollCardTrade, with the mode byte in second place.
        // Unlisted modes fall back to the SWIPE_INSERT_CARD value.
        String tradeModeTag;
        if (encMode == MPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            tradeModeTag = "040001000000";
        } else if (encMode == MPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            tradeModeTag = "040004000000";
        } else if (encMode == MPOSService.CardTradeMode.ONLY_TAP_CARD) {
            tradeModeTag = "040002000000";
        } else if (encMode == MPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            tradeModeTag = "040005000000";
        } else if (encMode == MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            tradeModeTag = "040007000000";
        } else {
            tradeModeTag = "040005000000";
        }

        String transFlagTag;
        if (transCtlFlag == MPOSService.TransCtlFlag.Default) {
            transFlagTag = "040000000000";
        } else if (transCtlFlag == MPOSService.TransCtlFlag.FORCE_ONLINE) {
            transFlagTag = "040001000000";
        } else if (transCtlFlag == MPOSService.TransCtlFlag.READ_CARD_LOG) {
            transFlagTag = "040002000000";
        } else if (transCtlFlag == MPOSService.TransCtlFlag.ENCRYPT_TRACK) {
            transFlagTag = "040004000000";
        } else {
            transFlagTag = "040005000000";
        }

        // A positive tout goes in as 0400 followed by EmvTrader.intToBytes(tout) in hex. Zero or
        // negative gives the fixed tag 040030000000.
        byte[] timeoutBytes = EmvTrader.intToBytes(tout);
        String timeoutTag;
        if (tout > 0) {
            timeoutTag = "0400" + EmvTrader.bytesToHex(timeoutBytes);
            MposLog.info("timeout" + EmvTrader.bytesToHex(timeoutBytes));
        } else {
            timeoutTag = "040030000000";
        }

        MposLog.debug("encryMode:" + encryptMode);
        // Three entries, each built from encryptMode and forceOnline, forceOnline+2 or
        // forceOnline+1 through EmvTrader.toHexPadded, so the request changes with the mode stored
        // from the last trade reply.
        String keyTag = "0F0004" + EmvTrader.toHexPadded(encryptMode) + EmvTrader.toHexPadded(forceOnline) + "010104"
                + EmvTrader.toHexPadded(encryptMode) + EmvTrader.toHexPadded(forceOnline + 2) + "010004"
                + EmvTrader.toHexPadded(encryptMode) + EmvTrader.toHexPadded(forceOnline + 1) + "0101";
        MposLog.debug("tradeAmount" + transData + "tradeType" + time + "cardTradeMode" + encMode);

        // EMV tags: amount (9F02), transaction type (9C), currency code (5F2A)
        String amountPadded = "000000000000" + transData;
        // The amount is left-padded to 12 digits: transData 100 becomes 000000000100. time
        // supplies the single byte of tag 9C, and ctls is appended as raw hex after the currency
        // tag.
        String amountTag = "9F0206" + amountPadded.substring(amountPadded.length() - 12);
        String emvTags = amountTag + "9C01" + time + "5F2A02" + currencyCode + ctls;
        String emvData = EmvTrader.hexLength(emvTags) + emvTags;
        // The date block is 4+4+2+2+2+2+2+2 = 20 characters, so substring(0, 20) keeps all of it.
        String request = "07" + tradeModeTag + transFlagTag + timeoutTag + keyTag + emvData + "0000"
                + ("0800" + year + month + day + hour + minute + second + "01").substring(0, 20);

        CommandPacket block = new CommandPacket(0x74, 0x45, tout, EmvTrader.hexToBytes(request));
        commander.sendCommand(block);
        if (service != null) {
            service.onRequestWaitingUser();
        }
        ResponseFrame frame = commander.receiveCommandResult(600);
        MposLog.debug("dotrade====uc" + (frame == null ? "" : EmvTrader.bytesToHex(frame.getRawBytes())));
        return frame;
    }

    /**
     * Reads past intermediate frames, then dispatches on the reply's first two bytes: byte 0
     * selects contact or contactless, byte 1 selects the reply format. It returns false only for
     * an ICC card or an invalid session; every other path, including errors, returns true.
     */
    public boolean handleCardTradeResponse(DeviceLink commander, ResponseFrame response) {
        boolean ok;
        if (service != null) {
            ok = service.checkResponse(response);
        } else {
            ok = false;
        }
        if (ok) {
            // Frames with command 0x42, 0x52 and 0x41 are each replaced by the next frame, in that
            // order, and each replacement is checked. A failed check ends handling with true.
            if (response.getCommand() == 0x42) {
                if (service != null) {
                    response = service.readNextResponse(commander);
                    ok = service.checkResponse(response);
                }
                if (!ok) {
                    return true;
                }
            }
            if (response.getCommand() == 0x52) {
                if (service != null) {
                    response = service.readNextResponse(commander);
                    ok = service.checkResponse(response);
                }
                if (!ok) {
                    return true;
                }
            }
            if (response.getCommand() == 0x41) {
                if (service != null) {
                    response = service.readNextResponse(commander);
                    ok = service.checkResponse(response);
                }
                if (!ok) {
                    return true;
                }
            }
            // A non-zero result skips all parsing and is reported as TIMEOUT.
            if (response.getResult() == 0) {
                MPOSService.DoPollCardResult doPollCardResult = MPOSService.DoPollCardResult.MCR;
                if (response.length() == 0) {
                    if (response.getCommand() == 0x98FFFFFF) {
                        return true;
                    }
                    EmvTrader.parseResponse(0, new byte[0]);
                    if (service != null) {
                        service.onRequestTransactionResult(MPOSService.TransactionResult.DEVICE_ERROR);
                    }
                    return true;
                }
                EmvTrader.bytesToHex(response.copyBytes(0, response.length()));
                // First byte 1 means a contact card: byte 1 value 4 sets ICC type 1, value 5 sets
                // type 2, and the method returns false so the caller goes on with the ICC flow.
                if (response.copyBytes(0, 1)[0] == 1) {
                    if (service != null) {
                        if (response.copyBytes(1, 1)[0] == 4) {
                            service.setIccType(1);
                        } else if (response.copyBytes(1, 1)[0] == 5) {
                            service.setIccType(2);
                        }
                        service.onDoPollCardResult(MPOSService.DoPollCardResult.ICC, null);
                    }
                    return false;
                }
                // First byte 3, 4 or 5 selects a contactless result; any other value keeps MCR.
                if (response.copyBytes(0, 1)[0] == 3) {
                    doPollCardResult = MPOSService.DoPollCardResult.NFC_ONLINE;
                } else if (response.copyBytes(0, 1)[0] == 4) {
                    doPollCardResult = MPOSService.DoPollCardResult.NFC_OFFLINE;
                } else if (response.copyBytes(0, 1)[0] == 5) {
                    doPollCardResult = MPOSService.DoPollCardResult.NFC_DECLINED;
                }
                // a bad swipe is reported and the reader asked again until a usable answer comes
                while (response.copyBytes(1, 1)[0] == 2 && response.copyBytes(0, 1)[0] < 3) {
                    parseCheckCardResult(MPOSService.DoPollCardResult.BAD_SWIPE, response);
                    // After each bad swipe the device is sent 0x22 and the next reply is awaited
                    // for up to 30, until a reply without the bad-swipe byte comes, a check fails,
                    // or the session ends.
                    commander.sendCommand(new CommandPacket(0x22, 0, 0, 30));
                    response = commander.receiveCommandResult(30);
                    if (service != null) {
                        ok = service.checkResponse(response);
                    }
                    if (!ok) {
                        return true;
                    }
                    if (!service.isSessionValid()) {
                        return false;
                    }
                }
                // The reply after the loop is classified again, because a retried swipe may have
                // turned into a contact or contactless result.
                if (response.getResult() == 0) {
                    if (response.copyBytes(0, 1)[0] == 1) {
                        if (service != null) {
                            if (response.copyBytes(1, 1)[0] == 4) {
                                service.setIccType(1);
                            } else if (response.copyBytes(1, 1)[0] == 5) {
                                service.setIccType(2);
                            }
                            service.onDoPollCardResult(MPOSService.DoPollCardResult.ICC, null);
                        }
                        return false;
                    }
                    if (response.copyBytes(0, 1)[0] == 3) {
                        doPollCardResult = MPOSService.DoPollCardResult.NFC_ONLINE;
                    } else if (response.copyBytes(0, 1)[0] == 4) {
                        doPollCardResult = MPOSService.DoPollCardResult.NFC_OFFLINE;
                    } else if (response.copyBytes(0, 1)[0] == 5) {
                        doPollCardResult = MPOSService.DoPollCardResult.NFC_DECLINED;
                    }
                    // Byte 1 value 3 is parsed with result NONE.
                    if (response.copyBytes(1, 1)[0] == 3) {
                        parseCheckCardResult(MPOSService.DoPollCardResult.NONE, response);
                        return true;
                    }
                    // Byte 1 becomes encryptMode, so parsers and later requests that read the
                    // field see this reply's mode.
                    byte mode = response.copyBytes(1, 1)[0];
                    encryptMode = mode;
                    // Modes 1, 17 and 23 carry a MAC and go to parseMacResult, mode 32 goes to
                    // parseEncryptedCardResult, and any other mode goes to parseCheckCardResult.
                    if (mode != 17 && mode != 23 && mode != 1) {
                        if (mode == 32) {
                            parseEncryptedCardResult(doPollCardResult, response);
                        } else {
                            parseCheckCardResult(doPollCardResult, response);
                        }
                    } else {
                        parseMacResult(doPollCardResult, response);
                    }
                    return true;
                }
                MposLog.debug("uc.result() error = " + EmvTrader.bytesToHex(new byte[]{response.getResult()}));
                if (service != null) {
                    service.onError(MPOSService.Error.TIMEOUT);
                }
                return true;
            }
            MposLog.debug("uc.result() error = " + EmvTrader.bytesToHex(new byte[]{response.getResult()}));
            if (service != null) {
                service.onError(MPOSService.Error.TIMEOUT);
            }
        }
        return true;
    }

    /**
     * Expects byte 7 to hold the block count and two-byte-length blocks from byte 8. MCR reads
     * five more blocks after the first three; NFC_ONLINE reads up to four more depending on the
     * count; any other result is reported with an empty table.
     */
    private void parseIccResult(MPOSService.DoPollCardResult  doPollCardResult,byte[] res) {

        MposLog.trace("doCheckCardResult3=====" + doPollCardResult);

        MposLog.trace("len=" + res.length + "uc=" + EmvTrader.bytesToHex(res));
        Hashtable<String, String> hashtable = new Hashtable();

        // cardCount decides how many of the optional NFC blocks after the third are read; it is
        // not checked against the frame length.
        byte cardCount = res[7];
        int indexD = EmvTrader.bytesToInt(new byte[]{res[9], res[8]});
        byte[] track1D1 = new byte[indexD];
        System.arraycopy(res, 10, track1D1, 0, indexD);
        String track1Str = EmvTrader.bytesToHex(track1D1);

        MposLog.debug("len" + indexD);
        // Block offsets: block 1 data from byte 10, block 2's length at 10+indexD, and its data
        // from 12+indexD. index3D1 and then index3D2 mark where blocks 3 and 4 begin.
        int index2D1 = EmvTrader.bytesToInt(new byte[]{res[indexD + 11], res[10 + indexD]});
        byte[] track2D1 = new byte[index2D1];
        System.arraycopy(res, 12 + indexD, track2D1, 0, index2D1);
        String track2Str = EmvTrader.bytesToHex(track2D1);
        int index3D1 = index2D1 + 12 + indexD;
        MposLog.debug("len" + index2D1);

        int index2D2 = EmvTrader.bytesToInt(new byte[]{res[index3D1 + 1], res[index3D1]});
        byte[] track3D2 = new byte[index2D2];
        System.arraycopy(res, index3D1 + 2, track3D2, 0, index2D2);
        String track3Str = EmvTrader.bytesToHex(track3D2);
        int index3D2 = index2D2 + index3D1 + 2;
        MposLog.debug("len" + index2D2);

        if (doPollCardResult == MPOSService.DoPollCardResult.MCR) {

            //track
            int index1 = EmvTrader.bytesToInt(new byte[]{res[index3D2 + 1],res[index3D2]});
            // For MCR, blocks 4 to 8 hold masked PAN, expiry, cardholder, service code and KSN in
            // that order. Each offset adds 2 for every length field passed.
            byte[] track1data = new byte[index1];
            System.arraycopy(res, 2+index3D2, track1data, 0, index1);
            String maskPanPz = EmvTrader.bytesToHex(track1data);

            int index2 = EmvTrader.bytesToInt(new byte[]{res[2+index1+index3D2 + 1],res[2+index1+index3D2]});
            byte[] track2data = new byte[index2];
            System.arraycopy(res, 4+index1+index3D2, track2data, 0, index2);
            String expDate = EmvTrader.bytesToHex(track2data);

            int index3 = EmvTrader.bytesToInt(new byte[]{res[4+index1+index2+index3D2 + 1],res[4+index1+index2+index3D2]});
            byte[] track3data = new byte[index3];
            System.arraycopy(res, 6+index1+index2+index3D2, track3data, 0, index3);
            String cardHolder = EmvTrader.bytesToHex(track3data);

            int index4 = EmvTrader.bytesToInt(new byte[]{res[6+index1+index2+index3+index3D2 + 1],res[6+index1+index2+index3+index3D2]});
            byte[] track4data = new byte[index4];
            System.arraycopy(res, 8+index1+index2+index3+index3D2, track4data, 0, index4);
            String cardServiceCode = EmvTrader.bytesToHex(track4data);

            int index5 = EmvTrader.bytesToInt(new byte[]{res[8+index1+index2+index3+index4+index3D2 + 1],res[8+index1+index2+index3+index4+index3D2]});
            byte[] track5data = new byte[index5];
            System.arraycopy(res, 10+index1+index2+index3+index4+index3D2, track5data, 0, index5);
            String ksn = EmvTrader.bytesToHex(track5data);

            // The third block holds the three tracks, each as a one-byte length followed by data.
            // trackByte indexes bytes, while the substrings index hex characters, so byte
            // positions are doubled.
            byte[] trackByte = EmvTrader.hexToBytes(track3Str);
            int track1Len = trackByte[0]; // 0-255
            MposLog.debug("indexD1index2D2trackLenlast" + track1Len);
            String rawTrack1 = "";
            if (track1Len == 0) {
                rawTrack1 = "";
            } else {
                rawTrack1 = track3Str.substring(2, 2 + track1Len * 2);
            }

            // Track 2's length byte is at byte track1Len+1 and its data starts at hex character
            // 2*track1Len+4. With track1Len 0 and a track 2 length of 19, the data is characters 4
            // to 41.
            int indexT = 2 * track1Len;

            int indexD2 = track1Len + 2;
            int track2Len = trackByte[track1Len + 1];
            indexT += 4;
            MposLog.debug("indexD" + indexD2 + "index2D" + indexT + "trackLen" + track2Len);
            String rawTrack2 = "";
            if (track2Len != 0) {
                rawTrack2 = track3Str.substring(indexT, indexT + track2Len * 2);
            }

            // Track 3's length byte follows track 2's data at byte track1Len+2+track2Len. Its data
            // starts two characters later: in the example above, length at byte 21 and data from
            // character 44.
            int indexD3 = indexD2 + track2Len;
            int track3Len = trackByte[indexD3];
            indexT = indexT + track2Len * 2 + 2;
            MposLog.debug("indexD" + (1 + indexD3) + "index2D" + indexT + "trackLen" + track3Len);
            String rawTrack3 = "";
            if (track3Len != 0) {
                rawTrack3 = track3Str.substring(indexT, indexT + track3Len * 2);
            }
            // transResult and packType are the first two blocks as hex, unchanged.
            hashtable.put("transResult", track1Str);
            hashtable.put("packType", track2Str);
            hashtable.put("track1", rawTrack1);
            hashtable.put("track2", rawTrack2);
            hashtable.put("track3", rawTrack3);
            hashtable.put("cardHolder", cardHolder);
            hashtable.put("serviceCode", cardServiceCode);
            hashtable.put("cardExpiryDate", expDate);

            hashtable.put("trackKsn", ksn);
            hashtable.put("maskedPan", maskPanPz);
        } else if (doPollCardResult == MPOSService.DoPollCardResult.NFC_ONLINE) {
            //c2
            String c2ken ="";
            // The fourth block holds C2 data and is rewrapped as a TLV, using the BER length form
            // that fits its size.
            if(3<cardCount){
                    int len = EmvTrader.bytesToInt(new byte[]{res[index3D2+1], res[index3D2]});
                    // Under 0x80 the length is a single byte: 20 bytes give C214 followed by the
                    // data.
                    if(len>0 && len<0x80) {
                        byte[] sub = new byte[len];
                        System.arraycopy(res, index3D2 + 2, sub, 0, len);
                        String c2 = EmvTrader.bytesToHex(sub);

                        String lenLen = "0000"+Integer.toHexString(len).toUpperCase();
                        c2ken = "C2" + lenLen.substring(lenLen.length()-2)+c2;
                        index3D2 = index3D2 + len + 2;

                    }else if(len>=0x80 && len < 0x100){
                        byte[] sub = new byte[len];
                        System.arraycopy(res, index3D2 + 2, sub, 0, len);
                        String c2 = EmvTrader.bytesToHex(sub);

                        String lenLen = "0000"+Integer.toHexString(len).toUpperCase();
                        c2ken = "C281" + lenLen.substring(lenLen.length()-2)+c2;
                        index3D2 = index3D2 + len + 2;
                    }else if(len>=0x100){
                        byte[] sub = new byte[len];
                        System.arraycopy(res, index3D2 + 2, sub, 0, len);
                        String c2 = EmvTrader.bytesToHex(sub);

                        String lenLen = "0000"+Integer.toHexString(len).toUpperCase();
                        c2ken = "C282" + lenLen.substring(lenLen.length()-4)+c2;
                        index3D2 = index3D2 + len + 2;
                    }else {
                        // A zero-length block only has its two length bytes skipped, and c2ken
                        // stays empty.
                        index3D2 = index3D2 + 2;
                    }
                MposLog.debug("len"+len+c2ken);
            }

            String c0ken ="";
            // The C0, C7 (PIN block) and C1 (PIN KSN) blocks after it are wrapped with a single
            // two-digit length each, and each is read only when cardCount is above 4, 5 and 6
            // respectively.
            if(4<cardCount) {
          int len = EmvTrader.bytesToInt(new byte[]{res[index3D2 + 1], res[index3D2]});

         byte[] sub1 = new byte[len];
        System.arraycopy(res, index3D2 + 2, sub1, 0, len);
        String c0 = EmvTrader.bytesToHex(sub1);

        String lenLen = "0000" + Integer.toHexString(len).toUpperCase();
        c0ken = "C0" + lenLen.substring(lenLen.length() - 2) + c0;
        index3D2 = index3D2 + len + 2;
        MposLog.debug("len" + len + c0ken);
    }

            String pinBlock ="";
            if(5<cardCount) {
                int len2 = EmvTrader.bytesToInt(new byte[]{res[index3D2 + 1], res[index3D2]});

                byte[] sub2 = new byte[len2];
                System.arraycopy(res, index3D2 + 2, sub2, 0, len2);
                String singlePin = EmvTrader.bytesToHex(sub2);


                String lenLen2 = "0000" + Integer.toHexString(len2).toUpperCase();
                pinBlock = "C7" + lenLen2.substring(lenLen2.length() - 2) + singlePin;
                index3D2 = index3D2 + len2 + 2;
                MposLog.debug("pinBlock-" + pinBlock);

            }

            String pinKsn ="";
            if(6<cardCount) {
                int len3 = EmvTrader.bytesToInt(new byte[]{res[index3D2 + 1], res[index3D2 ]});
                byte[] sub3 = new byte[len3];
                System.arraycopy(res, index3D2 + 2, sub3, 0, len3);

                String lenLen3 = "0000" + Integer.toHexString(len3).toUpperCase();
                pinKsn = "C1" + lenLen3.substring(lenLen3.length() - 2) + EmvTrader.bytesToHex(sub3);
              MposLog.debug("pinKSN-" + pinKsn);


            }

            hashtable.put("transResult", track1Str);
            hashtable.put("packType", track2Str);
            // iccData joins the raw third block with the rebuilt tags in the order PIN block, PIN
            // KSN, C0, C2, which is not the order they were read in.
            hashtable.put("iccData", track3Str+ pinBlock +pinKsn+ c0ken+c2ken);
        }
        service.onDoPollCardResult(doPollCardResult, hashtable);
    }

    /**
     * Sends 0x10/0x70 with the PIN entry data and waits up to 60 for the reply, which is returned
     * unchecked.
     */
    private ResponseFrame sendPinRequest(DeviceLink commander, String amount, String entryType) {
        String amoutHex;
        int amoutLen = 0;
        if(amount == null || "".equals(amount)) {
            amoutHex = "";
        } else {
            amoutLen = amount.length();
            amoutHex = EmvTrader.bytesToHex(amount.getBytes());
        }
        // Data is entryType hex, the amount's length from EmvTrader.intToHexBytes, the amount's
        // characters as hex, and a closing 00. An amount of 100 gives length 3 and 313030; an
        // empty or null amount sends length 0 and no amount bytes.
        byte[] data = EmvTrader.hexToBytes(entryType
                + EmvTrader.bytesToHex(EmvTrader.intToHexBytes(amoutLen))
                + amoutHex+"00");
        CommandPacket block = new CommandPacket(0x10, 0x70, 60, data);
        commander.sendCommand(block);
        ResponseFrame frame = commander.receiveCommandResult(60);

        return frame;
    }

    /**
     * An interrupt is logged and printed, then the method returns early without sleeping the rest
     * of the time.
     */
    public static void sleepMs(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            MposLog.debug("MPos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Request a PIN block.
     */
    public void requestPinBlock(DeviceLink commander, String amount, String entryType) {
        // Nothing is reported when any frame fails checkResponse. Otherwise the PIN KSN and block
        // reach the service through onReturnGetPinResult.
        ResponseFrame frame = sendPinRequest(commander, amount, entryType);

        if (!service.checkResponse(frame)) { return; }

        // 0x41 frames are skipped by reading the next one until another command comes.
        while (frame.getCommand() == 0x41) {
            frame = service.readNextResponse(commander);
            if (!service.checkResponse(frame)) {
                return;
            }
        }

        Hashtable<String, String> res = new Hashtable();

        frame.getByte(0);
        // Byte 0 is skipped, byte 1 is the KSN length and the KSN follows. The block length comes
        // right after: with an 8-byte KSN, the KSN is bytes 2 to 9, the block length is at 10 and
        // the block starts at 11.
        byte ksnLen = frame.getByte(1);
        String ksn = EmvTrader.bytesToHex(frame.copyBytes(2, ksnLen));
        byte blockLen = frame.getByte(ksnLen + 2);
        String block = EmvTrader.bytesToHex(frame.copyBytes(ksnLen + 3, blockLen));
        res.put("pinKsn", ksn);
        res.put("pinBlock", block);

        service.onReturnGetPinResult(res);
    }

    /**
     * Checks the frame's MAC and parses the card fields.
     */
    private void parseMacResult(MPOSService.DoPollCardResult doPollCardResult, ResponseFrame response) {
        // The device's MAC is the frame's last 8 bytes, so every field below is read from the part
        // before it.
        Hashtable<String, String> res = new Hashtable();

        int countLen = response.length();


        // PacketFrame.padAndMac runs over everything except those 8 bytes. The first byte that
        // differs reports MAC_ERROR and stops parsing, so no card data reaches the service.
        byte[] payload = response.copyBytes(0, response.length()-8);
        byte[] myMac = PacketFrame.padAndMac(payload, payload.length);

        byte[] devMac = response.copyBytes(response.length()-8, 8);

        MposLog.debug("my mac:" + EmvTrader.bytesToHex(devMac));
        for (int i = 0; i < myMac.length; ++i) {
            if (devMac[i] != myMac[i]) {
                service.onError(MPOSService.Error.MAC_ERROR);
                return;
            }
        }

        // trackblock takes the length byte at offset 2 together with its trackLen data bytes, so
        // it is trackLen+1 bytes long.
        int trackLen = EmvTrader.bytesToInt(new byte[]{response.getByte(2)});
        String separationDatal = EmvTrader.bytesToHex(response.copyBytes(2, trackLen+1));

        // Fixed fields after the track block: 12 bytes read into track, 8 into psamId, 10 into
        // posId and 8 into pin. The track bytes are reported under pinblock and the pin bytes
        // under macblock.
        String track =EmvTrader.bytesToHex(response.copyBytes(3+trackLen, 12));
        String psamId = EmvTrader.bytesToHex(response.copyBytes(15+trackLen, 8));
        String posId = EmvTrader.bytesToHex(response.copyBytes(23+trackLen, 10));
        String pin = EmvTrader.bytesToHex(response.copyBytes(33+trackLen, 8));


        int index = 42+trackLen;
        // The format ID length is at 41+trackLen and its text starts at 42+trackLen. The fields
        // after it each carry their own length byte.
        byte formatIdLen = response.getByte(41+trackLen);

        String formatId = new String(response.copyBytes(index, formatIdLen));
        index =  index+formatIdLen;
        byte panLen = response.getByte(index++);
        String pan = new String(response.copyBytes(index, panLen));
        index+= panLen;

        byte expDateLen = response.getByte(index++);
        String expDate = new String(response.copyBytes(index, expDateLen));
        index+= expDateLen;

        byte serviceCodeLen = response.getByte(index++);
        String serviceCode = new String(response.copyBytes(index, serviceCodeLen));
        index+= serviceCodeLen;

        byte holderNameLen = response.getByte(index++);
        String holderName = new String(response.copyBytes(index, holderNameLen));
        index += holderNameLen;

        MposLog.debug("countLen: "+countLen+", index: "+index);
        String code = "";
        // The optional code is read only when at least one byte remains before the 8 MAC bytes;
        // otherwise activateCode is empty.
        if (index < countLen-8) {
            byte codeLen = response.getByte(index);
            code = EmvTrader.bytesToHex(response.copyBytes(index+1, codeLen));
            index += 1+codeLen;
        }

        res.put("formatID", formatId);
        res.put("maskedPAN", pan);
        res.put("expiryDate", expDate);
        res.put("cardholderName", holderName);
        res.put("serviceCode", serviceCode);
        res.put("trackblock", separationDatal);
        res.put("psamId", psamId);
        res.put("posId", posId);
        res.put("pinblock", track);
        res.put("macblock", pin);
        res.put("activateCode", code);

        service.onDoPollCardResult(doPollCardResult,res);
    }

    /**
     * Builds the same packet as buildCommand plus one extra byte before the MAC, taken from
     * randomStr (01 when empty). It sends 0x10/0x10, tells the service it is waiting on the user,
     * and returns the reply after up to tout.
     */
    private ResponseFrame buildRandomCommand(final int f, final String c, final String b, final String a, final int tout, final String randomStr, DeviceLink commander) {
        MposLog.debug(">>>random: " + c);
        byte[] func = new byte[]{(byte) f};
        byte[] account = c.getBytes();
        byte[] midAccount = new byte[0];
        byte[] name = new byte[0];
        if (b != null && !"".equals(b)) {
            midAccount = b.getBytes();
        }
        byte[] origin = a.getBytes();
        int sumLen = func.length + account.length + midAccount.length + name.length + origin.length;
        MposLog.debug("r leng: " + account.length);
        // Size is sumLen (function byte plus the three strings' bytes) + 4 length bytes + 1 random
        // byte + 8 MAC bytes. For c 1234, empty b and a AB: sumLen is 7 and the packet is 20
        // bytes, with the random byte at 11 and the MAC at 12 to 19.
        byte[] total = new byte[sumLen+8+5];
        System.arraycopy(func, 0, total, 0, func.length);
        int blockStartIdx = func.length;
        // func is one byte, so index 1 is the same as blockStartIdx and the account length always
        // lands right after the function byte.
        total[1] = (byte) account.length;
        System.arraycopy(account, 0, total, blockStartIdx+1, account.length);
        blockStartIdx = blockStartIdx + account.length+1;
        total[blockStartIdx] = (byte) midAccount.length;
        System.arraycopy(midAccount, 0, total, blockStartIdx+1, midAccount.length);
        blockStartIdx = blockStartIdx + midAccount.length+1;
        total[blockStartIdx] = (byte) origin.length;
        System.arraycopy(origin, 0, total, blockStartIdx+1, origin.length);
        blockStartIdx = blockStartIdx + origin.length+1;
        total[blockStartIdx] = (byte) name.length;
        System.arraycopy(name, 0, total, blockStartIdx+1, name.length);
        blockStartIdx = blockStartIdx + name.length+1;
        String s = randomStr;
        if (s == null || "".equals(s))
            s = "01";
        // Only the first byte of the decoded randomStr is used.
        byte[] c2 = EmvTrader.hexToBytes(s);
        total[blockStartIdx] = c2[0];
        blockStartIdx = blockStartIdx + 1;
        MposLog.debug("x 之前");
        // The MAC covers exactly the bytes before it, sumLen+5 of them, 12 in the example above.
        byte[] x = PacketFrame.padAndMac(total, sumLen + 4+1);
        MposLog.debug("x 之后");
        System.arraycopy(x, 0, total, blockStartIdx, 8);

        CommandPacket block1 = new CommandPacket(0x10, 0x10, tout, total);
        commander.sendCommand(block1);
        service.onRequestWaitingUser();
        ResponseFrame frame = commander.receiveCommandResult(tout);

        return frame;
    }



    /**
     * Writes the function byte, then c, b (empty when null or empty) and a each as a one-byte
     * length plus bytes, then an empty name block, then an 8-byte MAC. Each length is cut to a
     * byte, so strings are assumed to be under 256 bytes.
     */
    private ResponseFrame buildCommand(final int f, final String c, final String b, final String a,final int tout, DeviceLink commander) {
        MposLog.debug(">>>random: " + c);
        byte[] func = new byte[]{(byte) f};
        byte[] account = c.getBytes();
        byte[] midAccount = new byte[0];
        byte[] name = new byte[0];
        if (b != null && !"".equals(b)) {
            midAccount = b.getBytes();
        }
        byte[] origin = a.getBytes();
        int sumLen = func.length + account.length + midAccount.length + name.length + origin.length;
        MposLog.debug("r leng: " + account.length);
        // Size is sumLen + 4 length bytes + 8 MAC bytes. For c 1234, empty b and a AB it is 7+12 =
        // 19 bytes, and the MAC fills bytes 11 to 18.
        byte[] total = new byte[sumLen+8+4];
        System.arraycopy(func, 0, total, 0, func.length);
        int blockStartIdx = func.length;
        total[1] = (byte) account.length;
        System.arraycopy(account, 0, total, blockStartIdx+1, account.length);
        blockStartIdx = blockStartIdx + account.length+1;
        total[blockStartIdx] = (byte) midAccount.length;
        System.arraycopy(midAccount, 0, total, blockStartIdx+1, midAccount.length);
        blockStartIdx = blockStartIdx + midAccount.length+1;
        total[blockStartIdx] = (byte) origin.length;
        System.arraycopy(origin, 0, total, blockStartIdx+1, origin.length);
        blockStartIdx = blockStartIdx + origin.length+1;
        total[blockStartIdx] = (byte) name.length;
        System.arraycopy(name, 0, total, blockStartIdx+1, name.length);
        blockStartIdx = blockStartIdx + name.length+1;

        MposLog.debug("x 之前");
        // The MAC covers the sumLen+4 bytes before it, 11 in the example, and is copied in right
        // after the name block.
        byte[] x = PacketFrame.padAndMac(total, sumLen + 4);
        MposLog.debug("x 之后");
        System.arraycopy(x, 0, total, blockStartIdx, 8);

        CommandPacket block1 = new CommandPacket(0x10, 0x10, tout, total);
        commander.sendCommand(block1);
        service.onRequestWaitingUser();
        ResponseFrame frame = commander.receiveCommandResult(tout);
        return frame;
    }
    /**
     * Setting false is what ends pollCardTrade's loop with a false result.
     */
    public void setInProgress(boolean e) {
        inProgress = e;
    }
    /**
     * Overrides the mode used in later trade requests and posID parsing until
     * handleCardTradeResponse stores a new one.
     */
    public void setEncryptMode(int emode) {
        this.encryptMode = emode;
    }

}
