/*
 * Drives a card trade on a payment terminal reached over a UART. Callers set trade parameters with
 * setTradeParams, then call startTradeWithTimeout, which waits out any disconnect in progress,
 * refuses while a session is flagged as running, checks the amounts and hands the trade to an
 * EmvTrader. Business modes map to numeric message codes that scheduleMessage hands to
 * TaskExecutor, and handleMessage acts on a few of them. disconnect is the shared reset: it closes
 * the connection and clears per-trade fields, and the wait loops poll its
 * DISCONNECTING/DISCONNECTED states, while lower-level helpers build hex command frames, send them
 * over the UART and judge replies through checkResponse.
 */
package com.gardazo.xpos;

import android.os.Looper;

import com.gardazo.xpos.utils.TaskExecutor;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Service {


/**
 * Static, so it switches every instance at once: when true, startTrade goes through
 * doKeyboardTrade's amount checks and doEmvTrade starts emvApp directly; when false, startTrade
 * skips the checks and doEmvTrade goes through setAmount.
 */
private static boolean useDirectFlow = true;
/**
 * Progress of disconnect(): DISCONNECTING only while the close runs, DISCONNECTED after it. The
 * wait loops in dispatchBusinessMode and waitForPosReady poll this, and the starting value UNKNOW
 * makes them give up.
 */
private  DisconnectState disconnectState = DisconnectState.UNKNOW;
 
 public  enum DisconnectState {
	 UNKNOW, DISCONNECTING, DISCONNECTED,

 }
 


/**
 * Cleared to "" by each disconnect and passed through to startEmvTrade.
 */
private String pendingData = "";

private int tryCount = 0;
private boolean closeOnDisconnect = true;
/**
 * RESETING while a device-busy reset (message 30020) is pending; dispatchBusinessMode ignores
 * every request until handleMessage sets RESETED.
 */
private ResetState resetState = ResetState.INIT;
private String posId;
/**
 * Last message code chosen by dispatchBusinessMode or scheduleMessage; dispatchBusinessMode
 * schedules whatever value it holds after its switch.
 */
private int pendingMsg = 0;
private TradeListener listener;
protected DoEmvApp emvApp;
/**
 * Either "" before setOnlineFlag is called, or "01"/"00".
 */
private String onlineFlag = "";
private boolean ready;
Hashtable<String,String> resultMap = new Hashtable<String, String>();
public enum ResetState {
    INIT,RESETING,RESETED
 
}
/**
 * Two hex digits from toTransactionCode, e.g. "04" for CASHBACK. It is null until setTradeParams
 * runs, and checkAmount and doKeyboardTrade call equals on it, so setTradeParams must come before
 * any trade start.
 */
private String transactionCode;
private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
private String terminalType = "";
/**
 * True means a session is already marked as running; waitForPosReady and dispatchBusinessMode then
 * start a reset instead of a new request. dispatchBusinessMode sets it when it accepts a request.
 */
private boolean posExistFlag = false;
private String amount = "";
private boolean keyboardMode = false;
private String terminalTime = "";
/**
 * Trade timeout handed to startEmvTrade; startTradeWithTimeout overwrites the default of 60.
 */
private int timeOutSet = 60;
protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;
private boolean keyboardEnabled = true;
private String keyIndex = "";
private String keyData = "";
/**
 * Set when checkAmount sees the amount "FFFFFFFF" or through setPosExistFlag2; checkAmount and
 * disconnect clear it.
 */
private boolean amountFlag = false;

private int timeout;
private int retryTimes = 0;
private String command;
private EmvTrader emvTrader;
private  KeyboardController keyboardTrader;
private boolean debitOrCreditMode = false;
private String kernelInfo = "";
/**
 * Static bridge that lets the task built in scheduleMessage reach the private handleMessage of the
 * given instance.
 */
public static  void dispatch(Service service,int pending) {
	service.handleMessage(pending);
}
private POSUart uart;
private Vpos vpos;
private String tradeAmount = "";
private String responseData ="";

/**
 * Returns false without touching trade fields when waitForPosReady fails, for instance while a
 * session is flagged as running. Otherwise resets the retry count, stores the timeout and returns
 * what startTrade returns; with useDirectFlow false that is always false even though the trade was
 * started.
 */
public  boolean startTradeWithTimeout(int timeOutSet) {
if(!waitForPosReady()){
	System.out.println(111);
	return false;
}
tryCount = 0;

	this.timeOutSet = timeOutSet;

	// Ends up COMMON unless debitOrCreditMode forces IS_DEBIT_OR_CREDIT.
	setDoTradeMode(QPOSService.DoTradeMode.COMMON);
	return startTrade();

}


private void clearPending(int pending) {
	
}

public void setDoTradeMode(QPOSService.DoTradeMode value) {
	if (debitOrCreditMode) {
		doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
	} else {
		doTradeMode = value;
	}
}

private void setPendingMsg(int msg) {
	pendingMsg = msg;
	
}
    /**
     * Turns a business request into a message code and schedules it. It first waits for a running
     * disconnect, up to 201 sleeps of 10 ms (about 2 s), then drops the request while a reset is
     * pending. If a session is already flagged it starts a reset instead: marks RESETING,
     * disconnects and records 30020.
     */
    private void dispatchBusinessMode(BusinessMode mode) {
		if(disconnectState == DisconnectState.DISCONNECTING){
    		int t = 0;
    		while(disconnectState != DisconnectState.DISCONNECTED){
    			if(disconnectState == DisconnectState.UNKNOW)return;
    			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
    			if(t == 200)break;
    			t++;
    		}
    	}
    	// A request arriving during a reset is dropped, not queued.
    	if(resetState == ResetState.RESETING)return;
		resetState = ResetState.INIT;
    	// On this path the method ends after recording 30020; only the else branch calls
    	// scheduleMessage.
    	if(isPosExist()){
    		resetState = ResetState.RESETING;
    		disconnect("onDoTrade(DDDD)");
    		clearPending(30020);
    		setPendingMsg(30020);
    	}else {
    		 
    		// Marks the session as running before scheduling, so a second request arriving now
    		// takes the reset path above.
    		setPosExistFlag(true); 
	        // Each case only picks a code. BusinessMode_DO_MAFIRE has no case, so it leaves
	        // pendingMsg at its previous value and that code is scheduled again. handleMessage
	        // acts only on 30001, 30059, 30020, 30003 and 30029; every other code chosen here
	        // reaches its default branch and does nothing.
	        switch (mode) {
			case BusinessMode_IS_CARD_EXIST:
				clearPending(30004);
	            setPendingMsg(30004);
				break;
			case BusinessMode_DO_TRADE:
				 clearPending(30001);
		            setPendingMsg(30001);
				break;
			case BusinessMode_GET_POS_ID:
				 clearPending(30005);
		         setPendingMsg(30005);
				break;
			case BusinessMode_UPDATE_EmvCAPK:
				 clearPending(30067);
		         setPendingMsg(30067);
				break;
			case BusinessMode_UPDATE_EmvAPP:
				 clearPending(30068);
		         setPendingMsg(30068);
				break;
			case BusinessMode_GET_POS_INFO:
				 clearPending(30006);
		         setPendingMsg(30006);
				break;
			case BusinessMode_UPDATE_RSA:
				 clearPending(30069);
		         setPendingMsg(30069);
				break;
			case BusinessMode_GENERATE_SESSIOIN_KEYS:
				 clearPending(30070);
		         setPendingMsg(30070);
				break;
			case BusinessMode_GET_PIN:
				 clearPending(30009);
		         setPendingMsg(30009);
				break;
			case BusinessMode_POWER_ON_ICC:
				 clearPending(30012);
		         setPendingMsg(30012);
				break;
			case BusinessMode_POWER_OFF_ICC:
				 clearPending(30013);
		         setPendingMsg(30013);
				break;
			case BusinessMode_SEND_APDU:
				 clearPending(30014);
		         setPendingMsg(30014);
				break;
			case BusinessMode_SET_SLEEP_TIME:
				 clearPending(30015);
		         setPendingMsg(30015);
				break;
			case BusinessMode_UPDATE_FIRMWARE:
				clearPending(30007);
		        setPendingMsg(30007);
				break;
			case BusinessMode_DO_TRADE_QF:
				clearPending(30002);
		        setPendingMsg(30002);
				break;
			case BusinessMode_SIGNATURE:
				 clearPending(30008);
		         setPendingMsg(30008);
				break;
			case BusinessMode_GET_POS_CARDNO:
				 clearPending(30016);
		         setPendingMsg(30016);
				break;
			case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
				 clearPending(30017);
		         setPendingMsg(30017);
				break;
			case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
				 clearPending(30018);
		         setPendingMsg(30018);
				break;
			case BusinessMode_UPDATE_WORKKEY:
				 clearPending(30061);
			     setPendingMsg(30061);
				break;
			case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
				 clearPending(30040);
				 setPendingMsg(30040);
				break;
			case BusinessMode_CALCULATE_MAC:
				 clearPending(30019);
				 setPendingMsg(30019);
				 break;
			case BusinessMode_UPDATE_EMV_APP_CONFIG:
				 clearPending(30021);
				 setPendingMsg(30021); 
				 break;
			case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
				 clearPending(30022);
				 setPendingMsg(30022); 
				 break;
			case BusinessMode_READ_EMV_APP_CONFIG:
				 clearPending(30024);
				 setPendingMsg(30024); 
				break;
			case BusinessMode_READ_EMV_CAPK_CONFIG:
				 clearPending(30025);
				 setPendingMsg(30025); 
				break;
			case BusinessMode_UPDATE_EMV_CONFIG:
				 clearPending(30023);
				 setPendingMsg(30023); 
				 break;
			case BusinessMode_GET_ICC_EMV_DATA:
				 clearPending(30026);
				 setPendingMsg(30026);  
				 break;
			case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
				 clearPending(30034);
				 setPendingMsg(30034);  
				 break;
			case BusinessMode_DO_INTO_MENU:
				 clearPending(30035);
				 setPendingMsg(30035);  
				 break;
			case BusinessMode_DO_UPDATE_MASTER_KEY:
				 clearPending(30036);
				 setPendingMsg(30036);  
				 break;
			case BusinessMode_DO_UPDATE_MASTER_KEY_2:
				 clearPending(30037);
				 setPendingMsg(30037);  
				 break;
			case BusinessMode_DO_UPDATE_MASTER_KEY_3:
				 clearPending(30038);
				 setPendingMsg(30038);  
				 break;
			case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
				 clearPending(30042);
				 setPendingMsg(30042);  
				 break;
			case BusinessMode_DO_PINKEY_TDES:
				 clearPending(30039);
				 setPendingMsg(30039);  
				 break;
			case BusinessMode_SET_MASTER_KEY:
				 clearPending(30027);
				 setPendingMsg(30027);  
				 break;
			case BusinessMode_VIPOS_BATCH_SEND_APDU:
				 clearPending(30028);
				 setPendingMsg(30028);
				 break;
			case BusinessMode_SAVE_USER_DATA:
				 clearPending(30030);
				 setPendingMsg(30030);
				 break;
			case BusinessMode_READ_USER_DATA:
				 clearPending(30031);
				 setPendingMsg(30031);
				 break;
			case BusinessMode_UPGRADE_CPU:
				 clearPending(30032);
				 setPendingMsg(30032);
				 break;
			case BusinessMode_SET_MerchantID:
				 clearPending(30043);
				 setPendingMsg(30043);
				 break;
			case BusinessMode_SET_TerminalID:
				 clearPending(30044);
				 setPendingMsg(30044);
				 break;
			case BusinessMode_SET_TerminalMerchantID:
				 clearPending(30050);
				 setPendingMsg(30050);
				 break;
			case BusinessMode_Get_Input_Amount:
				 clearPending(30045);
				 setPendingMsg(30045);
				 break;
			case BusinessMode_SET_SystemDateTime:
				 clearPending(30046);
				 setPendingMsg(30046);
				 break;
			case BusinessMode_POWER_ON_NFC:
				 clearPending(30047);
				 setPendingMsg(30047);
				 break;
			case BusinessMode_SEND_APDU_NFC:
				 clearPending(30048);
				 setPendingMsg(30048);
				 break;
			case BusinessMode_POWER_OFF_NFC:
				 clearPending(30049);
				 setPendingMsg(30049);
				 break;
			
			case BusinessMode_getMagneticTrackPlaintext:
				clearPending(30051);
				 setPendingMsg(30051);
				 break;
			case BusinessMode_4011:
				clearPending(30052);
				setPendingMsg(30052);
				break;
			case BusinessMode_CBC_MAC:
				clearPending(30053);
				setPendingMsg(30053);
				break;
			case BusinessMode_READ_BUSINESS_CARD:
				clearPending(30054);
				setPendingMsg(30054);
				break;
			case BusinessMode_WRITE_BUSINESS_CARD:
				clearPending(30055);
				setPendingMsg(30055);
				break;
			case BusinessMode_Confirm_Amount:
				clearPending(30056);
				setPendingMsg(30056);
				break;
			case BusinessMode_GET_PIN1071:
				clearPending(30057);
				setPendingMsg(30057);
				break;
			case BusinessMode_CUSTOM_INPUT_DISPLAY:
				clearPending(30058);
				setPendingMsg(30058);
				break;
			case BusinessMode_DO_TRADE_BY_GOOD:
				clearPending(30059);
				setPendingMsg(30059);
				break;
			case BusinessMode_DO_EncryptData:
				clearPending(30060);
				setPendingMsg(30060);
				break;
			case BusinessMode_SEND_String_APDU:
				clearPending(30063);
				setPendingMsg(30063);
				break;
			default:
				break;
			}
	       
      
    	// Passes pendingMsg, e.g. 30001 for BusinessMode_DO_TRADE, which handleMessage turns into
    	// startTrade.
    	scheduleMessage(pendingMsg);
    	}
	}
    /**
     * Records msg as pending and hands TaskExecutor a task that calls dispatch for this instance;
     * msg is final so the task captures its value. The Thread subclass is passed only as the task
     * object.
     */
    private void scheduleMessage(final int msg){

    	clearPending(msg);
    	
    	setPendingMsg(msg);
    	
    	TaskExecutor.getInstance().execute(new Thread(){
    		@Override
    		public void run() {
				Service.dispatch(Service.this, msg);
			}
    	});
    	
    }
    /**
     * Acts on the five codes below and ignores any other value. A failing trade step closes the
     * connection.
     */
    private void handleMessage(int msg) {
		switch (msg) {
			// do trade
			case 30001:
	        	
	            try {

							startTrade();

	            } catch (Exception e) {

	                disconnect("MSG_DO_TRADE");
	                // errorMessage only returns a string, which is discarded here; the disconnect
	                // is the visible effect.
	                this.errorMessage(Error.UNKNOWN);
	            }

	            break;
			// do trade by good
			case 30059:

				try {
					startTrade();

				} catch (Exception e) {
					disconnect("MSG_DO_TRADE_BY_GOOD");
					this.errorMessage(Error.UNKNOWN);
				}

				break;
	    
	        // exit trade
	        case 30020:
	        	// Reset path: disconnectPos closes, queries the device once and closes again, then
	        	// disconnect runs; an exception still ends in disconnect.
	        	try {
					this.errorMessage(Error.DEVICE_BUSY);
	        		disconnectPos();
	                disconnect("MSG_EXIT_TRADE");
	        	} catch (Exception e) {
	        		disconnect("MSG_EXIT_TRADE222");
	        		this.errorMessage(Error.UNKNOWN);

	        	}
	        	// Set whether or not the steps above threw, so dispatchBusinessMode stops ignoring
	        	// requests.
	        	resetState = ResetState.RESETED;
	            break;
	        // do emv app
	        case 30003:
	        	try {

	        				doEmvTrade();

		        } catch (Exception e) {
	        		disconnect("MSG_DO_EMV_APP");
	        		this.errorMessage(Error.UNKNOWN);

	            }
	            break;
	        // exit device process
	        case 30029:
	        	// Quits the Looper of the thread running this task; Looper.myLooper() returns null
	        	// on a thread without one, so this code needs to run on a Looper thread.
	        	Looper.myLooper().quit();
	        	break;
	        default:
	        	break;
	    }
	}

    /**
     * The direct flow goes through doKeyboardTrade's checks. The other path clears responseData,
     * starts the EMV trade without any amount check and reports false whatever startEmvTrade
     * returns.
     */
    private boolean startTrade() {
    	if (useDirectFlow) {
    		return doKeyboardTrade();
    	}
    	responseData = "";
    	emvTrader.startEmvTrade(vpos, this.tradeAmount, timeOutSet, responseData, terminalTime, pendingData, keyData, tryCount, cardTradeMode, transactionCode, terminalType,keyIndex);
    	return false;
    }
    
    /**
     * Returns startEmvTrade's result only when the keyboard is ready and the amounts pass. A
     * keyboard that is not ready closes the connection, while failing amounts return false without
     * closing. For transaction code "04" the second amount must also pass checkAmountFormat:
     * tradeAmount "1500" with amount "0200" fails because of the leading zero.
     */
    private boolean doKeyboardTrade() {
        if (keyboardTrader.checkReady()) {
			boolean result1 =checkAmount(tradeAmount);
            if (result1 && (transactionCode.equals("04") ? checkAmountFormat(amount) : result1)) {
                boolean ret = emvTrader.startEmvTrade(vpos, this.tradeAmount, timeOutSet, responseData, terminalTime, pendingData, keyData, tryCount, cardTradeMode, transactionCode, terminalType,keyIndex);
                if(!ret){
                    return false;
                }
                return ret;
            }

        } else {
            disconnect("isKeyboardTrade");
        }
        return false;
    }
    /**
     * Returns true when a new trade may begin. It first waits for a running disconnect, up to 201
     * sleeps of 10 ms; then, if a session is flagged, it starts a reset by disconnecting and
     * scheduling 30020, and returns false.
     */
    private boolean waitForPosReady()  {
    	if(disconnectState == DisconnectState.DISCONNECTING){
    		int t = 0;
    		while(disconnectState != DisconnectState.DISCONNECTED){
    			if(disconnectState == DisconnectState.UNKNOW){
    				return false;
    			}
    			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
    			if(t == 200)break;
    			t++;
    		}
    	}
    
    	if(isPosExist()){
    		resetState = ResetState.RESETING;
    		disconnect("isPosExistFlag");
    		scheduleMessage(30020);
    		return false;
    	}else{
    		// Polls every 10 ms while the flag is set, disconnecting each time, and returns false
    		// once 200 polls have passed; it returns true as soon as the flag is clear, which is
    		// at once when it was clear on entry.
    		int t = 0;
    		while(isPosExist()){
    			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
    			if(t == 200){
    				return false;
    			}
    			disconnect("isPosExistFlag");
    			t++;
    		}
    		return true;
    	}
    }

    /**
     * Used when useDirectFlow is false. Checks the amounts like doKeyboardTrade, then waits for
     * emvReady before starting emvApp. A keyboard that is not ready, or an amount that checkAmount
     * rejects, leads to a device status query instead; a second amount failing checkAmountFormat
     * leads to nothing further.
     */
    private void setAmount() {
        boolean ret = false;
        if (this.keyboardTrader.checkReady()) {
            Tip.d("set amount ");
            ret = checkAmount(tradeAmount);
            if (ret) {
                boolean display = false;
                if(this.transactionCode.equals("04")){
                	display = true;
                }
                if (display?checkAmountFormat(amount):ret) {
                    // Reset to false, then polled every 30 ms with no time limit; another thread
                    // has to set emvReady to true or this call never returns.
                    emvReady = false;
                    while(!emvReady){

                    	try {
                    		Thread.sleep(30);
                    	} catch (InterruptedException e) {
                    		
                    	}
                    }
                    emvApp.start(tradeAmount, transactionCode, terminalTime, terminalType,vpos,amount);
                }
            } else {
                checkPosStatus(vpos);
            }

        } else {
            checkPosStatus(vpos);

        }
    }
    
    /**
     * Accepts a positive whole number of at most 8 digits with no leading zero: "1500" passes,
     * "0150" and "123456789" fail, and "12a" fails in parseInt. The error calls have no effect
     * beyond the returned boolean.
     */
    private boolean checkAmountFormat(String amount) {
    	boolean result = false;
    	if(amount == null || "".equals(amount)){
    		Tip.d("amount format error");
			errorMessage(Error.INPUT_INVALID_FORMAT);
    	}else{
    		if(amount.length()>8 || amount.startsWith("0") || amount.startsWith("-")){
    			errorMessage(Error.INPUT_INVALID);
    		}else{
    			try{
    				Integer.parseInt(amount);
    				
    				result = true;
    			}catch(NumberFormatException ex){
    				Tip.d("amount format error");
    				errorMessage(Error.INPUT_INVALID_FORMAT);
    			}
    		}
    	}
		return result;
	}
    
    /**
     * Reached through message 30003. Both paths end in disconnect, so the connection is closed
     * after emvApp.start returns or after setAmount finishes.
     */
    private void doEmvTrade() {
    	if(useDirectFlow){
            // Same unbounded wait as setAmount: returns only after emvReady becomes true.
            emvReady = false;
           while(!emvReady){
            	try {
            		Thread.sleep(30);
            	} catch (InterruptedException e) {
            		
            	}
            }
            System.out.println("please wait...");
            emvApp.start(tradeAmount, transactionCode, terminalTime, terminalType,vpos,amount);
    	}else{
    		  setAmount();
    	}
        disconnect("doEmvTrade__");
    }

    // Closes the connection, then asks the device once for its status.
    private boolean disconnectPos() {
    	boolean result = false;
    	try {
    		disconnect("exit disConnect() 1");
    		// The 50 ms pause sits between the close and the status command that follows.
    		Thread.sleep(50);
    		for (int i = 0; i < 1; i++) {
    			result = checkPosStatus(vpos);
    			if (result) break;
    		}
    	} catch (Exception e) {
    		
    	}
    	// Closes again, so the connection is left closed whatever the status query did; an
    	// exception above leaves result false.
    	disconnect("exit disConnect() 2");
    	return result;
    }

    /**
     * Shared reset used after trade results and errors. The state stays DISCONNECTING while
     * closeConnection runs, which is what the wait loops watch for from other threads. Exceptions
     * from the close are swallowed, so the fields below are still cleared and the state reaches
     * DISCONNECTED.
     */
    public void disconnect(String tip) {
		disconnectState = DisconnectState.DISCONNECTING;
		try {
        if(this.vpos != null && closeOnDisconnect)this.vpos.closeConnection();
		} catch (Exception e) {
		}
        amountFlag = false;
        pendingData = "";
        disconnectState = DisconnectState.DISCONNECTED;
    }
    
    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }
    
    /**
     * Gate polled by setAmount and doEmvTrade; both set it false before waiting for it to turn
     * true.
     */
    private boolean emvReady = false;
 
    public void setPosExistFlag(boolean posExistFlag) {
		this.posExistFlag = posExistFlag;
	}
    /**
     * Callbacks to the app; within this class only onDoTradeResult and onRequestWaitingUser are
     * called.
     */
    public interface TradeListener {
    	  void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);

    	    void onRequestGarviTra(String s);

    	    void onRequestTime();

    	    void onRequestBatchData(String s);

    	    void onDisplay(Display display);

    	    void onRequestWaitingUser();

    	    void onDoTradeResult(QPOSService.DoTradeResult result,Hashtable<String,String> resultMap);

    }
   
    /**
     * Mapped to a one-byte code by toTransactionCode.
     */
    public enum TransactionType{
    	GOODS,SERVICES,CASH,CASHBACK,INQUIRY,TRANSFER,ADMIN,CASHDEPOSIT,PAYMENT,PBOCLOG,SALE,PREAUTH,ECQ_DESIGNATED_LOAD,ECQ_UNDESIGNATED_LOAD,ECQ_CASH_LOAD,ECQ_CASH_LOAD_VOID,ECQ_INQUIRE_LOG,REFUND,UPDATE_PIN;
    }
    public enum Error {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR,APDU_ERROR,
        ICC_ONLINE_TIMEOUT,AMOUNT_OUT_OF_LIMIT
    }
    public enum Display {
        TRY_ANOTHER_INTERFACE, PLEASE_WAIT, REMOVE_CARD, CLEAR_DISPLAY_MSG, PROCESSING, PIN_OK, TRANSACTION_TERMINATED, INPUT_PIN_ING, MAG_TO_ICC_TRADE, INPUT_OFFLINE_PIN_ONLY, CARD_REMOVED, MSR_DATA_READY
    }
    /**
     * Every mode except BusinessMode_DO_MAFIRE has its own message code in dispatchBusinessMode.
     */
    public enum BusinessMode{
    	BusinessMode_DO_TRADE,BusinessMode_IS_CARD_EXIST,BusinessMode_GET_POS_ID,BusinessMode_GET_POS_INFO
        ,BusinessMode_DO_TRADE_QF,BusinessMode_UPDATE_FIRMWARE,BusinessMode_SIGNATURE,BusinessMode_GET_PIN,BusinessMode_POWER_ON_ICC
        ,BusinessMode_POWER_OFF_ICC,BusinessMode_SEND_APDU,BusinessMode_SET_SLEEP_TIME,BusinessMode_GET_POS_CARDNO,BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY
        ,BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,BusinessMode_UPDATE_WORKKEY,BusinessMode_CALCULATE_MAC,BusinessMode_UPDATE_EMV_CONFIG,BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,BusinessMode_READ_EMV_APP_CONFIG,BusinessMode_READ_EMV_CAPK_CONFIG,BusinessMode_GET_ICC_EMV_DATA,BusinessMode_SET_MASTER_KEY
        ,BusinessMode_DO_MAFIRE,BusinessMode_VIPOS_BATCH_SEND_APDU,BusinessMode_UPDATE_EmvCAPK,BusinessMode_UPDATE_EmvAPP
        ,BusinessMode_SAVE_USER_DATA,BusinessMode_READ_USER_DATA,BusinessMode_UPGRADE_CPU,BusinessMode_DOWNLOAD_RSA_PUBLICKEY,BusinessMode_DO_INTO_MENU,BusinessMode_UPDATE_RSA
        ,BusinessMode_DO_UPDATE_MASTER_KEY,BusinessMode_DO_UPDATE_MASTER_KEY_2,BusinessMode_DO_UPDATE_MASTER_KEY_3,BusinessMode_DO_PINKEY_TDES,BusinessMode_UPDATE_FIRMWARE_TSK_ZZ
        ,BusinessMode_DO_UPDATE_MASTER_BY_RANDOM,BusinessMode_SET_MerchantID,BusinessMode_SET_TerminalID,BusinessMode_Get_Input_Amount,BusinessMode_SET_SystemDateTime
        ,BusinessMode_POWER_ON_NFC,BusinessMode_SEND_APDU_NFC,BusinessMode_POWER_OFF_NFC,BusinessMode_SET_TerminalMerchantID,BusinessMode_getMagneticTrackPlaintext
        ,BusinessMode_4011,BusinessMode_CBC_MAC,BusinessMode_READ_BUSINESS_CARD
        ,BusinessMode_WRITE_BUSINESS_CARD,BusinessMode_Confirm_Amount,BusinessMode_GET_PIN1071,BusinessMode_CUSTOM_INPUT_DISPLAY,BusinessMode_DO_TRADE_BY_GOOD
        ,BusinessMode_DO_EncryptData,BusinessMode_SEND_String_APDU,BusinessMode_GENERATE_SESSIOIN_KEYS
        ;
    	
    }
    /**
     * Only formats the value, e.g. "error : TIMEOUT"; it reports nothing, and the callers in this
     * class discard the string.
     */
    public String errorMessage(Error error){
    			return "error : "+error;
    }


    /**
     * ICC and BAD_SWIPE leave the connection open; every other result is followed by disconnect
     * before the listener is told. With no listener set the result goes nowhere.
     */
    public void notifyDoTradeResult(QPOSService.DoTradeResult result,Hashtable<String,String> resultMap){

				if(result != QPOSService.DoTradeResult.ICC && result != QPOSService.DoTradeResult.BAD_SWIPE){
					disconnect("onDoTradeResult");
				}
				if(listener != null){
					listener.onDoTradeResult(result,  resultMap);
				}

	}
    
    /**
     * Sends command code 34 and blocks for the reply, using 30 both in the Command and as the
     * waitForResponse argument; the raw reply is returned without going through checkResponse.
     */
    public NfcResponse queryPosInfo( Vpos vpos){

        Command command = new Command(34,0, 0, 30);
        vpos.sendCommand(command);

        return vpos.waitForResponse(30);
    }
