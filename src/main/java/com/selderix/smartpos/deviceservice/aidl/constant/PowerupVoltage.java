/*
 * Voltage codes for card power-up; the default is the VOL_5 code, 0x02.
 */
package com.selderix.smartpos.deviceservice.aidl.constant;

public interface PowerupVoltage {
    int VOL_3 = 0x01;
    int VOL_5 = 0x02;
    int VOL_DEFAULT = VOL_5;
    int VOL_18 = 0x03;
}
