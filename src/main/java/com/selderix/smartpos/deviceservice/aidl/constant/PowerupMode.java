/*
 * Integer codes selecting how a smart card is powered up; MODE_EMV shares the default value 0x01.
 */
package com.selderix.smartpos.deviceservice.aidl.constant;

/**
 * @definition smart card power up mode
 *
 */
public interface PowerupMode {
    int MODE_DEFAULT = 0x01;
    int MODE_EMV = MODE_DEFAULT;
    int MODE_BPS_576 = 0x02;
    int MODE_BPS_384 = 0x03;
    int MODE_BPS_192 = 0x04;
    int MODE_SHB = 0x05;
    int MODE_ISO = 0x06;
    int MODE_TCR = 0x07;
}
