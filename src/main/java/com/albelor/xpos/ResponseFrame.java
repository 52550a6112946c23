/*
 * Read-only view of a received PacketFrame that treats data byte 0 as a result code and reads its
 * data accessors from the byte after it. The header accessors instead read fixed raw positions.
 */
package com.albelor.xpos;

public class ResponseFrame {
    private PacketFrame frame;

    /**
     * copyBytes(0, n) yields data bytes 1 to n, which are raw positions 7 onward.
     */
    public byte[] copyBytes(final int offset, final int count) {
        byte[] result = new byte[count];

        for (int i = 0; i < count; i++) {
            result[i] = this.frame.getDataByte(offset + 1 + i);
        }

        return result;
    }

    public byte getByte(final int index) {
        return this.frame.getDataByte(index + 1);
    }

    public int getShort(final int index) {
        byte[] bytes = {
                this.getByte(index + 1), this.getByte(index)
        };
        return EmvTrader.bytesToInt(bytes);
    }

    public boolean isChecksumValid() {
        return this.frame.isChecksumValid();
    }

    public boolean isEmpty() {
        return this.frame.isEmpty();
    }

    /**
     * Reads data positions 4 to 7 as a little-endian int; getFieldAt9 does the same with positions
     * 10 to 13.
     */
    public int getFieldAt3() {
        byte[] buffer = this.copyBytes(3, 4);
        int value = EmvTrader.readIntLittleEndian(buffer, 0);
        return value;
    }

    public int getFieldAt9() {
        byte[] buffer = this.copyBytes(9, 4);
        int value = EmvTrader.readIntLittleEndian(buffer, 0);
        return value;
    }

    /**
     * Reads the length field, raw positions 5 then 4, so the count includes the result byte.
     */
    public int length() {
        byte[] buffer = { this.frame.getByte(3), this.frame.getByte(2) };
        return EmvTrader.bytesToInt(buffer);
    }

    public ResponseFrame(final PacketFrame frame) {
        this.frame = frame;
    }

    public byte getCommand() {
        return frame.getCommand();
    }

    /**
     * Reads raw position 5; getP2 and getP0 read positions 6 and 4.
     */
    public byte getP1() {
        return frame.getByte(3);
    }

    public byte getP2() {
        return frame.getByte(4);
    }

    public byte getP0() {
        return frame.getByte(2);
    }

    /**
     * The result byte that leads the response data (raw[6]); 0 is success.
     */
    public byte getResult() {
        return frame.getDataByte(0);
    }

    public byte[] getRawBytes() {
        return frame.getBytes();
    }
}
