/*
 * Carries a byte array across an Android Parcel as a single array field, restored by the Parcel
 * constructor, CREATOR or readFromParcel, and can render it as lowercase hexadecimal text.
 */
package com.selderix.smartpos.deviceservice.aidl.constant;

import android.os.Parcel;
import android.os.Parcelable;

public class BytesValue implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read side must consume exactly this one array, so writing and reading stay in the
        // same order.
        out.writeByteArray(mData);
    }

    public void readFromParcel(Parcel in) {
        mData = in.createByteArray();
    }

    public BytesValue() {
    }

    public BytesValue(Parcel in) {
        mData = in.createByteArray();
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    private byte[] mData;

    public static final Parcelable.Creator<BytesValue> CREATOR = new Parcelable.Creator<BytesValue>() {
        public BytesValue createFromParcel(Parcel in) {
            return new BytesValue(in);
        }

        public BytesValue[] newArray(int size) {
            return new BytesValue[size];
        }
    };

    public static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking gives 0 to 255, so byte -1 becomes "ff", not "ffffffff".
            tmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            int len = tmp.length();
            // Pads one-digit values, e.g. 0x0A yields "a", stored as "0a".
            while (len < 2) {
                sb.append("0");
                len++;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    public String toHexString() {
        // Null when no array was set.
        return mData == null ? null : byte2hex(mData);
    }
}
