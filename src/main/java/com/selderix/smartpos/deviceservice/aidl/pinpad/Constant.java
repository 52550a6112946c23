/*
 * Collects pinpad constants: String device names, int error codes, cipher direction, key types and
 * DUKPT key types, plus char tags for key algorithms. As interface fields, all of them are
 * implicitly public static final compile-time constants.
 */
package com.selderix.smartpos.deviceservice.aidl.pinpad;

public interface Constant {
    interface DeviceName {
        String EXTERNAL = "COM_EPP";
        String INNER = "IPP";
    }

    interface ErrorCode {
        /**
         * The base codes lie between 0x0020 and 0x0040 but are not listed in numeric order.
         */
        int ERROR_ABOLISH = 0x001B;
        int ERROR_TIME_OUT = 0x0023;
        int ERROR_COMM_ERR = 0x0024;
        int ERROR_UNSUPPORTED_FUNC = 0x0025;
        int ERROR_NO_SUCH_KEY = 0x0027;
        int ERROR_NO_SUCH_PINPAD = 0x0020;
        int ERROR_INVALID_ARGUMENT = 0x0021;
        int ERROR_NO_SUCH_KAP = 0x0032;
        int ERROR_KAP_ALREADY_EXIST = 0x0033;
        int ERROR_WRONG_KAP_MODE = 0x0040;
        int ERROR_BAD_STATUS = 0x002E;

        /**
         * The extended codes are 65281 = 0xFF01, 65282 = 0xFF02 and 65283 = 0xFF03. They sit far
         * above the base codes, so the two sets cannot collide.
         */
        int EXTEND_ERR_INPUT_TIMEOUT = 65281;
        int EXTEND_ERR_INPUT_COMM_ERR = 65282;
        int EXTEND_ERR_INPUT_UNKNOWN = 65283;

    }

    interface DesMode {
        int ENC = 0x00;
        int DEC = 0x01;
    }

    interface KeyType {
        /**
         * Key types run from 0x00 to 0x04 with no gap, and ENCDEC_KEY continues the sequence after
         * TD_KEY.
         */
        int MAIN_KEY = 0x00;
        int MAC_KEY = 0x01;
        int PIN_KEY = 0x02;
        int TD_KEY = 0x03;

        int ENCDEC_KEY = 0x04;
    }

    interface KeyAlgorithm {
        /**
         * Each algorithm is a distinct single char, so callers can compare tags with ==.
         */
        char KA_DEA = 'D';
        char KA_TDEA = 'T';
        char KA_AES = 'A';
        char KA_SM4 = 'M';
        char KA_RSA = 'R';
        char KA_ELLIPTIC_CURVE = 'E'; // 椭圆曲线
        char KA_DSA = 'S';
        char KA_HMAC_SHA_1 = 'H';
    }

    interface DukptKeyType {
        /**
         * DUKPT types also run from 0x00 to 0x04, the same numbers KeyType uses, so only the
         * interface, not the number, tells the two kinds apart.
         */
        int TDEA_2 = 0x00;
        int TDEA_3 = 0x01;
        int AES128 = 0x02;
        int AES192 = 0x03;
        int AES256 = 0x04;
    }
}
