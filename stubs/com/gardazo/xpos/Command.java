// Stand-in for the QPOS vendor SDK's command (com.gardazo.xpos.Command): a Packet frame to send.
package com.gardazo.xpos;

public class Command {
    private final Packet packet;

    /** A command without data; [parameter] goes in the result-code byte. */
    public Command(int command, int subCommand, int parameter, int timeout) {
        this(command, subCommand, parameter, timeout, new byte[0]);
    }

    public Command(int command, int subCommand, int timeout, byte[] data) {
        this(command, subCommand, 0, timeout, data);
    }

    private Command(int command, int subCommand, int parameter, int timeout, byte[] data) {
        packet = new Packet(data.length);
        packet.setCommand((byte) command);
        packet.setSubCommand((byte) subCommand);
        packet.setResultCode((byte) parameter);
        packet.setTimeout((byte) timeout);
        packet.setData(data);
        packet.build();
    }

    public byte[] getBytes() {
        return packet.getBytes();
    }
}
