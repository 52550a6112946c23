/*
 * Collects the constants that pboc calls share. Transaction types, list operations, option
 * replies, online results, result codes and error codes are ints. Data keys, card-organization
 * codes and CVM names are Strings. Every field of an interface is implicitly public static final,
 * so each value is a compile-time constant. Java copies such constants into the classes that use
 * them, so those classes must be rebuilt when a value here changes.
 */
package com.selderix.smartpos.deviceservice.aidl.pboc;

public interface Constant {

	/**
	 * Types run from 1 to 12 with no gap, and none of them is 0.
	 */
	interface TransType {
		int EC_BALANCE 			= 1;
		int TRANSFER 			= 2;
		int EC_LOAD 			= 3;
		int EC_LOAD_U 			= 4;
		int EC_LOAD_CASH 		= 5;
		int EC_LOAD_CASH_VOID 	= 6;
		int PURCHASE 			= 7;
		int Q_PURCHASE 			= 8;
		int CHECK_BALANCE 		= 9;
		int PRE_AUTH 			= 10;
		int SALE_VOID 			= 11;
		int SIMPLE_PROCESS 		= 12;
	}

	interface Operation {
		int ADD 			= 1;
		int DELETE 			= 2;
		int CLEAR 			= 3;
	}

	/**
	 * CANCEL is 0, the same value an int field holds before anything sets it.
	 */
	interface Option {
		int CANCEL 	= 0;
		int CONFIRM = 1;
		int NOTMATCH= 2;
	}

	/**
	 * Values fall in two bands: 0 and 1, then 101 to 107. Nothing here uses 2 to 100.
	 */
	interface OnlineResult {
		int ONLINE_RESULT_TC	= 0;
		int ONLINE_RESULT_AAC	= 1;
		int ONLINE_RESULT_OFFLINE_TC	= 101;
		int ONLINE_RESULT_SCRIPT_NOT_EXECUTE	= 102;
		int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL	= 103;
		int ONLINE_RESULT_NO_SCRIPT	= 104;
		int ONLINE_RESULT_TOO_MANY_SCRIPT	= 105;
		int ONLINE_RESULT_TERMINATE			= 106;
		int ONLINE_RESULT_ERROR				= 107;
	}
	
	/**
	 * Values are not listed in numeric order. For example, 0x0012 to 0x0014 come after 0x001B, so
	 * check any new code against the whole list for a clash. The codes lie between 0x0009 and
	 * 0x001B, in 0x003C to 0x003F and in 0x00C9 to 0x00CF, plus 0x0006, 0x0194 and 0x0196.
	 */
	interface EMVResult {
		int EMV_COMPLETE	 	= 0x0009;
		int EMV_FALLBACK 		= 0x000C;
		int EMV_ERROR 			= 0x000B;
		int EMV_APP_BLOCKED 	= 0x000E;
		int EMV_DATA_AUTH_FAIL 	= 0x000D;
		int EMV_NOT_ECCARD 		= 0x000F;
		int EMV_UNSUPPORT_ECCARD = 0x0010;
		int EMV_AMOUNT_EXCEED_ON_PURELYEC = 0x0011;
		int EMV_PURELYEC_REJECT = 0x0015;
		int EMV_BALANCE_INSUFFICIENT = 0x0016;
		int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = 0x0017;
		int EMV_CARD_BIN_CHECK_FAIL = 0x0018;
		int EMV_CARD_BLOCKED = 0x0019;
		int EMV_MULTI_CARD_ERROR = 0x001A;
		int EMV_BALANCE_EXCEED = 0x001B;
		int EMV_SET_PARAM_ERROR = 0x0012;
		int EMV_PAN_NOT_MATCH_TRACK2 = 0x0013;
		int EMV_CARD_HOLDER_VALIDATE_ERROR = 0x0014;
		int EMV_RFCARD_PASS_FAIL = 0x003C;
		int EMV_NO_APPLICATION = 0x003D;
		int EMV_NO_ICC_RECORD = 0x003E;
		int EMV_QUERY_ICC_ERROR = 0x003F;
		int QPBOC_TRY_AGAIN = 0x0006;
		int QPBOC_ARQC = 0x00C9;
		int QPBOC_AAC = 0x00CA;
		int QPBOC_ERROR = 0x00CB;
		int QPBOC_TC = 0x00CC;
		int QPBOC_CONT = 0x00CD;
		int QPBOC_NO_APP = 0x00CE;
		int QPBOC_NOT_CPU_CARD = 0x00CF;
		int QPBOC_END_APP = 0x0194;
		int QPBOC_TRY_ANOTHER_INTERFACE = 0x0196;
		/**
		 * AARESULT_AAC and AARESULT_TC use 1 and 0, which no other code in this group takes.
		 */
		int AARESULT_AAC = 1;
		int AARESULT_TC = 0;
	}
	
	interface ErrorCode {
		int ERROR_DETECT_CARD = 1;
		int ERROR_READ_SN = 2;
		int ERROR_READ_TRACK = 3;
		int ERROR_SERVICE_CRASH = 4;
	}

	/**
	 * Each key's text equals its constant's name. For example, PAN is "PAN", so a raw key string
	 * maps back to its constant by name.
	 */
	interface PBOCData {
		String PAN = "PAN";
		String SERVICE_CODE = "SERVICE_CODE";
		String EXPIRED_DATE = "EXPIRED_DATE";
		String CARD_SN = "CARD_SN";
		String CARD_HOLDER_NAME = "CARD_HOLDER_NAME";
		String TRACK1 = "TRACK1";
		String TRACK2 = "TRACK2";
		String TRACK3 = "TRACK3";
		String UPCARD_TLV = "UPCARD_TLV";
		String SCRIPT_TLV = "SCRIPT_TLV";
		String EC_BALANCE = "EC_BALANCE";
		String CARD_ORG = "CARD_ORG";
		String RESULT = "RESULT";
		String ERROR = "ERROR";
		String ICC_LOG_COUNT = "ICC_LOG_COUNT";
		String ICC_LOG_RECORDS = "ICC_LOG_RECORDS";
		String SEC_EC_BALANCE = "SEC_EC_BALANCE";
		String ARQC_TLV = "ARQC_TLV";
		String RESULT_TLV = "RESULT_TLV";
		String AARESULT = "AARESULT";
		String REVERSAL_TLV = "REVERSAL_TLV";
		String DATE = "DATE";
		String TIME = "TIME";
		String EC_CURRENCY = "EC_CURRENCY";
		String SEC_EC_CURRENCY = "SEC_EC_CURRENCY";
	}

	/**
	 * Each code is a three-character String, and UNKNOWN is "000".
	 */
	interface CardOrg {
		String MASTER = "MCC";
		String VISA = "VIS";
		String AMEX = "MAE";
		String CUP = "CUP";
		String JCB = "JCB";
		String UNKNOWN = "000";
	}

	/**
	 * As in PBOCData, each CVM value spells its own constant's name.
	 */
	interface CVM {
		String CVM_NOCVM 			= "CVM_NOCVM";
		String CVM_OFFLINE_PIN 		= "CVM_OFFLINE_PIN";
		String CVM_ONLINE_PIN 		= "CVM_ONLINE_PIN";
		String CVM_SIGN 			= "CVM_SIGN";
		String CVM_PBOC_CERT 		= "CVM_PBOC_CERT";
		String CVM_CONFCODE 		= "CVM_CONFCODE";
	}

}
