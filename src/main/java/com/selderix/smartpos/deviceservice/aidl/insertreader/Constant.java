/*
 * Groups insert-reader settings as constants of nested interfaces: byte values for the mode and
 * int values for the voltage.
 */
package com.selderix.smartpos.deviceservice.aidl.insertreader;

public interface Constant {

    interface Mode {
        byte MODE_USER = 0x00; // 用户可以设置
        byte MODE_PSAM1 = 0x01; // 系统psam1自己
        byte MODE_PSAM2 = 0x02; // 系统psam2自己
    }

    interface Voltage {
        int VOL_3 = 0x01;
        int VOL_5 = 0x02;
        int VOL_18 = 0x03;
        /**
         * VOL_DEFAULT takes its value from VOL_5, so it is 0x02 and follows VOL_5 if that value
         * changes.
         */
        int VOL_DEFAULT = VOL_5;// 默认电压为5V
    }

}
