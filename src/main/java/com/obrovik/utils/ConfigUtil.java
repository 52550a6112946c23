/*
 * Reads and writes string settings kept in the app-private SharedPreferences file "MyVals", and
 * stores a server address and port in the separate file "ServerUrl_Setting". Failures are printed
 * and turned into a fallback result, which is empty strings for reads and false for writes.
 */
package com.obrovik.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigUtil {

	public static final String INIT_KEY = "INIT_KEY";
	public static final String INIT_RID = "INIT_RID";
	public static final String INIT_AID = "INIT_AID";
	public static String[] ReadString(Context mycontext, String... keyNames) {
		// Slots line up with keyNames; a missing key reads as "", while on an exception any slot
		// not yet filled stays null.
		String[] result = new String[keyNames.length];
		try {
			SharedPreferences preferences = mycontext.getSharedPreferences(
					"MyVals", Context.MODE_PRIVATE);
			for (int index = 0; index < keyNames.length; index++) {
				result[index] = preferences.getString(keyNames[index], "");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean WriteString(Context mycontext, String... keyAndValues) {
		try {

			SharedPreferences preferences = mycontext.getSharedPreferences(
					"MyVals", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Arguments are taken as key, value pairs; an odd count returns false before anything
			// is written.
			if (keyAndValues.length % 2 != 0)
				return false;
			for (int ii = 0; ii < keyAndValues.length;) {
				// Both increments run in argument order, so the key is read before its value.
				editor.putString(keyAndValues[ii++], keyAndValues[ii++]);
			}
			// commit writes synchronously and reports whether the save succeeded.
			return editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String ReadString(Context mycontext, String key,
			String keydefault) {
		String keyvalue = "";
		try {
			SharedPreferences preferences = mycontext.getSharedPreferences(
					"MyVals", Context.MODE_PRIVATE);
			// keydefault is returned only when the key is absent; on an exception the result is
			// "".
			keyvalue = preferences.getString(key, keydefault);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyvalue;
	}

	public static String ReadString(Context mycontext, String key) {
		String keyvalue = "";
		try {
			SharedPreferences preferences = mycontext.getSharedPreferences(
					"MyVals", Context.MODE_PRIVATE);
			keyvalue = preferences.getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyvalue;
	}


	//保存服务器地址
	public static Boolean SetServerHost(Context mycontext, String... keyAndValues)throws Exception {
		try {
			SharedPreferences preferences = mycontext.getSharedPreferences(
					"ServerUrl_Setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Only the first two values are used, as address then port; with fewer than two, the
			// index error is caught below and false is returned.
			editor.putString("ServerUrl", keyAndValues[0]);
			editor.putString("ServerPort", keyAndValues[1]);
			return editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
