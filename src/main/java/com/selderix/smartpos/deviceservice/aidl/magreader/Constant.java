/*
 * Defines three int error codes as constants of a nested interface.
 */
package com.selderix.smartpos.deviceservice.aidl.magreader;

public interface Constant {
	
	interface ErrorCode {
		/**
		 * The codes are 0x63 = 99, 0x64 = 100 and 0x5A = 90, so all three differ.
		 */
		int	SERVICE_CRASH 	= 0x63;
		int REQUEST_EXCEPTION = 0x64;
		int MAG_SWIPE_ERROR 	= 0x5A;
	}
}
