/*
 * Holds int light codes as constants of a nested interface.
 */
package com.selderix.smartpos.deviceservice.aidl.led;

public interface Constant {
	interface Light {
        int BLUE 	= 0x01;
        int PINK	= 0x02;
		/**
		 * YELLOW reuses PINK's value 0x02, so one switch cannot hold a case label for each of the
		 * two.
		 */
		int YELLOW	= PINK;
        int GREEN 	= 0x03;
        int RED 	= 0x04;
	}
}
