/*
 * Abstract base for a link to a device over a byte transport, where subclasses supply connect,
 * open2, read, write and close, and this class frames commands, waits for replies and streams
 * firmware. Commands leave through sendCommand or sendData to write, and are encrypted with the
 * shared key when the static encryption flag is on. Replies arrive through ReceiveTask, which
 * calls read on its own thread, stores the PacketFrame and sets receiveDone while the caller polls
 * in 1 ms steps until done, timeout or needQuit. Firmware must be staged by setFirmwareData before
 * upgrade, which sends it in blocks and then closes and reconnects.
 */
package com.albelor.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class DeviceLink {
    protected MPOSService service;
    /**
     * Image size captured by setFirmwareData and used as the denominator of getUpgradeProgress;
     * zero until an image is staged.
     */
    private int totalLength;
    private Context mContext;
    /**
     * Written by ReceiveTask on its own thread and polled by waitForResponse and receiveRawData;
     * clear resets it before each receive.
     */
    private boolean receiveDone = false;
    private boolean packetError = false;
    /**
     * Lets another caller abort a pending wait or the block loop; the wait loops also set it
     * themselves when they time out.
     */
    private boolean needQuit = false;
    private int timeout = 10;
    /**
     * Packet stored by ReceiveTask for waitForResponse to inspect; null until a read completes.
     */
    private PacketFrame receivedPacket = null;
    private boolean upgradeMode = false;
    private boolean ready = true;
    private boolean resend = true;
    private int retryCount = 20;
    private boolean busy = false;
    /**
     * Seconds that receiveCommandResult adds to the caller's timeout.
     */
    private int extraTimeout = 5;
    /**
     * The command as passed to sendCommand, before any encryption.
     */
    private CommandPacket lastCommand = null;
    private boolean cancelled = false;
    private boolean error = false;
    private int sequence = 0;
    private int pollMode = 1;
    protected MPOSService.BTCONNTYPE connType = MPOSService.BTCONNTYPE.AUTO;
    protected boolean enabled = true;
    /**
     * Raw bytes of the latest read; clear resets it to an empty array.
     */
    private byte[] receivedBytes = new byte[0];
    /**
     * Bytes of the staged image; sendUpgradeBlocks compares it with firmwareOffset, and runUpgrade
     * counts it down to zero.
     */
    private int remainingLength = 0;
    private byte[] firmwareData = new byte[0];
    /**
     * Position of the next byte to send; sendUpgradeBlocks negates it on a quit request, or
     * replaces it with the device's nonzero reply field when the first block is rejected.
     */
    private int firmwareOffset = 0;
    /**
     * Static, so setEncrypted on any instance switches encryption for every DeviceLink.
     */
    private static boolean encrypted = false;

    /**
     * Static 32-byte key buffer shared by all instances; setKey overwrites it in place and getKey
     * returns this same array.
     */
    private static byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private int packetTimeout = 30;
    /**
     * Bytes of firmware per block after the first one in sendUpgradeBlocks.
     */
    int packetSize = 96;

    /**
     * Background reader used by both wait loops so that a blocking read can be abandoned after a
     * timeout.
     */
    public class ReceiveTask implements Runnable {
        private ReceiveTask() {
        }

        public void run() {
            try {
                PacketFrame packet = receivePacketFrom(DeviceLink.this);
                assignPacket(DeviceLink.this, packet);
                // Reached only if read and PacketFrame construction succeed; on an exception
                // receiveDone stays false and the waiting loop ends by timeout.
                setReceiveDone(DeviceLink.this, true);
            } catch (Exception e) {
                e.printStackTrace();
                MposLog.debug("MPos: receivePacket Exception");
            }
        }
    }

    public DeviceLink() {
    }

    /**
     * Clears busy and upgrade mode on every send, so upgrade mode set before this call is false
     * once it returns.
     */
    public void sendCommand(CommandPacket cipherBlock) {
        setBusy(false);
        setUpgradeMode(false);
        this.lastCommand = cipherBlock;
        if (isEncrypted()) {
            sendBytes(encryptCommand(cipherBlock).getBytes());
        } else {
            sendBytes(cipherBlock.getBytes());
        }

    }

    /**
     * Sends the bytes as given, never encrypted and without recording them as lastCommand.
     */
    public void sendData(byte[] data) {
        setBusy(false);
        setUpgradeMode(false);
        sendBytes(data);
    }

    public abstract void close();

    public abstract void connect(String deviceAddress);

    public abstract void disconnect(String deviceAddress);


    public boolean attachContext(Context context) {
        this.mContext = context;
        return true;
    }

    public void onStatus(String status) {
    }


    /**
     * The image must already be staged by setFirmwareData; whatever the result, the link is closed
     * and connect is called with an empty address before the result is returned.
     */
    public UpgradeResult upgrade(String deviceAddress) {
        DeviceLink.UpgradeResult result = DeviceLink.UpgradeResult.SUCCESS;
        result = this.sendUpgradeBlocks((byte[]) null, 0, deviceAddress);
        this.close();
        this.connect("");
        this.setUpgradeMode(false);
        return result;
    }

    public abstract void destroy();

    public void setPollMode(int mode) {
        this.pollMode = mode;

    }

    public void setSequence(int id) {
        this.sequence = id;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public void setPacketTimeout(int timeoutseconds) {
        this.packetTimeout = timeoutseconds;
    }

    public void setPacketSize(int size) {
        this.packetSize = size;
    }

    /**
     * Waits for one reply and marks the link ready again; on timeout it calls onReceiveComplete
     * and returns null at once.
     */
    public ResponseFrame receiveCommandResult(int timeoutseconds) {
        ResponseFrame frame = null;

        try {
            // With the default extraTimeout of 5, a caller timeout of 10 waits up to 15 seconds.
            frame = this.waitForResponse(timeoutseconds + this.extraTimeout);
            if (frame == null) {
                MposLog.debug("[MPos] receiveCommandWaitResult time out");
                if (frame == null) {
                    setReady(true);
                    onReceiveComplete();
                    MposLog.verbose("receiveCommandWaitResult(1)setReceiver(true);");
                    return frame;
                }
            }
            setNeedQuit(false);
        } catch (Exception e) {
            e.printStackTrace();
            MposLog.debug("MPos: receiveCommandWaitResult Exception");
        }
        onReceiveComplete();
        setReady(true);
        MposLog.debug("[MPos] receiveCommandWaitResult");
        MposLog.debug("[MPos] uc \r\n" + EmvTrader.bytesToHex(frame.getRawBytes()));

        return frame;
    }

    public void onReceiveComplete() {
    }

    public abstract boolean open2();

    public abstract String getAddress();

    /**
     * Sleeps two seconds, then returns whatever receivedBytes holds at that moment, which may
     * still be the empty array set by clear.
     */
    public byte[] waitForReceivedBytes() {
        this.sleepMs(2000);
        return this.receivedBytes;
    }

    /**
     * Same threaded wait as waitForResponse, but returns the raw bytes of the read with no
     * checksum or decryption; on timeout or a quit request it returns an empty array.
     */
    private byte[] receiveRawData(int timoutSeconds) {
        int delay = 0;
        byte[] data = new byte[0];

        this.clear();
        Thread thread = new Thread(new ReceiveTask());
        thread.start();

        // The loop counts 1 ms sleeps, so 5 seconds gives 5000 iterations; since each sleep may
        // run longer, the real wait is at least that long.
        delay = timoutSeconds * 1000;

        while (!this.receiveDone) {
            --delay;
            this.sleepMs(1);
            if (delay == 0 || this.isNeedQuit()) {
                MposLog.debug("[MPos] receiveUpgradeData: timeout");
                this.setNeedQuit(true);
                thread.interrupt();

                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MposLog.debug("[MPos] receiveUpgradeData: timeout end");
                return data;
            }
        }

        return this.receivedBytes;
    }

    /**
     * Integer percent of the image sent; for example offset 480 of 960 bytes gives 0.5 × 100 = 50.
     */
    public int getUpgradeProgress() {
        return this.totalLength == 0 ? 0 : (int) ((float) this.firmwareOffset / (float) this.totalLength * 100.0F);
    }

    public boolean isError() {
        return this.error;
    }

    public int getPacketTimeout() {
        return this.packetTimeout;
    }

    public void setService(MPOSService service) {
        this.service = service;
    }

    /**
     * Copies length bytes into the shared static key; length above 32 or above keydata.length
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    public void setKey(byte[] keydata, int length) {
        System.arraycopy(keydata, 0, key, 0, length);
    }

    public abstract byte[] read();

    public abstract void write(byte[] data);

    public abstract boolean isConnected();

    public Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void onConnected(boolean connected) {
    }

    /**
     * Parses bytes synchronously with no read or decryption; returns null both for empty input and
     * for a bad checksum, which it tells apart only by setting packetError.
     */
    public ResponseFrame parseResponse(byte[] response) {
        ResponseFrame frame = null;
        PacketFrame packet = new PacketFrame(response);
        if (packet.getBytes().length == 0) {
            return null;
        }

        if (packet.isChecksumValid()) {
            frame = new ResponseFrame(packet);
            setPacketError(false);
        } else {
            MposLog.debug("MPos: read packet crc error");
            setPacketError(true);
        }

        return frame;
    }

    /**
     * Runs on the ReceiveTask thread and keeps the raw bytes in receivedBytes as well as wrapping
     * them.
     */
    private PacketFrame readPacket() {
        this.receivedBytes = this.read();
        return new PacketFrame(this.receivedBytes);
    }

    public static void sleepMs(int timeout) {
        try {
            Thread.sleep((long) timeout);
        } catch (InterruptedException e) {
            MposLog.debug("MPos sleepMs: " + e.toString());
            e.printStackTrace();
        }

    }


    /**
     * Copies the image and resets offset, remaining and total lengths, so calling it again
     * restarts progress from zero.
     */
    public void setFirmwareData(byte[] data) {
        this.remainingLength = data.length;
        this.firmwareData = new byte[this.remainingLength];
        System.arraycopy(data, 0, this.firmwareData, 0, this.remainingLength);
        this.totalLength = this.remainingLength;
        MposLog.debug("data len:" + this.remainingLength);
        this.firmwareOffset = 0;
    }


    /**
     * Must run before each ReceiveTask starts so that stale completion, packet, bytes and quit
     * flags from an earlier receive are not read.
     */
    private void clear() {
        this.setNeedQuit(false);
        this.receivedPacket = null;
        this.setPacketError(false);
        this.receiveDone = false;
        this.receivedBytes = new byte[0];
    }


    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setUpgradeMode(boolean mode) {
        this.upgradeMode = mode;
    }

    public void setPacketError(boolean error) {
        this.packetError = error;
    }

    public void setNeedQuit(boolean needQuit) {
        this.needQuit = needQuit;
    }

    public void setTimeout(int responseTimeout) {
        this.timeout = responseTimeout;
    }

    /**
     * Writes the static field through this, so the setting applies to all instances.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Static accessors let ReceiveTask reach private state of the owning link.
     */
    public static boolean setReceiveDone(DeviceLink deviceLink, boolean done) {
        deviceLink.receiveDone = done;
        return done;
    }

    private void sendBytes(byte[] bytes) {
        this.write(bytes);
    }

    public static PacketFrame receivePacketFrom(DeviceLink deviceLink) {
        return deviceLink.readPacket();
    }

    public static PacketFrame assignPacket(DeviceLink deviceLink, PacketFrame packet) {
        deviceLink.receivedPacket = packet;
        return packet;
    }

    /**
     * Starts a ReceiveTask and polls receiveDone each millisecond; on timeout or a quit request it
     * sets needQuit, interrupts and joins the reader, and returns null.
     */
    private ResponseFrame waitForResponse(int timeoutSeconds) {
        ResponseFrame frame = null;
        this.clear();
        Thread thread = new Thread(new ReceiveTask());
        thread.start();
        int delay = timeoutSeconds * 1000;
        while (!receiveDone) {
            --delay;
            this.sleepMs(1);
            if (delay == 0 || this.isNeedQuit()) {
                this.setNeedQuit(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return frame;
            }
        }

        // An empty read is treated as no reply rather than as a checksum failure.
        if ((this.receivedPacket == null) || (this.receivedPacket.getBytes().length == 0)) {
            return null;
        }

        // A bad checksum is only recorded in packetError; the frame is still built and returned.
        if (this.receivedPacket.isChecksumValid()) {
            this.setPacketError(false);
        } else {
            this.setPacketError(true);
        }

        // When encryption is on, the reply is rebuilt from the decrypted payload; a decryption or
        // length failure yields null.
        if (this.isEncrypted()) {
            PacketFrame rawPacket = this.decryptPacket(this.receivedPacket);
            if (rawPacket == null) {
                return null;
            }
            frame = new ResponseFrame(rawPacket);
        } else {
            frame = new ResponseFrame(this.receivedPacket);
        }
        return frame;
    }

    /**
     * Encrypts the length field and the body and wraps the result in a new CommandPacket with
     * command 0 and the original P1 and P2; any exception is printed and null is returned.
     */
    private CommandPacket encryptCommand(CommandPacket cipherBlock) {
        CommandPacket cipherBlock2 = null;
        try {
            byte[] bytes = cipherBlock.getBytes();
            // Bytes 4 and 5 hold the body length, low byte first, and 2 is added to take in the
            // length field itself; for bytes 4 = 0x10 and 5 = 0 it copies 18 bytes starting at
            // index 4.
            int length = (bytes[4] & 0xff) + bytes[5] * 256 + 2;
            byte[] plain = new byte[length];
            System.arraycopy(bytes, 4, plain, 0, length);
            byte[] encryptedBytes = EmvTrader.aesEncrypt(this.getKey(), plain);
            cipherBlock2 = new CommandPacket(0, cipherBlock.getP1(), cipherBlock.getP2(), encryptedBytes, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipherBlock2;
    }

    /**
     * Decrypts the data field and rebuilds a packet with the original command, P1 and P2 around
     * the recovered payload.
     */
    private PacketFrame decryptPacket(PacketFrame packet) {
        byte[] encrypted = packet.getData();
        byte[] decrypted = EmvTrader.aesDecrypt(this.getKey(), encrypted);
        if (decrypted == null || decrypted.length < 2) {
            MposLog.debug("MPos: decrypted packet too short");
            return null;
        }
        // The first two decrypted bytes are the payload length, low byte first; for 0x20 then 0x01
        // the length is 288, which must not exceed the decrypted length minus 2.
        int dataLength = (decrypted[1] & 0xff) * 256 + (decrypted[0] & 0xff);
        if (dataLength > decrypted.length - 2) {
            MposLog.debug("MPos: decrypted packet length error");
            return null;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(decrypted, 2, data, 0, dataLength);
        PacketFrame decryptedPacket = new PacketFrame(dataLength);
        decryptedPacket.setCommand(packet.getCommand());
        decryptedPacket.setP1(packet.getP1());
        decryptedPacket.setP2(packet.getP2());
        decryptedPacket.setData(data);
        // The checksum is recomputed over the rebuilt packet, so it no longer reflects the bytes
        // received.
        decryptedPacket.updateChecksum();
        return decryptedPacket;
    }

    /**
     * Sends the image in command 52/103 blocks, waiting up to 30 seconds for an acknowledgement
     * after each block except the last.
     */
    private UpgradeResult sendUpgradeBlocks(byte[] payload, int payloadLength, String address) {
        MposLog.info("MPos UpgradeProcess address: " + address);
        // For 1000 bytes and packetSize 96, mod is 40 and div is 10: one 40-byte block, then ten
        // 96-byte blocks ending at offset 1000.
        int mod = this.remainingLength % this.packetSize;
        int div = this.remainingLength / this.packetSize;
        this.setNeedQuit(false);
        this.setUpgradeMode(true);
        // first block carries the remainder, the following ones packetSize bytes each
        byte[] data = new byte[15 + (6 + mod)];
        data[0] = 4;
        data[1] = 4;
        data[2] = 0;
        System.arraycopy(EmvTrader.intToBytes(this.firmwareOffset), 0, data, 3, 4);
        System.arraycopy(EmvTrader.intToBytes(mod), 0, data, 7, 2);
        System.arraycopy(this.firmwareData, this.firmwareOffset, data, 9, mod);
        data[9 + mod] = 4;
        data[10 + mod] = 0;
        System.arraycopy(EmvTrader.intToBytes(mod), 0, data, 11 + mod, 4);
        data[15 + mod] = 4;
        data[16 + mod] = 0;
        System.arraycopy(EmvTrader.intToBytes(this.remainingLength), 0, data, 17 + mod, 4);
        CommandPacket command = new CommandPacket(52, 103, this.timeout, data);
        this.sendCommand(command);
        ResponseFrame result = this.waitForResponse(30);
        if (result == null) {
            return DeviceLink.UpgradeResult.FAIL;
        }
        // A zero in the reply field means the first block was accepted; any other value ends the
        // upgrade with that value stored as the offset.
        if (result.getFieldAt3() == 0) {
            this.firmwareOffset += mod;
            do {
                try {
                    if (this.isNeedQuit()) {
                        // A quit request leaves the loop with the offset negated, so the final
                        // comparison fails and FAIL is returned.
                        this.firmwareOffset = -this.firmwareOffset;
                        MposLog.info("MPos UpgradeProcess isNeedQuit: " + this.isNeedQuit());
                        break;
                    }

                    data = new byte[15 + (6 + this.packetSize)];
                    data[0] = 4;
                    data[1] = 4;
                    data[2] = 0;
                    System.arraycopy(EmvTrader.intToBytes(this.firmwareOffset), 0, data, 3, 4);
                    System.arraycopy(EmvTrader.intToBytes(this.packetSize), 0, data, 7, 2);
                    System.arraycopy(this.firmwareData, this.firmwareOffset, data, 9, this.packetSize);
                    data[9 + this.packetSize] = 4;
                    data[10 + this.packetSize] = 0;
                    System.arraycopy(EmvTrader.intToBytes(this.packetSize), 0, data, 11 + this.packetSize, 4);
                    data[15 + this.packetSize] = 4;
                    data[16 + this.packetSize] = 0;
                    System.arraycopy(EmvTrader.intToBytes(this.remainingLength), 0, data, 17 + this.packetSize, 4);
                } catch (Exception e) {
                    if (e instanceof ArrayIndexOutOfBoundsException) {
                        MposLog.info("ArrayIndexOutOfBounds-> V:" + EmvTrader.bytesToHex(data));
                    }
                }

                // The offset advances even when building the block threw, so a failed copy still
                // counts as sent.
                this.firmwareOffset += this.packetSize;
                --div;
                command = new CommandPacket(52, 103, this.timeout, data);
                // The last block is sent without waiting for a reply; success is judged only by
                // the offset reaching the image length.
                if (div == 0) {
                    this.sendCommand(command);
                } else {
                    this.sendCommand(command);
                    result = this.waitForResponse(30);
                    if (result == null || result.getFieldAt3() != 0) {
                        return DeviceLink.UpgradeResult.FAIL;
                    }
                }
            } while (div > 0);

            this.setUpgradeMode(false);
            if (this.remainingLength == this.firmwareOffset) {
                MposLog.info("\u5347\u7ea7Success!");
                return DeviceLink.UpgradeResult.SUCCESS;
            } else {
                return DeviceLink.UpgradeResult.FAIL;
            }
        } else {
            this.firmwareOffset = result.getFieldAt3();
            return DeviceLink.UpgradeResult.FAIL;
        }
    }

    /**
     * Walks the staged image as a series of records, each running one step of an upgrade script,
     * until remainingLength reaches zero.
     */
    private UpgradeResult runUpgrade(byte[] payload, int payloadLength, String address) {
        MposLog.info("MPos UpgradeProcess address: " + address);
        do {
            // each record: one type byte, two length bytes, then the value
            byte chooseId = 0;
            byte[] bLen = new byte[2];
            byte[] info = null;
            int dataLen = 0;
            boolean upgradeState = true;

            // Byte 0 is the record type and bytes 1..2 the value length, read with
            // EmvTrader.bytesToInt; the value follows.
            chooseId = this.firmwareData[this.firmwareOffset];
            bLen[0] = this.firmwareData[this.firmwareOffset + 1];
            bLen[1] = this.firmwareData[this.firmwareOffset + 2];
            dataLen = EmvTrader.bytesToInt(bLen);
            info = new byte[dataLen];

            try {
                System.arraycopy(this.firmwareData, this.firmwareOffset + 3, info, 0, dataLen);
            } catch (Exception e) {
                if (e instanceof ArrayIndexOutOfBoundsException) {
                }
            }

            MposLog.debug("g_UpgPackDataIndex: " + this.firmwareOffset + "T: " + chooseId + " ,L: " + dataLen + " ,V: " + EmvTrader.bytesToHex(info));
            // Both counters move past the 3-byte header and the value, so a record with length 5
            // advances the offset by 8.
            this.firmwareOffset += 3 + dataLen;
            this.remainingLength -= 3 + dataLen;
            MposLog.debug("开始升级-----------");
            // Record types not listed fall through the switch and are skipped.
            switch (chooseId) {
                case 1:
                    MposLog.debug("升级Waitting Connection ...");
                    try {
                        // Type 1 waits up to 5 seconds for any raw bytes and ignores what arrives.
                        this.receiveRawData(5);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return DeviceLink.UpgradeResult.FAIL;
                    }
                case 2:
                    //Thread sleep
                    MposLog.debug("休眠Thread.sleep(" + EmvTrader.bytesToInt(info) + ")");
                    try {
                        // Type 2 sleeps for the value read as a number of seconds.
                        Thread.sleep((long) (1000 * EmvTrader.bytesToInt(info)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MposLog.debug("----------->升级后");
                    break;
                case 3:
                    //reconnect
                    MposLog.debug("打开连接open ...");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Type 3 reconnects to the given address and tries open2 up to three times,
                    // one second apart, returning FAIL only if all three fail.
                    this.connect(address);
                    upgradeState = this.open2();
                    MposLog.debug("+++++++++++++++111111111: open f = " + upgradeState);
                    if (!upgradeState) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        upgradeState = this.open2();
                        MposLog.debug("+++++++++++++++222222222: open f = " + upgradeState);
                        if (!upgradeState) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            upgradeState = this.open2();
                            MposLog.debug("+++++++++++++++33333333: open f = " + upgradeState);
                            if (upgradeState) {
                                break;
                            }

                            MposLog.info("+++++++++++++++4444444: open f = " + upgradeState);
                            return UpgradeResult.FAIL;
                        }
                    }
                    break;
                case 4:
                    MposLog.debug("关闭连接open ...");
                    // Type 4 closes the link and calls connect with an empty address.
                    this.close();
                    this.connect("");
                    break;
                case 17:
                    this.setUpgradeMode(true);
                    // Type 17 writes the value in upgrade mode and needs a non-empty reply whose
                    // byte 6 is zero.
                    this.write(info);
                    try {
                        byte[] response = this.receiveRawData(5);
                        MposLog.debug("Read: " + EmvTrader.bytesToHex(response));
                        if (response.length == 0 || response[6] != 0) {
                            MposLog.info("0x11升级失败");
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        MposLog.info("0x11升级失败 ...");
                        e.printStackTrace();
                        return DeviceLink.UpgradeResult.FAIL;
                    }
                    break;
                case 18:
                    MposLog.debug("开始升级");
                    this.setUpgradeMode(false);
                    // Type 18 writes the value with upgrade mode off and checks reply byte 3.
                    this.write(info);
                    try {
                        byte[] response = this.receiveRawData(5);
                        MposLog.debug("Read: " + EmvTrader.bytesToHex(response));
                        // An empty reply or a zero byte 3 lets the script continue.
                        if (response.length == 0 || response[3] == 0) {
                            break;
                        }

                        MposLog.info("0x12电量低!");
                        // A byte 3 of 39 maps to PACKED_ERROR; any other nonzero value maps to
                        // LOWPOWER.
                        if (response[3] == 39) {
                            return DeviceLink.UpgradeResult.PACKED_ERROR;
                        }

                        return DeviceLink.UpgradeResult.LOWPOWER;
                    } catch (Exception e) {
                        MposLog.info("0x12升级失败 ...");
                        e.printStackTrace();
                        return DeviceLink.UpgradeResult.FAIL;
                    }
            }
        } while (this.remainingLength != 0);

        // Only reached once remainingLength is zero, so this always returns SUCCESS.
        if (this.remainingLength == 0) {
            MposLog.debug("升级Success!");
            return DeviceLink.UpgradeResult.SUCCESS;
        } else {
            return DeviceLink.UpgradeResult.FAIL;
        }
    }


    public byte[] getKey() {
        return key;
    }

    public boolean isUpgradeMode() {
        return this.upgradeMode;
    }

    public boolean isPacketError() {
        return this.packetError;
    }

    public boolean isResend() {
        return this.resend;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getPollMode() {
        return this.pollMode;
    }

    public int getSequence() {
        return this.sequence;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean isNeedQuit() {
        return this.needQuit;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isEnabled2() {
        return this.enabled;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public Context getContext() {
        return this.mContext;
    }

    public void setConnType(MPOSService.BTCONNTYPE connType) {
        this.connType = connType;
    }

    /**
     * Outcomes of an upgrade; the methods shown here return only SUCCESS, FAIL, LOWPOWER and
     * PACKED_ERROR.
     */
    public enum UpgradeResult {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,
        USBRECONNECT;

        UpgradeResult() {
        }
    }
}
