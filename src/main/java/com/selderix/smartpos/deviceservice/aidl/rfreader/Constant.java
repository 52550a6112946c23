/*
 * Groups the RF reader's constants: error codes, card types numbered 0 to 5, key types 1 and 2,
 * and driver names given as short strings.
 */
package com.selderix.smartpos.deviceservice.aidl.rfreader;

public interface Constant {
    interface ErrorCode{
        int ERROR_INVALID_CALL = 0xff00;

        //Error Code
        int ERROR_MCSERVICE_CRASH = 0xff01;
        /**
         * The decimal codes 162 to 179 lie far below the 0xff00 range (65280 and up), so the two
         * groups of error codes cannot collide.
         */
        int ERROR_CARDNOACT = 179;
        int ERROR_CARDTIMEOUT = 167;
        int ERROR_TRANSERR = 162;
        int ERROR_PROTERR = 163;
        int ERROR_MULTIERR = 164;
        int ERROR_REQUEST_EXCEPTION = 0xff02;
    }

    interface CardType{
        int S50_CARD = 0;
        int S70_CARD = 1;
        int PRO_CARD = 2;
        int S50_PRO_CARD = 3;
        int S70_PRO_CARD = 4;
        int CPU_CARD  = 5;
    }
    interface KeyType{
        int KEY_A = 0x01;
        int KEY_B = 0x02;
    }
    interface CardDriver{
        String S50 = "S50";
        String S70 = "S70";
        String PRO = "PRO";
        String CPU = "CPU";
    }

}
