// Stand-in for the QPOS vendor SDK's response (com.gardazo.xpos.NfcResponse): a received Packet
// frame read by field. The vendor link classes call several accessors under two names each.
package com.gardazo.xpos;

import java.util.Arrays;

public class NfcResponse {
    private final byte[] bytes;
    private final byte[] data;

    public NfcResponse(Packet packet) {
        bytes = packet.getBytes();
        data = packet.data();
    }

    public byte getCommand() {
        return bytes[3];
    }

    /** The command as an unsigned number. */
    public int getCode() {
        return bytes[3] & 0xFF;
    }

    public byte getSubCommand() {
        return bytes[4];
    }

    public byte getResultCode() {
        return bytes[5];
    }

    /** The result code as an unsigned number. */
    public int getStatus() {
        return bytes[5] & 0xFF;
    }

    public int getDataLength() {
        return data.length;
    }

    public int getLength() {
        return data.length;
    }

    public byte[] getData(int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte[] getBytes(int offset, int length) {
        return getData(offset, length);
    }

    /** The data byte at [index] as an unsigned number. */
    public int getByte(int index) {
        return data[index] & 0xFF;
    }

    public byte getByteAt(int index) {
        return data[index];
    }

    /** The whole frame. */
    public byte[] getBytes() {
        return bytes;
    }
}