public String getKernelInfo() {

        return kernelInfo;
    }
    public QPOSService.DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }
    public String getPosId() {
        return posId;
    }
    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setTradeListener(TradeListener listener) {
        this.listener = listener;
    }
  
    public void setOnlineFlag(boolean flag) {
        if (flag == true)
            onlineFlag = "01";
        else
            onlineFlag = "00";
    }

    public String getOnlineFlag() {
        return onlineFlag;
    }
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    public void setResultMap(Hashtable<String,String> map){
    	this.resultMap = map;
    }
    public Hashtable<String,String> getResultMap(){
    	return resultMap;
    }
    
    public void closeUart(){
    	uart.closeConnection();
    }
    
    // Returns true for response codes that let the flow go on.
    public boolean checkResponse(NfcResponse nfcRes){

    	// Accepted codes are 32, 36, 65, 66, 67, 73, 82, 136 and 137; null and every other code
    	// give false. Codes 65, 66 and 82 print a status line first, and 65 prints INPUT_PIN_ING
    	// when there is no data or the first data byte is 0x00, INPUT_OFFLINE_PIN_ONLY otherwise.
    	if(nfcRes== null)return false;
    	if(nfcRes.getCode() == 36 || nfcRes.getCode() == 136){
    		return true;
    	}
        else if (nfcRes.getCode() == 65) {
            if(nfcRes.getLength() > 0){
                if (nfcRes.getByteAt(0) == 0x00) {
                    System.out.println("INPUT_PIN_ING");
                } else {
                    System.out.println("INPUT_OFFLINE_PIN_ONLY");
                }
            }else {
                System.out.println("INPUT_PIN_ING");
            }

        }
        else if(nfcRes.getCode() == 66){
    		System.out.println("MAG_TO_ICC_TRADE");
    	}
    	else if(nfcRes.getCode() == 67 || nfcRes.getCode() == 73 || nfcRes.getCode() == 137){
    		// accepted without output
    	}
        else if (nfcRes.getCode() == 82) {
            System.out.println("MSR_DATA_READY");
        }
    	else if(nfcRes.getCode() == 38)
    	{
    		System.out.println("DEVICE_ERROR");
    		return false;
    	}
    	else if(nfcRes.getCode() == 37)
    	{
    		System.out.println("CMD_TIMEOUT");
    		return false;
    	}
    	else if(nfcRes.getCode() == 81){
    		System.out.println("CARD_REMOVED");
			return false;
    	}
    	else if(nfcRes.getCode() == 40){
    		System.out.println("TRANSACTION_TERMINATED");
    		return false;
    	}
    	else if(nfcRes.getCode() == 81){
    		System.out.println("CARD_REMOVED");
    		return false;
    	}
    	else if(nfcRes.getCode() == 41 || nfcRes.getCode() == 52 || nfcRes.getCode() == 51 || nfcRes.getCode() == 72
    			|| nfcRes.getCode() == 53 || nfcRes.getCode() == 0){
    		return false;
    	}
    	else if(nfcRes.getCode() == 32){
    		// accepted without output
    	}
    	else if(nfcRes.getCode() == 49 || nfcRes.getCode() == 57 || nfcRes.getCode() == 55 || nfcRes.getCode() == 56
    			|| nfcRes.getCode() == 64 || nfcRes.getCode() == 68 || nfcRes.getCode() == 69 || nfcRes.getCode() == 70
    			|| nfcRes.getCode() == 71 || nfcRes.getCode() == 48){
    		return false;
    	}
    	else{
		return false;
    	}
    	return true;
    }


    public void setKeyboardEnabled(boolean b) {
        this.keyboardEnabled = b;
    }
    public boolean getKeyboardEnabled() {
        return this.keyboardEnabled;
    }
    public void setPosExistFlag2(boolean b) {
        this.amountFlag = b;
    }
    
    public boolean getAmountFlag() {
		return amountFlag;
	}
    
    public boolean isPosExist() {
        return this.posExistFlag;
    }
    
 public void requestWaitingUser() {
        if (listener != null) {
            listener.onRequestWaitingUser();
        }
    }

    
    /**
     * Builds a hex frame, sends it as command 16/113 with the given time, and on status 0 stores
     * the returned KSN and PIN block in resultMap under "pinKsn" and "pinBlock". A reply refused
     * by checkResponse or a non-zero status gives false.
     */
    public boolean sendCommand(int operation_code, int p1,int p2,String data,String IKSN1,String IKSN2, int time) throws Exception {
    	byte[] dataLength={(byte) 0};
    	System.out.println("==========");
 	   // Header is "0000" followed by operation_code, p1 and p2 as one byte each, so 5, 1 and 0
 	   // give "0000050100".
 	   String apduHexString = "0000" + Util.byteArray2Hex(new byte[]{
                (byte) operation_code
        }) + Util.byteArray2Hex(new byte[]{
                (byte) p1
        }) + Util.byteArray2Hex(new byte[]{
                (byte) p2
        });
	   byte[] dataByte=null;
	   // Non-empty data is GBK-encoded and framed as length byte, bytes and a trailing 00, with
	   // the length counting that 00: "AB" becomes "03" + "4142" + "00".
	   if(data!=null&&!data.equals("")){
		   try {
			dataByte=data.getBytes("gbk");
			 dataLength[0] = (byte) (dataByte.length+1);
			 apduHexString += Util.byteArray2Hex(dataLength) + Util.byteArray2Hex(dataByte)+"00";
		} catch (UnsupportedEncodingException e) {

		}


	   }else{
		   // Empty or null data writes a zero length and turns data into "", which also writes a
		   // zero byte for each key field below.
		   apduHexString += Util.byteArray2Hex(dataLength);
		   data="";
	   }
	   // IKSN1 goes in as raw bytes behind a character-count length: "12" gives "02" + "3132".
	   if(!data.equals("")){
		   dataLength[0] = (byte)IKSN1.length();
		   apduHexString +=  Util.byteArray2Hex(dataLength) + Util.byteArray2Hex(IKSN1.getBytes());
	   }else{
		   apduHexString += Util.byteArray2Hex(new byte[]{0});
	   }

	   // IKSN2 is already hex, so its length byte is half its character count and it is appended
	   // as is: "A1B2" gives "02" + "A1B2".
	   if(!data.equals("")){
		   dataLength[0] =(byte) (IKSN2.length()/2);
		   apduHexString +=  Util.byteArray2Hex(dataLength) +IKSN2;
	   }else{
		   apduHexString += Util.byteArray2Hex(new byte[]{0});
	   }

	   // The finished hex string is kept in the command field.
	   command = apduHexString;
	   Command sendCommand = new Command(16 ,113, time,Util.HexStringToByteArray(apduHexString));
		uart.sendCommand( sendCommand);
		NfcResponse nfcres=uart.waitForResponse(time);
		boolean f= checkResponse(nfcres);
		System.out.println("f:"+f);
		if(f==false){
			return false;
		}
		System.out.println("1111");
		if( nfcres.getStatus() == 0){

			byte[] pin_len_bin = nfcres.getBytes(2, 2);

			int len=Util.byteArrayToInt(pin_len_bin);

			// The reply layout read here is a length byte at index 4, the KSN from index 5, a
			// second length byte at 5 + ksn_len and the PIN block from 6 + ksn_len. With ksn_len
			// 10 the KSN spans indexes 5 to 14, the PIN length sits at 15 and the PIN block starts
			// at 16.
			byte	ksn_len=nfcres.getByteAt(4);
			String  ksn_String = Util.byteArray2Hex(nfcres.getBytes(5,ksn_len));
			byte	pin_len=nfcres.getByteAt(5+ksn_len);
			String pin_String = Util.byteArray2Hex(nfcres.getBytes(6+ksn_len,pin_len));
			resultMap.put("pinKsn", ksn_String);
			resultMap.put("pinBlock", pin_String);
			setResultMap(resultMap);
			return true;
		}else{


			return false;
		}



    }
   /**
    * Points the UART at the port named by posId and returns isDeviceOpen; nothing is sent.
    */
   public  boolean writeAndCheck(String posId){
		uart.setPortName(posId);
	    boolean result=uart.isDeviceOpen();
	    if(result){
	    	return true;
	    }
		return false;
	}

    /**
     * Concatenates the arguments in the fixed order shown behind a "0000" prefix, sends them as
     * command 16/242 and waits with 30. It is true only for a reply that checkResponse accepts and
     * that has status 0. Every argument has to be hex already, since HexStringToByteArray converts
     * the whole string.
     */
    public boolean sendTlvData(String capkList ,String tag,String cardSN,String data,String pan,String issuerCount,String serial,String icCount ,
                               String issuerId,String signature){

        String sendNFCData = "0000" + capkList + tag + cardSN + data + pan + issuerCount + serial + icCount + issuerId + signature;
        Command command = new Command(16, 242 , 30, Util.HexStringToByteArray(sendNFCData));
        uart.sendCommand( command);
        NfcResponse nfcRes = uart.waitForResponse(30);
        if (checkResponse(nfcRes) == false) {
            return false;
        } else {
            if( nfcRes.getStatus() == 0){
                return true;
            }else{

                return false;
            }
        }
    }
	   /**
	    * Sends command code 32 and judges the reply with checkResponse, waiting with 5.
	    */
	   public boolean checkPosStatus( Vpos vpos){
		   Command command = new Command( 32,0, 0,5);
		   vpos.sendCommand(command);
		   return checkResponse(vpos.waitForResponse(5));
	   }
	   /**
	    * Clears amountFlag first. An empty amount is allowed only for transaction code "05", which
	    * toTransactionCode gives INQUIRY. "FFFFFFFF" is accepted and sets amountFlag, and
	    * "00000000" is accepted and clears tradeAmount; any other value is checked by the
	    * terminalType rules below.
	    */
	   private boolean checkAmount(String amount) {
			
			boolean result = false;
			amountFlag = false;
			if(amount == null || "".equals(amount)){
	    		// transactionCode has to be set by now, since a null one would throw on equals.
	    		if(!transactionCode.equals("05")){
	    			errorMessage(Error.INPUT_INVALID);
	    			return result;
	    		}else{
	    			result = true;
	    		}
	    		
	    	}else{
	    		if("FFFFFFFF".equals(amount)){
	    			amountFlag = true;
	    			 Tip.i("===========tradeAmount:" + amount);
	    			result = true;
	    		}else{
	    			if("00000000".equals(amount)){
	    				this.tradeAmount = "";
	    				result = true;
	    			}else{
	    				// Terminal types "0704"/"704" allow up to 10 digits, no leading zero and a
	    				// value from 0 to 2,000,000,000. "2500000000" parses but is over the
	    				// limit, and "-5" passes the prefix test and then fails the range check.
	    				if (terminalType.equals("0704") || terminalType.equals("704")) {
	    					if(amount.length()>10 || amount.startsWith("0")){
	    			    		errorMessage(Error.INPUT_INVALID);
	    			    		return false;
	    			    		}else{
	    			    			try{
	    			    				
	    			    				long tmp = Long.parseLong(amount);
	    			    				if(!(tmp>=0 && tmp <= 2000000000)){
	    			    					errorMessage(Error.AMOUNT_OUT_OF_LIMIT);
											Tip.d("amount out of limit");
	    			    					return result;
	    			    				}
	    			    				result = true;
	    			    			}catch(NumberFormatException ex){
	    			    				Tip.d("amount format error");
	    								errorMessage(Error.INPUT_INVALID_FORMAT);
	    			    				return result;
	    			    			}
	    			    		}
	    			    } else if (terminalType.equals("0360") || terminalType.equals("360")) {
	    					// Terminal types "0360"/"360" follow the same rules with a limit of
	    					// 200,000,000,000, so "2500000000" passes here.
	    					Tip.i("360:000" + amount.length());
	    					if(amount.length()>10 || amount.startsWith("0")){
	    						Tip.i("360:111" + amount.length());
	    			    		errorMessage(Error.INPUT_INVALID);
	    			    		return false;
	    			    		}else{
	    			    			try{
	    			    				
	    			    				long tmp = Long.parseLong(amount);
	    			    				if(!(tmp>=0 && tmp <= 200000000000L)){
	    			    					errorMessage(Error.AMOUNT_OUT_OF_LIMIT);
											Tip.d("amount out of limit");
	    			    					return result;
	    			    				}
	    			    				result = true;
	    			    			}catch(NumberFormatException ex){
	    			    				Tip.d("amount format error");
	    								errorMessage(Error.INPUT_INVALID_FORMAT);
	    			    				return result;
	    			    			}
	    			    		}
	    	           }else{
	    	        		// Every other terminal type, including the default "", allows at most
	    	        		// 8 characters, no leading zero or minus, and a value that parses as a
	    	        		// long: "99999999" passes and "123456789" fails.
	    	        		if(amount.length()>8 || amount.startsWith("0") || amount.startsWith("-")){
	    	        		errorMessage(Error.INPUT_INVALID);
	    	        		return false;
	    	        		}else{
	    	        			try{
	    	        				Long.parseLong(amount);
	    	        				result = true;
	    	        			}catch(NumberFormatException ex){
	    	        				Tip.d("amount format error");
	    							errorMessage(Error.INPUT_INVALID_FORMAT);
	    	        				return result;
	    	        			}
	    	        		}
	    	           }
	    			}
	    		}
	    	}
	    	// Reached only after one of the accepting branches above; every refusal returns early.
	    	return true;
		}

	   /**
	    * Has to run before a trade starts. It sets the amount that checkAmount checks (amount),
	    * the second amount that checkAmountFormat checks for code "04" (auactf2), the terminal
	    * type that picks the amount limits and the two-digit transaction code. It also re-enables
	    * the keyboard and calls keyboardTrader.prepare().
	    */
	   public void setTradeParams(String amount,String auactf2,String terminalType,TransactionType transactionType) {
		   this.tradeAmount = amount;
			this.amount = auactf2;
		   this.terminalType = terminalType;
		   this.transactionCode = Util.byteArray2Hex(new byte[]{toTransactionCode(transactionType)});
		   setKeyboardEnabled(true);
		 	this.keyboardTrader.prepare();
	    }

	   /**
	    * Every TransactionType has a code: PBOCLOG and ECQ_INQUIRE_LOG share 0x0A, and UPDATE_PIN
	    * is 0xF0. Only null reaches the 0x01 fallback, which is the same code as GOODS.
	    */
	   private byte toTransactionCode(TransactionType transactionType) {
		   if(transactionType == TransactionType.GOODS){
			   return 0x01;
		   }else if(transactionType==TransactionType.SERVICES){
			   return 0x02;
		   }else if(transactionType==TransactionType.CASH){
			   return 0x03;
		   }else if(transactionType==TransactionType.CASHBACK){
			   return 0x04;
		   }else if(transactionType==TransactionType.INQUIRY){
			   return 0x05;
		   }else if(transactionType==TransactionType.TRANSFER){
			   return 0x06;
		   }else if(transactionType==TransactionType.ADMIN){
			   return 0x07;
		   }else if(transactionType==TransactionType.CASHDEPOSIT){
			   return 0x08;
		   }else if(transactionType==TransactionType.PAYMENT){
			   return 0x09;
		   }else if(transactionType==TransactionType.PBOCLOG || transactionType==TransactionType.ECQ_INQUIRE_LOG){
			   return 0x0A;
		   }else if(transactionType==TransactionType.SALE){
			   return 0x0B;
		   }else if(transactionType==TransactionType.PREAUTH){
			   return 0x0C;
		   }else if(transactionType==TransactionType.ECQ_DESIGNATED_LOAD){
			   return 0x10;
		   }else if(transactionType==TransactionType.ECQ_UNDESIGNATED_LOAD){
			   return 0x11;
		   }else if(transactionType==TransactionType.ECQ_CASH_LOAD){
			   return 0x12;
		   }else if(transactionType==TransactionType.ECQ_CASH_LOAD_VOID){
			   return 0x13;
		   }else if(transactionType==TransactionType.REFUND){
			   return 0x14;
		   }else if(transactionType==TransactionType.UPDATE_PIN){
			   return (byte) 0xF0;
		   }
		return 0x01;
	}


/**
 * uart is always null at this point in a new instance, so the first block always runs: uart comes
 * from POSUart.getInstance() and both controllers get this instance. vpos is then filled from
 * POSUart.getInstance() as well, and the trade and status calls use that object.
 */
public Service(){
	if(this.uart == null){
        this.uart = POSUart.getInstance();
	    keyboardTrader = new KeyboardController(this);
	    emvTrader = new EmvTrader(this);
   }
	if(this.vpos == null){
		this.vpos = POSUart.getInstance();
	}
}
}
