// Stand-in for the QPOS vendor SDK's link frame (com.gardazo.xpos.Packet): 'M', the content length
// (2 bytes, big-endian), command, sub-command, result code, timeout, data, then a check byte, the
// XOR of every byte before it. The frame is the content length plus 4 bytes.
package com.gardazo.xpos;

import java.util.Arrays;

public class Packet {
    static final int HEADER = 7;

    private byte[] bytes;
    private final int capacity;
    private byte command;
    private byte subCommand;
    private byte resultCode;
    private byte timeout;
    private byte[] data = new byte[0];

    /** A received frame. */
    public Packet(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.capacity = this.bytes.length;
    }

    /** A frame to build, for at most [capacity] data bytes. */
    public Packet(int capacity) {
        this.bytes = new byte[0];
        this.capacity = capacity;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isCrcValid() {
        if (bytes.length < HEADER + 1 || bytes[0] != 0x4D) {
            return false;
        }
        return check(bytes, bytes.length - 1) == bytes[bytes.length - 1];
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public void setSubCommand(byte subCommand) {
        this.subCommand = subCommand;
    }

    public void setResultCode(byte resultCode) {
        this.resultCode = resultCode;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public void setData(byte[] data) {
        if (data.length > capacity) {
            throw new IllegalArgumentException("data longer than " + capacity + " bytes");
        }
        this.data = data;
    }

    /** Lays the fields out as a frame (see the class comment). */
    public void build() {
        int length = HEADER - 3 + data.length;
        byte[] frame = new byte[length + 4];
        frame[0] = 0x4D;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = command;
        frame[4] = subCommand;
        frame[5] = resultCode;
        frame[6] = timeout;
        System.arraycopy(data, 0, frame, HEADER, data.length);
        frame[frame.length - 1] = check(frame, frame.length - 1);
        bytes = frame;
    }

    /** The data of a received frame: between the header and the check byte. */
    byte[] data() {
        if (bytes.length < HEADER + 1) {
            return new byte[0];
        }
        return Arrays.copyOfRange(bytes, HEADER, bytes.length - 1);
    }

    private static byte check(byte[] frame, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++) {
            x ^= frame[i];
        }
        return x;
    }
}
