/*
 * Holds one raw frame as a byte array sized data length plus 7. The array holds a 0x02 start byte,
 * a command byte, P1, P2, a two-byte length with the low byte first, the data, and a closing XOR
 * checksum. Setters write straight into this array, so callers size the frame for its data first,
 * then fill in the header and data. They call updateChecksum last, because the checksum covers
 * every earlier byte. A static 8-byte key, loaded by setKey, feeds padAndMac.
 */
package com.albelor.xpos;

public class PacketFrame {
    private byte[] bytes = {};
    private int dataLength = 0;
    private static final int ROLE_RESPONSE = 1;
    private static final int ROLE_REQUEST = 2;
    private static final int ROLE_NOTIFY = 3;
    private static final int ROLE_ERROR = 4;
    private static byte[] keyBuffer = {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0
            , (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0};

    /**
     * XORs every byte except the last, start byte included. Six header bytes 02, 00, 06, 06, 00,
     * 00 with no data give 02.
     */
    private byte computeChecksum() {
        byte result = bytes[0];

        for (int i = 1; i < bytes.length - 1; i++) {
            result = (byte) (result ^ bytes[i]);
        }
        return result;
    }

    public void copyData(byte[] target, int targetIndex, byte[] source, int sourceIndex) {
        // no-op
    }

    public byte getCommand() {
        return bytes[1];
    }

    public byte getP1() {
        return getByte(0);
    }

    public byte getP2() {
        return getByte(1);
    }

    public int getDataLength() {
        return dataLength;
    }


    public byte[] getData() {
        byte[] data = new byte[dataLength];
        System.arraycopy(bytes, 6, data, 0, dataLength);
        return data;
    }

    public void updateChecksum() {
        setChecksum(computeChecksum());
    }

    public byte getChecksum() {
        return bytes[bytes.length - 1];
    }

    public boolean isChecksumValid() {
        return computeChecksum() == getChecksum();
    }

    public int getLength() {
        return dataLength;
    }

    public void setP2(byte value) {
        setByte(1, value);
    }

    public void setReservedD(byte value) {
        // no-op
    }

    public void setReservedE(byte value) {
        // no-op
    }

    public void setChecksum(byte checksum) {
        bytes[bytes.length - 1] = checksum;
    }

    /**
     * Counts from raw position 2, so 0 is P1, 1 is P2, and 2 and 3 are the length bytes. A
     * position past the end reads as 0 instead of throwing; getDataByte does the same from raw
     * position 6.
     */
    public byte getByte(int index) {
        int realIndex = index + 2;
        if (realIndex < this.bytes.length) {
            return this.bytes[realIndex];
        }
        return 0;
    }

    public byte getDataByte(int index) {
        int realIndex = index + 6;
        if (realIndex < this.bytes.length) {
            return this.bytes[realIndex];
        }
        return 0;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isEmpty() {
        return dataLength == 0;
    }

    public boolean isValid() {
        if (bytes[0] != 0x02) {
            return false;
        }
        return isChecksumValid();
    }


    /**
     * Pads with at least one zero byte up to a multiple of 8, so 5 bytes become 8 and 7 become 16.
     * It XORs the 8-byte blocks into one and passes that with keyBuffer to DesCipher.encrypt.
     */
    public static byte[] padAndMac(byte[] data, int length) {
        ++length;
        byte[] nBytes = new byte[length + (8 - length % 8)];
        System.arraycopy(data, 0, nBytes, 0, length - 1);
        int i;
        for (i = length - 1; i < nBytes.length; ++i) {
            nBytes[i] = 0;
        }

        byte[] buffer = new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
                (byte) 0x0, (byte) 0x0, (byte) 0x0};

        for (i = 0; i < nBytes.length; ++i) {
            buffer[i % 8] = (byte) (buffer[i % 8] ^ nBytes[i]);
        }

        byte[] mac = DesCipher.encrypt(keyBuffer, buffer);
        return mac;
    }

    /**
     * Clears the high length byte first, so a one-byte count leaves it 0, then copies the data to
     * raw position 6. The frame must have been built with room for at least data.length bytes.
     */
    public void setData(byte[] data) {
        int nDataLength = data.length;
        setByte(3, (byte) 0);

        byte[] nDlen = EmvTrader.intToHexBytes(nDataLength);
        if (nDlen.length == 1) {
            setByte(2, nDlen[0]);
        } else {
            // A two-byte count puts its first byte at raw position 5 and its second at 4, the
            // order encryptCommand and ResponseFrame.length read back.
            setByte(3, nDlen[0]);
            setByte(2, nDlen[1]);
        }

        System.arraycopy(data, 0, bytes, 6, data.length);
    }

    public void setByte(int index, byte value) {
        bytes[index + 2] = value;
    }

    public void setCommand(byte value) {
        bytes[1] = value;
    }

    public void setP1(byte value) {
        setByte(0, value);
    }

    /**
     * An 8-byte key is copied as is, and a 16-byte key is folded by XORing byte i with byte i + 8,
     * so 11 and 22 give 33. Any other length leaves the stored key unchanged.
     */
    public static void setKey(byte[] key) {
        if (key.length == 8) {
            System.arraycopy(key, 0, keyBuffer, 0, 8);
        } else if (key.length == 16) {
            int i;
            byte[] tempKey = new byte[8];
            for (i = 0; i < 8; i++) {
                tempKey[i] = (byte) (key[i] ^ key[i + 8]);
            }
            System.arraycopy(tempKey, 0, keyBuffer, 0, 8);
        }
    }

    public PacketFrame(final int dataLength) {
        bytes = new byte[] {};
        this.dataLength = dataLength;
        byte[] data = new byte[dataLength + 7];
        bytes = data;
        data[0] = 0x02;
        setCommand((byte) 0x00);
    }

    /**
     * Wraps the given array as is. For arrays longer than 5 bytes the data length is the total
     * minus the 7 framing bytes.
     */
    public PacketFrame(byte[] bytes) {
        this.dataLength = 0;
        this.bytes = bytes;
        if (bytes.length > 5) {
            this.dataLength = bytes.length - 7;
        } else {
            this.dataLength = 1;
        }
    }


    public PacketFrame() {
        bytes = new byte[] {};
        dataLength = 0;
    }

    public static void main(final String[] args) {
        byte[] data = EmvTrader.hexToBytes("01040020000000");
        PacketFrame frame = new PacketFrame(data.length);
        frame.setCommand((byte) 0x00);
        frame.setP1((byte) 0x06);
        frame.setP2((byte) 0x06);
        frame.setData(data);
        frame.updateChecksum();
        frame.isChecksumValid();
    }
}
