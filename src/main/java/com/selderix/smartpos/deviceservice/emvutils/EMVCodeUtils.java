/*
 * Defines integer result codes for EMV, magnetic-stripe, qPBOC and contactless transaction
 * outcomes and maps any code back to a readable label. The constants are written in hex, while
 * getEMV_result_define switches on the same values written in decimal, so adding a code means
 * updating both places. The class holds no state and the lookup accepts any int; values it does
 * not list fall to a default label.
 */
package com.selderix.smartpos.deviceservice.emvutils;

public class EMVCodeUtils {
	
	/**
	 * Results 0x00 through 0x3C (0 to 60) leave gaps such as 3 to 5, 7, 8 and 10; a gap value
	 * passed to getEMV_result_define gets the default label.
	 */
	public final static int AARESULT_TC = (0x00);
	public final static int AARESULT_AAC = (0x01);
	public final static int AARESULT_ARQC = (0x02);
	public final static int TRY_AGAIN = (0x06);
	public final static int EMV_COMPLETE = (0x09);
	public final static int EMV_ERROR = (0x0B);
	public final static int EMV_FALLBACK = (0x0C);
	public final static int EMV_DATA_AUTH_FAIL = (0x0D);
	public final static int EMV_APP_BLOCKED = (0x0E);
	public final static int EMV_NOT_ECCARD = (0x0F);
	public final static int EMV_UNSUPPORT_ECCARD = (0x10);
	public final static int EMV_AMOUNT_EXCEED_ON_PURELYEC = (0x11);
	public final static int EMV_SET_PARAM_ERROR = (0x12);
	public final static int EMV_PAN_NOT_MATCH_TRACK2 = (0x13);
	public final static int EMV_CARD_HOLDER_VALIDATE_ERROR = (0x14);
	public final static int EMV_PURELYEC_REJECT = (0x15);
	public final static int EMV_BALANCE_INSUFFICIENT = (0x16);
	public final static int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = (0x17);
	public final static int EMV_CARD_BIN_CHECK_FAIL = (0x18);
	public final static int EMV_CARD_BLOCKED = (0x19);
	public final static int EMV_MULTI_CARD_ERROR = (0x1A);
	public final static int EMV_BALANCE_EXCEED = (0x1B);
	public final static int EMV_CARD_REMOVED = (0x1E);
	public final static int EMV_RFCARD_PASS_FAIL = (0x3C);

	/**
	 * Written in decimal, unlike its neighbours; 302 lies between the qPBOC block (201 to 207) and
	 * END_APP (404), so it overlaps no other code.
	 */
	public final static int MAG_ARQC = (302);

	/**
	 * ONLINE_RESULT_TC shares 0 with AARESULT_TC, so the lookup can only report it as
	 * "AARESULT_TC"; the other online results run 0x65 to 0x6B, which is 101 to 107.
	 */
	public final static int ONLINE_RESULT_TC = (0x00);
	public final static int ONLINE_RESULT_OFFLINE_TC = (0x65);
	public final static int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = (0x66);
	public final static int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = (0x67);
	public final static int ONLINE_RESULT_NO_SCRIPT = (0x68);
	public final static int ONLINE_RESULT_TOO_MANY_SCRIPT = (0x69);
	public final static int ONLINE_RESULT_TERMINATE = (0x6a);
	public final static int ONLINE_RESULT_ERROR = (0x6B);
	public final static int END_APP = (0x194);
	public final static int TRY_ANOTHER_INTERFACE = (0x196);

	/**
	 * 0xC9 to 0xCF are 201 to 207 in the switch below.
	 */
	public final static int QPBOC_ARQC = (0xC9);
	public final static int QPBOC_AAC = (0xCA);
	public final static int QPBOC_ERROR = (0xCB);
	public final static int QPBOC_TC = (0xCC);
	public final static int QPBOC_CONT = (0xCD);
	public final static int QPBOC_NO_APP = (0xCE);
	public final static int QPBOC_NOT_CPU_CARD = (0xCF);

	/**
	 * Contactless results 0x1F5 to 0x1F9 equal 501 to 505, the last five cases of the switch.
	 */
	public final static int CLS_TRANS_RESULT_OFFLINE_APPROVE = (0x1F5);
	public final static int CLS_TRANS_RESULT_ONLINE_APPROVE = (0x1F6);
	public final static int CLS_TRANS_RESULT_DECLINE = (0x1F7);
	public final static int CLS_TRANS_RESULT_ISSUER_UPDATE_SUCCESSFUL = (0x1F8);
	public final static int CLS_TRANS_RESULT_ISSUER_UPDATE_FAILED = (0x1F9);


