package com.albelor.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The Albelor reader's SDK: one service per process ({@link #getInstance}) over the Bluetooth link
 * {@link #driver}. The card, EMV and device commands run on one worker thread, one after another;
 * what they learn comes back to the listener on the Handler given to {@link #initListener}. The
 * kernel waits on the app for the EMV application, the PIN and the host's online answer: those
 * come through {@link #selectEmvApp}, {@link #sendPin} / {@link #cancelPin} and
 * {@link #sendGarviTraResult}.
 */
public class MPOSService {

    /**
     * Only Bluetooth is offered; getInstance gives the same service whatever mode is passed.
     */
    public enum CommunicationMode {
        BLUETOOTH
    }

    public enum BTCONNTYPE {
        AUTO
    }

    public enum CardTradeMode {
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        ONLY_TAP_CARD,
        SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD
    }

    public enum Display {
        PIN_OK,
        PLEASE_WAIT,
        PROCESSING,
        READING_CARD,
        TRANSACTION_TERMINATED
    }

    public enum DoPollCardResult {
        ICC,
        MCR,
        NFC_OFFLINE,
        NFC_ONLINE,
        BAD_SWIPE,
        NFC_DECLINED,
        NO_RESPONSE,
        NOT_ICC,
        NO_UPDATE_WORK_KEY,
        NONE,
        PLEASE_SEE_PHONE,
        PLEASE_TRY_AGAIN,
        TERMINATED,
        TRY_ANOTHER_CARD,
        TRY_ANOTHER_INTERFACE
    }

    public enum DoTransactionType {
        Clear,
        GetAll,
        GetOne,
        ClearOne,
        ClearLast,
        ClearOneByBatchID,
        GetOneByBatchID
    }

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum Error {
        TIMEOUT,
        UNKNOWN,
        MAC_ERROR,
        ICC_ONLINE_TIMEOUT,
        CMD_NOT_AVAILABLE,
        COMM_ERROR,
        CMD_TIMEOUT,
        DEVICE_BUSY,
        DEVICE_RESET,
        INPUT_INVALID_FORMAT
    }

    public enum TransCtlFlag {
        Default,
        FORCE_ONLINE,
        READ_CARD_LOG,
        ENCRYPT_TRACK
    }

    public enum TransactionResult {
        APPROVED,
        CANCEL,
        CAPK_FAIL,
        DECLINED,
        DEVICE_ERROR,
        FALLBACK,
        TERMINATED,
        SELECT_APP_FAIL,
        NOT_ICC,
        NFC_TERMINATED,
        MISSING_MANDATORY_DATA,
        CARD_NOT_SUPPORTED,
        CARD_REMOVED,
        CARD_BLOCKED_OR_NO_EMV_APPS,
        INVALID_ICC_DATA,
        TRADE_LOG_FULL
    }

    /**
     * The transaction types, each with the EMV transaction type (tag 9C) the kernel is given.
     */
    public enum TransactionType {
        ADMIN("66"),
        CASH("01"),
        CASHBACK("09"),
        CASHDEPOSIT("21"),
        ECQ_CASH_LOAD("63"),
        ECQ_CASH_LOAD_VOID("17"),
        ECQ_DESIGNATED_LOAD("60"),
        ECQ_INQUIRE_LOG("31"),
        ECQ_UNDESIGNATED_LOAD("62"),
        GOODS("00"),
        INQUIRY("30"),
        PAYMENT("00"),
        PREAUTH("03"),
        PBOCLOG("31"),
        REFUND("20"),
        SALE("00"),
        SERVICES("00"),
        TRANSFER("40"),
        UPDATE_PIN("70");

        private final String code;

        TransactionType(String code) {
            this.code = code;
        }
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        UPDATE_PACKET_VEFIRY_ERROR,
        UPDATE_PACKET_LEN_ERROR,
        UPDATE_LOWPOWER,
        UPDATING,
        USB_RECONNECTING
    }

    public enum UpdateEMVResult {
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        UPDATE_EMV_AID_FAIL,
        UPDATE_EMV_CAPK_FAIL,
        UPDATE_EMV_TERMIANL_CFG_FAIL,
        UPDATE_EMV_ADDITIONAL_AID_FAIL
    }

    /**
     * What the service reports. Every callback does nothing unless overridden.
     */
    public interface MPOSServiceListener {
        default void onRequestMposConnected() {}

        default void onRequestMposDisconnected() {}

        default void onRequestNoMposDetected() {}

        default void onRequestNoMposDetectedUnbond() {}

        default void onDoPollCardResult(DoPollCardResult result, Hashtable<String, String> data) {}

        default void onRequestTransactionResult(TransactionResult result) {}

        default void onRequestDisplay(Display display) {}

        default void onError(Error error) {}

        default void onRequestSetPin() {}

        default void onRequestSelectEmvApp(ArrayList<String> apps) {}

        default void onRequestGarviTra(String tlv) {}

        default void onRequestBatchData(String tlv) {}

        default void onEmvICCExceptionData(String tlv) {}

        default void onReturnReversalData(String tlv) {}

        default void onGetCardNoResult(String cardNo) {}

        default void onRequestWaitingUser() {}

        default void onReturniccCashBack(Hashtable<String, String> data) {}

        default void onReturnGetPinResult(Hashtable<String, String> data) {}

        default void onEncryptData(Hashtable<String, String> data) {}

        default void onMposIdResult(Hashtable<String, String> data) {}

        default void onMposInfoResult(Hashtable<String, String> data) {}

        default void onMposKsnResult(Hashtable<String, String> data) {}

        default void onMposIsCardExist(boolean exists) {}

        default void onMposGenerateSessionKeysResult(Hashtable<String, String> data) {}

        default void onDoEnableSecureCommResult(boolean enabled) {}

        default void onDoGetRandomNumberResult(String random) {}

        default void onGetShutDownTime(String time) {}

        default void onGetSleepModeTime(String time) {}

        default void onSetSleepModeTime(boolean result) {}

        default void onReturnSetSleepTimeResult(boolean result) {}

        default void onSetManagementKey(boolean result) {}

        default void onReturnSendMagicCmd(String result) {}

        default void onReturnCustomConfigResult(boolean result, String config) {}

        default void onGetPosComm(int mode, String name, String data) {}

        default void onDeviceFound(BluetoothDevice device) {}

        default void onRequestDeviceScanFinished() {}

        default void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {}

        default void onReturnUpdateEMVAPPResult(UpdateEMVResult result, int code) {}

        default void onUpdatePosFirmwareResult(UpdateInformationResult result) {}

        default void onBluetoothBoardStateResult(boolean state) {}

        default void onBluetoothBondFailed() {}

        default void onBluetoothBondTimeout() {}

        default void onBluetoothBonded() {}

        default void onBluetoothBonding() {}

        default void onCbcMacResult(String result) {}

        default void onConfirmAmountResult(boolean result) {}

        default void onGetInputAmountResult(boolean result, String amount) {}

        default void onMposDoSetRsaPublicKey(boolean result) {}

        default void onRequestCalculateMac(String result) {}

        default void onRequestFinalConfirm() {}

        default void onRequestIsServerConnected() {}

        default void onRequestSetAmount() {}

        default void onRequestSignatureResult(byte[] result) {}

        default void onRequestUpdateKey(String result) {}

        default void onReturnApduResult(boolean result, String data, int length) {}

        default void onReturnNFCApduResult(boolean result, String data, int length) {}

        default void onReturnSetMasterKeyResult(boolean result) {}

        default void onReturnUpdateEMVRIDResult(boolean result) {}

        default void onSetParamsResult(boolean result, Hashtable<String, Object> params) {}

        default void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> data) {}
    }

    /**
     * Set once by getInstance and never cleared; getMposService returns null until then.
     */
    private static MPOSService instance;

    /** The link to the reader. */
    public final DeviceLink driver;
    public final MposProtocol deviceManager;
    public final EmvTransactionProcessor emvStateHolder;
    private final CardTradeHandler cardTradeHandler;

    /**
     * One thread runs the commands in the order they were queued, so two commands never share the
     * link. As a daemon thread, it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "MPOSService");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These fields are written on the caller's thread and read on the worker and the handler,
     * hence volatile.
     */
    private volatile Handler handler;
    private volatile MPOSServiceListener listener;
    private volatile boolean tradeActive = false;
    private volatile int selectedAppIndex = 0;
    private volatile String pin = "";
    /**
     * The trade mode used when setCardTradeMode is never called: every way of reading a card.
     */
    private volatile CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private volatile EmvOption emvOption = EmvOption.START;
    private volatile String amount = "";
    private volatile String cashbackAmount = "";
    private volatile String currencyCode = "";
    private volatile TransactionType transactionType = TransactionType.GOODS;
    /**
     * In seconds; getOnlineTimeout hands it to the kernel.
     */
    private final int onlineTimeout = 60;

    private MPOSService(DeviceLink driver) {
        this.driver = driver;
        this.deviceManager = new MposProtocol(this);
        this.emvStateHolder = new EmvTransactionProcessor(this);
        this.cardTradeHandler = new CardTradeHandler(this);
        // The service is handed to the link only after the three handlers are built.
        driver.setService(this);
    }

    /**
     * The service, made on first use; its link is classic Bluetooth (RFCOMM).
     */
    public static synchronized MPOSService getInstance(CommunicationMode mode) {
        // The mode is not looked at; the link is always BluetoothPosManager's.
        if (instance == null) {
            instance = new MPOSService(BluetoothPosManager.getInstance());
        }
        return instance;
    }

    public static MPOSService getMposService() {
        return instance;
    }

    // region Set-up and link

    public void setConext(Context context) {
        driver.attachContext(context);
    }

    /**
     * Callbacks go to the listener on the handler; a null listener silences them.
     */
    public void initListener(Handler handler, MPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Opens the link to the reader at the address; the outcome comes as onRequestMposConnected or
     * onRequestNoMposDetected. autoBond bonds the device first; timeout bounds the wait for the link.
     */
    public void connectBluetoothDevice(boolean autoBond, int timeout, int mode, String address) {
        // The link is set up before connect, and the open itself runs on the worker, so this call
        // returns at once.
        driver.setResend(autoBond);
        driver.setRetryCount(timeout);
        driver.setPollMode(mode);
        driver.connect(address);
        worker.execute(() -> {
            if (driver.open2()) {
                post(MPOSServiceListener::onRequestMposConnected);
            } else {
                post(MPOSServiceListener::onRequestNoMposDetected);
            }
        });
    }

    /**
     * Ends the trade under way (a wait for an answer stops) and closes the link, which is reported
     * as onRequestMposDisconnected.
     */
    public void disconnectBT() {
        // The trade is stopped first, so a worker step waiting on the app ends before the link
        // goes.
        stopTrade();
        // Read before close, so a disconnect is reported only when a link was up.
        boolean wasConnected = driver.isConnected();
        driver.close();
        driver.disconnect(driver.getAddress());
        if (wasConnected) {
            post(MPOSServiceListener::onRequestMposDisconnected);
        }
    }

    /**
     * Drops whatever the link holds of bytes not yet read.
     */
    public void clearBluetoothBuffer() {
        driver.onReceiveComplete();
    }

    /**
     * Whether the link is up and waits for no answer.
     */
    public boolean isReady() {
        return driver.isConnected() && driver.isReady();
    }

    // endregion

    // region The trade

    public void setCardTradeMode(CardTradeMode mode) {
        this.cardTradeMode = mode;
    }

    /**
     * Whether the amount has a decimal point; the amount goes to the kernel in minor units either
     * way, so nothing changes.
     */
    public void setAmountPoint(boolean amountPoint) {
    }

    /**
     * The next trade's amount and cashback (digits, minor units), ISO 4217 numeric currency and type.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        this.transactionType = type;
    }

    /**
     * Waits up to timeout for a card of the trade mode and reads it: a swipe and a tap end in
     * onDoPollCardResult with their data, an inserted chip in onDoPollCardResult(ICC), after which
     * {@link #doEmvApp} runs the EMV steps.
     */
    public void doPollCard(int timeout) {
        // Set before the job is queued, so isSessionValid is true as soon as this returns.
        tradeActive = true;
        // The amount, trade mode, type and currency are read when the job runs, not when it is
        // queued.
        worker.execute(() -> cardTradeHandler.pollCardTrade(driver, amount, timeout, cashbackAmount, "",
                TransCtlFlag.Default, "", 0, cardTradeMode, transactionType.code, currencyCode, ""));
    }

    /**
     * Runs the EMV steps on the inserted chip, up to the online request (onRequestGarviTra) and the
     * outcome (onRequestTransactionResult).
     */
    public void doEmvApp(EmvOption option) {
        // Stored before the job is queued; the kernel reads it through getEmvOption.
        this.emvOption = option;
        worker.execute(() -> emvStateHolder.runEmvTransaction(amount, "", "", "", driver, cashbackAmount));
    }

    /**
     * The EMV application chosen from onRequestSelectEmvApp's list, by its position.
     */
    public void selectEmvApp(int index) {
        // The index is stored before the kernel is woken, so it reads the new value.
        selectedAppIndex = index;
        emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.SET);
    }

    /**
     * The PIN block asked for by onRequestSetPin (hex; empty for an empty PIN).
     */
    public void sendPin(String pinBlock) {
        // A null PIN block is kept as empty. Like the other answers, it is stored before the state
        // is set.
        pin = pinBlock == null ? "" : pinBlock;
        emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.SET);
    }

    /**
     * The holder gives no PIN: the reader goes on without one.
     */
    public void cancelPin() {
        emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.CANCEL);
    }

    /**
     * The host's answer to onRequestGarviTra (TLV hex), handed to the card.
     */
    public void sendGarviTraResult(String tlv) {
        // The host data must be in place before SET wakes the kernel.
        emvStateHolder.setOnlineData(tlv);
        emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.SET);
    }

    /**
     * Whether the host can be reached. The kernel goes online without asking, so nothing changes.
     */
    public void isServerConnected(boolean connected) {
    }

    /**
     * The final confirmation of the trade. The kernel asks for none, so nothing changes.
     */
    public void finalConfirm(boolean confirmed) {
    }

    // endregion

    // region Device queries

    public void getMposInfo() {
        worker.execute(() -> deviceManager.doGetDeviceInfo(driver));
    }

    /**
     * Whether a card is in or on the reader; asked on the calling thread.
     */
    public boolean isCardExist(int timeout) {
        // Not queued on the worker; the caller waits for the answer itself.
        return deviceManager.doIsCardExist(driver, timeout);
    }

    /**
     * Loads a work key into the reader; the outcome comes as onRequestUpdateWorkKeyResult.
     */
    public void updateWorkKey(String keyData) {
        worker.execute(() -> deviceManager.setTerminalKey(driver, keyData));
    }

    /**
     * The card data of the last read under the given tags: "tlvDataList" (BER-TLV hex) and "ksn".
     * Mode 0 gives the tags in the clear, mode 1 encrypted under the KSN. Asked on the calling
     * thread, as the callbacks do while the kernel waits on them.
     */
    public Hashtable<String, String> getTlvData(int mode, String tags) {
        Hashtable<String, String> result = new Hashtable<>();
        // The payload is the mode in hex followed by the tag list as given; the answer is awaited
        // for 10.
        driver.sendCommand(new CommandPacket(0x16, 0x30, 10, EmvTrader.hexToBytes(EmvTrader.toHexPadded(mode) + tags)));
        ResponseFrame response = driver.receiveCommandResult(10);
        // checkResponse has already reported the failure; the caller gets an empty table.
        if (!checkResponse(response)) {
            return result;
        }
        List<byte[]> fields = fields(response);
        // A missing field leaves its key out rather than mapping it to an empty string.
        if (fields.size() > 0) {
            result.put("tlvDataList", EmvTrader.bytesToHex(fields.get(0)));
        }
        if (fields.size() > 1) {
            result.put("ksn", EmvTrader.bytesToHex(fields.get(1)));
        }
        return result;
    }

    // endregion

    // region What the handlers ask of the service

    /**
     * Whether a response frame came and its status lets the step go on: 0x24 is success; 0x41 (PIN
     * entry under way), 0x42, 0x43 (card number), 0x49 (no more data) and 0x52 (magnetic data
     * ready) are let through to the caller. No frame is a timeout; the other statuses end the step
     * and are reported.
     */
    public boolean checkResponse(ResponseFrame response) {
        // No frame at all counts as a timeout.
        if (response == null) {
            onError(Error.TIMEOUT);
            return false;
        }
        // The frame's command byte carries the status. In hex, the other cases are 37 = 0x25, 38 =
        // 0x26, 40 = 0x28 and 81 = 0x51.
        switch (response.getCommand()) {
            case 0x24:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x49:
            case 0x52:
                return true;
            case 37:
                onError(Error.CMD_TIMEOUT);
                return false;
            case 38:
                onRequestTransactionResult(TransactionResult.DEVICE_ERROR);
                return false;
            case 40:
                onRequestTransactionResult(TransactionResult.TERMINATED);
                return false;
            case 81:
                onRequestTransactionResult(TransactionResult.CARD_REMOVED);
                return false;
            default:
                MposLog.warn("[MPOSService] status " + response.getCommand());
                onError(Error.UNKNOWN);
                return false;
        }
    }

    /**
     * The reader's next frame, for a step that answers more than once.
     */
    public ResponseFrame readNextResponse(DeviceLink link) {
        // Waits as long as the link's own timeout.
        return link.receiveCommandResult(link.getTimeout());
    }

    /**
     * Returns the link to idle after a failed exchange: its unread bytes are dropped.
     */
    public void resetDevice(DeviceLink link) {
        // Unread bytes are dropped before the link is marked ready, so the next command does not
        // read a failed exchange's leftovers.
        link.onReceiveComplete();
        link.setReady(true);
    }

    /**
     * Whether the trade still runs: it starts with doPollCard and ends with disconnectBT.
     */
    public boolean isSessionValid() {
        return tradeActive;
    }

    /**
     * Always the opposite of isSessionValid.
     */
    public boolean isStopped() {
        return !tradeActive;
    }

    /**
     * Whether the session keys being made are the PIN key's; the service asks for none.
     */
    public boolean isPinKeySession() {
        // Always false.
        return false;
    }

    public EmvOption getEmvOption() {
        return emvOption;
    }

    public int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    /**
     * Seconds the kernel waits for the host's answer.
     */
    public int getOnlineTimeout() {
        return onlineTimeout;
    }

    public String getPin() {
        return pin;
    }

    public void clearPin() {
        pin = "";
    }

    /**
     * The chip's kind as the reader tells it (1 or 2); the kernel's steps are the same for both.
     */
    public void setIccType(int type) {
    }

    /**
     * Calls the listener's callback of that name that takes no arguments.
     */
    public void invokeCallback(String methodName) {
        // Only public methods of the listener interface with no parameters are found. If the
        // listener is null when the post runs, nothing is called and nothing is logged.
        post(l -> {
            try {
                MPOSServiceListener.class.getMethod(methodName).invoke(l);
            } catch (ReflectiveOperationException e) {
                MposLog.warn("[MPOSService] no callback " + methodName);
            }
        });
    }

    // endregion

    // region Callbacks from the handlers, passed to the listener

    public void onRequestMposDisconnected() {
        // The trade is stopped before the listener hears of the disconnect.
        stopTrade();
        post(MPOSServiceListener::onRequestMposDisconnected);
    }

    public void onDoPollCardResult(DoPollCardResult result, Hashtable<String, String> data) {
        post(l -> l.onDoPollCardResult(result, data));
    }

    public void onRequestTransactionResult(TransactionResult result) {
        post(l -> l.onRequestTransactionResult(result));
    }

    public void onRequestDisplay(Display display) {
        post(l -> l.onRequestDisplay(display));
    }

    public void onError(Error error) {
        post(l -> l.onError(error));
    }

    public void onRequestSetPin() {
        post(MPOSServiceListener::onRequestSetPin);
    }

    public void onRequestSelectEmvApp(ArrayList<String> apps) {
        post(l -> l.onRequestSelectEmvApp(apps));
    }

    public void onRequestGarviTra(String tlv) {
        post(l -> l.onRequestGarviTra(tlv));
    }

    public void onRequestBatchData(String tlv) {
        post(l -> l.onRequestBatchData(tlv));
    }

    public void onEmvICCExceptionData(String tlv) {
        post(l -> l.onEmvICCExceptionData(tlv));
    }

    public void onReturnReversalData(String tlv) {
        post(l -> l.onReturnReversalData(tlv));
    }

    public void onGetCardNoResult(String cardNo) {
        post(l -> l.onGetCardNoResult(cardNo));
    }

    public void onRequestWaitingUser() {
        post(MPOSServiceListener::onRequestWaitingUser);
    }

    public void onReturniccCashBack(Hashtable<String, String> data) {
        post(l -> l.onReturniccCashBack(data));
    }

    public void onReturnGetPinResult(Hashtable<String, String> data) {
        post(l -> l.onReturnGetPinResult(data));
    }

    public void onEncryptData(Hashtable<String, String> data) {
        post(l -> l.onEncryptData(data));
    }

    public void onMposIdResult(Hashtable<String, String> data) {
        post(l -> l.onMposIdResult(data));
    }

    public void onMposInfoResult(Hashtable<String, String> data) {
        post(l -> l.onMposInfoResult(data));
    }

    public void onMposKsnResult(Hashtable<String, String> data) {
        post(l -> l.onMposKsnResult(data));
    }

    public void onMposIsCardExist(boolean exists) {
        post(l -> l.onMposIsCardExist(exists));
    }

    public void onMposGenerateSessionKeysResult(Hashtable<String, String> data) {
        post(l -> l.onMposGenerateSessionKeysResult(data));
    }

    public void onDoEnableSecureCommResult(boolean enabled) {
        post(l -> l.onDoEnableSecureCommResult(enabled));
    }

    public void onDoGetRandomNumberResult(String random) {
        post(l -> l.onDoGetRandomNumberResult(random));
    }

    public void onGetShutDownTime(String time) {
        post(l -> l.onGetShutDownTime(time));
    }

    public void onGetSleepModeTime(String time) {
        post(l -> l.onGetSleepModeTime(time));
    }

    public void onSetSleepModeTime(boolean result) {
        post(l -> l.onSetSleepModeTime(result));
    }

    public void onReturnSetSleepTimeResult(boolean result) {
        post(l -> l.onReturnSetSleepTimeResult(result));
    }

    public void onSetManagementKey(boolean result) {
        post(l -> l.onSetManagementKey(result));
    }

    /**
     * The reader's answer to a loaded key, which is how updateWorkKey's outcome comes.
     */
    public void onSetTerminalKeyResult(boolean result) {
        // The reader's yes or no becomes UPDATE_SUCCESS or UPDATE_FAIL; no other result comes this
        // way.
        post(l -> l.onRequestUpdateWorkKeyResult(
                result ? UpdateInformationResult.UPDATE_SUCCESS : UpdateInformationResult.UPDATE_FAIL));
    }

    public void onCheckRsaResult(boolean result) {
        // Only logged; the listener is not told.
        MposLog.info("[MPOSService] RSA check: " + result);
    }

    public void onReturnSendMagicCmd(String result) {
        post(l -> l.onReturnSendMagicCmd(result));
    }

    public void onReturnCustomConfigResult(boolean result, String config) {
        post(l -> l.onReturnCustomConfigResult(result, config));
    }

    public void onGetPosComm(int mode, String name, String data) {
        post(l -> l.onGetPosComm(mode, name, data));
    }

    public void onDeviceFound(BluetoothDevice device) {
        post(l -> l.onDeviceFound(device));
    }

    public void onRequestDeviceScanFinished() {
        post(MPOSServiceListener::onRequestDeviceScanFinished);
    }

    // endregion

    /**
     * Stops the card wait and lets the kernel's waits on the app end.
     */
    private void stopTrade() {
        // The card wait and the kernel's waits are both ended. A later doPollCard sets tradeActive
        // again.
        tradeActive = false;
        cardTradeHandler.setInProgress(false);
        emvStateHolder.setTradeState(EmvTransactionProcessor.TradeState.CANCEL);
    }

    /**
     * The fields of a response after its result byte: a count, then each field's length (two bytes,
     * low first) and value.
     */
    private static List<byte[]> fields(ResponseFrame response) {
        byte[] raw = response.getRawBytes();
        List<byte[]> fields = new ArrayList<>();
        // Bytes 0 to 6 come before the count at byte 7, and fields start at byte 8. The last byte
        // is never part of a field. A frame of 7 bytes or fewer has no fields.
        int count = raw.length > 7 ? raw[7] & 0xFF : 0;
        int index = 8;
        // Parsing stops once fewer than two length bytes remain before the last byte, even if the
        // count says more.
        for (int i = 0; i < count && index + 2 <= raw.length - 1; i++) {
            // Two bytes, low first: 0x03 0x00 is 3, and 0x00 0x01 is 256.
            int length = (raw[index] & 0xFF) + (raw[index + 1] & 0xFF) * 256;
            index += 2;
            // A field that would run into the last byte ends parsing; the fields before it are
            // kept.
            if (index + length > raw.length - 1) {
                break;
            }
            byte[] value = new byte[length];
            System.arraycopy(raw, index, value, 0, length);
            fields.add(value);
            index += length;
        }
        return fields;
    }

    private void post(Consumer<MPOSServiceListener> callback) {
        // The handler is read once, so a concurrent initListener cannot split one post between two
        // handlers.
        Handler target = handler;
        Runnable call = () -> {
            // The listener is read when the call runs, so one cleared in between gets nothing.
            MPOSServiceListener current = listener;
            if (current != null) {
                callback.accept(current);
            }
        };
        // With no handler, the callback runs at once on the posting thread, often the worker.
        if (target == null) {
            call.run();
        } else {
            target.post(call);
        }
    }
}
