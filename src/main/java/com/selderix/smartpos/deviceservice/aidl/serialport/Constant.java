/*
 * Holds serial port setting constants: baud rates stored as their plain numeric value, data bits
 * of 7 or 8, and parity codes.
 */
package com.selderix.smartpos.deviceservice.aidl.serialport;

public interface Constant {
    interface BPS {
        int BPS_115200 = 115200;
        int BPS_1200 = 1200;
        int BPS_14400 = 14400;
        int BPS_19200 = 19200;
        int BPS_2400 = 2400;
        int BPS_28800 = 28800;
        int BPS_38400 = 38400;
        int BPS_4800 = 4800;
        int BPS_57600 = 57600;
        int BPS_9600 = 9600;
    }

    interface DBS {
        int DBS_7 = 7;
        int DBS_8 = 8;
    }

    interface PAR {
        /**
         * Parity values are char literals widened to int, so each equals its character's code, for
         * example 'E' is 69.
         */
        int PAR_EVEN = 'E';
        int PAR_NOPAR = 'N';
        int PAR_ODD = 'O';
    }
}