	/**
	 * Returns a label for a result code by matching its decimal value; every path assigns showmsg,
	 * so it never returns null, and any unlisted code, negative numbers included, yields the same
	 * "EMV_ERROR" text as code 11.
	 */
	public static String getEMV_result_define(int result) {
		String showmsg;
		switch (result) {
			case 0:
				showmsg = "AARESULT_TC";
				break;
			case 1:
				showmsg = "AARESULT_AAC";
				break;
			case 2:
				showmsg = "AARESULT_ARQC";
				break;
			case 6:
				showmsg = "TRY_AGAIN";
				break;
			case 9:
				showmsg = "EMV_COMPLETE";
				break;
			case 11:
				showmsg = "EMV_ERROR";
				break;
			case 12:
				showmsg = "EMV_FALLBACK";
				break;
			case 13:
				showmsg = "EMV_DATA_AUTH_FAIL";
				break;
			case 14:
				showmsg = "EMV_APP_BLOCKED";
				break;
			case 15:
				showmsg = "EMV_NOT_ECCARD";
				break;
			case 16:
				showmsg = "EMV_UNSUPPORT_ECCARD";
				break;
			case 17:
				showmsg = "EMV_AMOUNT_EXCEED_ON_PURELYEC";
				break;
			case 18:
				showmsg = "EMV_SET_PARAM_ERROR";
				break;
			case 19:
				showmsg = "EMV_PAN_NOT_MATCH_TRACK2";
				break;
			case 20:
				showmsg = "EMV_CARD_HOLDER_VALIDATE_ERROR";
				break;
			case 21:
				showmsg = "EMV_PURELYEC_REJECT";
				break;
			case 22:
				showmsg = "EMV_BALANCE_INSUFFICIENT";
				break;
			case 23:
				showmsg = "EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK";
				break;
			case 24:
				showmsg = "EMV_CARD_BIN_CHECK_FAIL";
				break;
			case 25:
				showmsg = "EMV_CARD_BLOCKED";
				break;
			case 26:
				showmsg = "EMV_MULTI_CARD_ERROR";
				break;
			case 27:
				showmsg = "EMV_BALANCE_EXCEED";
				break;
			// 0x1E is 30; this label drops the EMV_ prefix of the constant's name, so code
			// comparing against the string must use "CARD_REMOVED".
			case 30:
				showmsg = "CARD_REMOVED";
				break;
			case 60:
				showmsg = "EMV_RFCARD_PASS_FAIL";
				break;
			case 302:
				showmsg = "MAG_ARQC";
				break;
			// Cases are not in numeric order here: 302 precedes 101 to 107, and 404 and 406
			// precede 201 to 207; with distinct case values the order does not change which case
			// matches.
			case 101:
				showmsg = "ONLINE_RESULT_OFFLINE_TC";
				break;
			case 102:
				showmsg = "ONLINE_RESULT_SCRIPT_NOT_EXECUTE";
				break;
			case 103:
				showmsg = "ONLINE_RESULT_SCRIPT_EXECUTE_FAIL";
				break;
			case 104:
				showmsg = "ONLINE_RESULT_NO_SCRIPT";
				break;
			case 105:
				showmsg = "ONLINE_RESULT_TOO_MANY_SCRIPT";
				break;
			case 106:
				showmsg = "ONLINE_RESULT_TERMINATE";
				break;
			case 107:
				showmsg = "ONLINE_RESULT_ERROR";
				break;
			case 404:
				showmsg = "END_APP";
				break;
			case 406:
				showmsg = "TRY_ANOTHER_INTERFACE";
				break;
			case 201:
				showmsg = "QPBOC_ARQC";
				break;
			case 202:
				showmsg = "QPBOC_AAC";
				break;
			case 203:
				showmsg = "QPBOC_ERROR";
				break;
			case 204:
				showmsg = "QPBOC_TC";
				break;
			case 205:
				showmsg = "QPBOC_CONT";
				break;
			case 206:
				showmsg = "QPBOC_NO_APP";
				break;
			case 207:
				showmsg = "QPBOC_NOT_CPU_CARD";
				break;
			case 501:
				showmsg = "CLS_TRANS_RESULT_OFFLINE_APPROVE";
				break;
			case 502:
				showmsg = "CLS_TRANS_RESULT_ONLINE_APPROVE";
				break;
			case 503:
				showmsg = "CLS_TRANS_RESULT_DECLINE";
				break;
			// These two labels read CLS_ISSUER_SCRIPT_UPDATE_ rather than the constant names'
			// CLS_TRANS_RESULT_ISSUER_UPDATE_, so string matches must use these spellings.
			case 504:
				showmsg = "CLS_ISSUER_SCRIPT_UPDATE_SUCCESSFUL";
				break;
			case 505:
				showmsg = "CLS_ISSUER_SCRIPT_UPDATE_FAILED";
				break;
			// Shares its text with case 11, so callers cannot tell an unknown code from EMV_ERROR
			// by the label alone.
			default:
				showmsg = "EMV_ERROR";
				break;
		}
		return showmsg;
	}
}
