/*
 * Builds outgoing command frames on top of PacketFrame and stamps each frame's command byte from
 * one counter that every instance shares. Ordinary builds stamp the counter and then advance it.
 * The constructor with a trailing boolean reuses the previous value without advancing it, so a
 * repacked copy of the packet just built keeps its number.
 */
package com.albelor.xpos;

public class CommandPacket {
    private PacketFrame frame;
    /**
     * Stamped as a byte, so the frame sees it wrap after 255 while the int keeps counting.
     */
    private static int sequence = 0;

    private void build(final int version, int p1, int p2, int reserved, byte[] data) {
        this.frame = new PacketFrame(data.length);
        this.frame.setCommand((byte) sequence);
        this.frame.setP1((byte) p1);
        this.frame.setP2((byte) p2);
        this.frame.setReservedD((byte) reserved);
        this.frame.setData(data);
        this.frame.updateChecksum();
        ++sequence;
    }

    private void buildPrevSeq(final int version, int p1, int p2, boolean flag, byte[] data) {
        this.frame = new PacketFrame(data.length);
        // Uses sequence - 1 because the build of the packet being repacked has already advanced
        // the counter.
        this.frame.setCommand(((byte) (sequence - 1)));
        this.frame.setP1((byte) p1);
        this.frame.setP2((byte) p2);
        this.frame.setReservedD(((byte) 0x3C));
        this.frame.setData(data);
        this.frame.updateChecksum();
    }


    public static void setSequence(int seq) {
        sequence = seq;
    }

    public byte getP1() {
        return this.frame.getP1();
    }

    public byte getP2() {
        return this.frame.getP2();
    }

    public byte getByte(int index) {
        return this.frame.getByte(index);
    }


    public byte[] getBytes() {
        return this.frame.getBytes();
    }

    /**
     * ins lands in the P1 byte, p1 in P2, and p2 is handed on as the reserved value. The
     * constructors that take data map their arguments the same way.
     */
    public CommandPacket(int ins, int p1, int p2) {
        this.build(0, ins, p1, p2, new byte[0]);
    }

    public CommandPacket(final int v, int ins, int p1, int p2, byte[] data) {
        this.build(v, ins, p1, p2, data);
    }

    public CommandPacket(final int v, int p1, int p2, byte[] data, boolean last) {
        this.buildPrevSeq(v, p1, p2, false, data);
    }

    public CommandPacket(final int v, int ins, int p1, int p2) {
        this.build(0, v, ins, p2, new byte[0]);
    }


    public CommandPacket(int ins, int p1, int p2, byte[] data) {
        this.build(0, ins, p1, p2, data);
    }

    public static int getSequence() {
        return sequence;
    }
}
