/*
 * Runs the request/response exchange over a byte transport that subclasses supply through open,
 * close, read and write. Once encryption is on, send replaces a packet's length and data with one
 * AES-encrypted block. Receiving starts a reader thread that stores the frame in pendingFrame and
 * sets receiveOk while the caller polls about once a millisecond. receivePacket builds on that: it
 * acknowledges frames with command 35 and stitches multi-part replies into one frame. The
 * encryption flag and the session key are static, so they apply to every instance at once.
 */
package com.albelor.xpos;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class PacketLink {
    private static final int STATE_ACK = 34;
    private static final int STATE_OK = 1;
    private static final int STATE_RETRY = 33;
    private static final int STATE_RESEND = 40;
    private static final int STATE_END = 41;
    private static final int STATE_ABORT = 39;
    private static final int STATE_WAIT = 35;
    private static final int DEFAULT = 0;
    private static final int STATE_FAIL = 38;
    private static final int TIME_OUT = 37;
    private static final int RESET = 32;
    private static final int STATE_CONTINUE = 36;
    /**
     * AES key for both directions, filled by setSessionKey. The array stays 16 bytes long.
     */
    private static byte[] sessionKey = {
            DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT,
            DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT,
            DEFAULT, DEFAULT,
    };
    private static boolean encrypted = false;
    private boolean receiveOk = false;
    private boolean ackPending = false;
    private boolean cancelled = false;
    private int timeout = 10;
    /**
     * Added as extra seconds to every receive timeout in receivePacket, so a 10-second request
     * first waits up to 15.
     */
    private int retryCount = 5;
    private PacketFrame pendingFrame = null;

    /**
     * Resets the shared flags, starts a ReceiveTask and polls receiveOk through timeoutSec * 1000
     * one-millisecond sleeps. With timeoutSec 0 the counter goes negative before the check, so
     * only a frame or a cancel ends the wait. On timeout or cancel it interrupts the reader, joins
     * it and returns null.
     */
    private ResponseFrame receiveWithTimeout(int timeoutSec) {
        clear();

        Thread thread = new Thread(new ReceiveTask());
        thread.start();
        int remaining = timeoutSec * 1000;

        while (!receiveOk) {
            --remaining;
            sleepMillis(1);
            // 超時
            if (remaining == 0 || isCancelled()) {
                setCancelled(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        if (pendingFrame == null || pendingFrame.getBytes().length == 0) {
            return null;
        }

        // A bad checksum does not reject the frame; the frame is still returned, and only
        // isAckPending reports the mismatch.
        if (pendingFrame.isChecksumValid()) {
            setAckPending(false);
        } else {
            setAckPending(true);
        }

        return isEncrypted()
                ? new ResponseFrame(decryptFrame(pendingFrame))
                : new ResponseFrame(pendingFrame);
    }

    public static PacketFrame readResponse(PacketLink link) {
        return link.readFrame();
    }

    public static PacketFrame getPendingFrame(PacketLink link) {
        return link.pendingFrame;
    }

    private PacketFrame readFrame() {
        byte[] readByte = read();
        PacketFrame frame = new PacketFrame(readByte);

        return frame;
    }

    public static boolean isReceiveOk(PacketLink link) {
        return link.receiveOk;
    }

    /**
     * Runs before each receive, so that receiveOk and pendingFrame describe only the current
     * attempt.
     */
    private void clear() {
        setCancelled(false);
        pendingFrame = null;
        setAckPending(false);
        receiveOk = false;
    }

    public static byte[] decryptAes(byte[] key, byte[] input) {
        byte[] returnValue = null;

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] iVector = new byte[16];
            // Mode 2 is Cipher.DECRYPT_MODE. With NoPadding the input length must be a multiple of
            // 16, and any failure is printed and yields null.
            cipher.init(2, secretKeySpec, new IvParameterSpec(iVector));
            returnValue = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    private void sendRaw(byte[] command) {
        write(command);
    }

    /**
     * Waits for a reply, then keeps acknowledging and waiting again while the reply's command byte
     * is 35. A reply with command 0x36 starts a multi-part transfer whose parts are acknowledged
     * and concatenated into one frame. Any other reply is returned as received; null means a
     * timeout, a cancel or an exception.
     */
    public ResponseFrame receivePacket(int timeoutSec) {
        ResponseFrame response = null;
        try {
            response = receiveWithTimeout(this.retryCount + timeoutSec);
            if (response == null) {
                if (response == null) {
                    return response;
                }
            }

            setCancelled(false);
            // From here the value counts down loop passes. Each pass also waits on a full receive,
            // so it bounds the number of rounds rather than the elapsed milliseconds.
            timeoutSec = (this.retryCount + timeoutSec) * 1000;

            while (true) {
                while (response.getCommand() == STATE_WAIT) {
                    --timeoutSec;
                    sleepMillis(1);
                    // 超時
                    if (timeoutSec == 0 || isCancelled()) {
                        response = null;
                        break;
                    }

                    // 回復ACK, 繼續等待回應
                    send(new CommandPacket(STATE_ACK, DEFAULT, DEFAULT, 0x0f));
                    // a receive that throws leaves no response
                    response = null;
                    // After an ACK built with P1 34 and P2 0, the wait is 13 seconds plus
                    // retryCount.
                    response = receiveWithTimeout(this.retryCount + 0x0d);
                    if (response == null) {
                        // ACK timeout
                        send(new CommandPacket(STATE_ACK, DEFAULT, DEFAULT, 0x02));
                        // A second ACK, carrying reserved value 2, gets one 2-second wait.
                        // Whatever arrives leaves the loop, and a null reply or another 35 frame
                        // is then returned as is.
                        response = receiveWithTimeout(0x02);
                        break;
                    }
                }

                if (response == null) {
                    return response;
                }
                // 0x36=>'6'
                else if (response.getCommand() != 0x36) {
                    return response;
                }

                // These are raw positions 5 and 6 through ResponseFrame's accessors; they become
                // P1 and P2 of the assembled frame.
                byte p1 = response.getP1();
                byte p2 = response.getP2();
                byte[] readData = new byte[20480];
                int firstLength = response.length();
                // Each part's declared length must fit the space left in the buffer; otherwise the
                // whole transfer yields null.
                if (firstLength < 0 || firstLength > readData.length) {
                    return null;
                }
                System.arraycopy(response.copyBytes(0, firstLength), 0, readData, 0, firstLength);
                int nIndex = firstLength;
                System.out.println("Vpos: read>>: " + EmvTrader.bytesToHex(response.copyBytes(0, response.length())));

                timeoutSec = 15000;
                // Runs while each new part still carries 0x36. The first part with another command
                // is appended too and ends the transfer as its last piece.
                while (response.getCommand() == 0x36) {
                    --timeoutSec;
                    sleepMillis(1);
                    // 超時
                    if (timeoutSec == 0 || isCancelled()) {
                        response = null;
                        break;
                    }

                    // 回復ACK, 繼續等待回應
                    send(new CommandPacket(54, DEFAULT, DEFAULT, 0x0f));
                    // a receive that throws leaves no response
                    response = null;
                    // Each ACK here has P1 54, matching 0x36, and the wait per part is 15 seconds
                    // plus retryCount.
                    response = receiveWithTimeout(this.retryCount + 0x0f);
                    if (response != null) {
                        int chunkLength = response.length();
                        if (chunkLength < 0 || chunkLength > readData.length - nIndex) {
                            response = null;
                            break;
                        }
                        System.arraycopy(response.copyBytes(0, chunkLength), 0, readData, nIndex, chunkLength);
                        nIndex += chunkLength;
                    } else {
                        break;
                    }
                }

                if (response != null) {
                    byte[] data = new byte[nIndex];
                    System.arraycopy(readData, DEFAULT, data, 0, nIndex);
                    // Sized for the full 20480-byte buffer, so the raw array is 20487 bytes
                    // whatever nIndex is. The length field holds nIndex, so readers must go by
                    // length().
                    pendingFrame = new PacketFrame(20480);
                    pendingFrame.setReservedE((byte) 0);
                    pendingFrame.setP1(p1);
                    pendingFrame.setP2(p2);
                    pendingFrame.setReservedD((byte) 0x0f);
                    pendingFrame.setData(data);
                    pendingFrame.updateChecksum();
                    response = new ResponseFrame(pendingFrame);
                    break;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    abstract public boolean open(String device);

    abstract public void close();

    public void enableEncryption() {
        encrypted = true;
    }

    public boolean isAckPending() {
        return ackPending;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    abstract public byte[] read();

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] key, int size) {
        System.arraycopy(key, 0, sessionKey, 0, size);
    }

    public int getTimeout() {
        return this.timeout;
    }

    abstract public void write(byte[] data);

    public void setAckPending(boolean ackPending) {
        this.ackPending = ackPending;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static PacketFrame setPendingFrame(PacketLink link, PacketFrame frame) {
        link.pendingFrame = frame;
        return frame;
    }

    /**
     * Encrypts the length field and the data together: length + 2 bytes taken from raw position 4,
     * zero-padded up to a multiple of 16. For example, 7 data bytes give 9, padded to 16. The
     * cipher text becomes the data of a packet that keeps the original P1 and P2 and reuses the
     * sequence number the plain packet took.
     */
    private CommandPacket encryptCommand(final CommandPacket packet) {
        try {
            byte[] command = packet.getBytes();
            // The length field goes in front of the data, as decryptFrame reads it back.
            int plainLength = (command[5] & 0xFF) * 256 + (command[4] & 0xFF) + 2;
            byte[] plainData = new byte[(plainLength + 15) / 16 * 16];
            System.arraycopy(command, 4, plainData, 0, plainLength);
            byte[] encryptedData = encryptAes(getSessionKey(), plainData);
            return new CommandPacket(DEFAULT, packet.getP1(), packet.getP2(), encryptedData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE, with the same key handling and IV as decryptAes. Failures are
     * caught, printed and returned as null rather than thrown.
     */
    public static byte[] encryptAes(byte[] key, byte[] input) throws Exception {
        byte[] returnValue = null;

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] iVector = new byte[16];
            cipher.init(1, secretKeySpec, new IvParameterSpec(iVector));
            returnValue = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean setReceiveOk(PacketLink link, boolean receiveOk) {
        link.receiveOk = receiveOk;
        return receiveOk;
    }

    public void send(final CommandPacket packet) {
        if (isEncrypted()) {
            sendRaw(encryptCommand(packet).getBytes());
        } else {
            sendRaw(packet.getBytes());
        }
    }

    /**
     * Reverses encryptCommand. The first two decrypted bytes give the true length, low byte first,
     * so 05 00 means 5. The next length bytes are the data, and the padding after them is dropped.
     * Command, P1 and P2 are copied from the encrypted frame, and the checksum is recomputed.
     */
    private PacketFrame decryptFrame(final PacketFrame frame) {
        byte[] decryptedBytes = decryptAes(getSessionKey(), frame.getData());
        int length = (decryptedBytes[1] & 0xFF) * 256 + (decryptedBytes[0] & 0xFF);
        byte[] actualData = new byte[length];
        System.arraycopy(decryptedBytes, 2, actualData, DEFAULT, length);
        PacketFrame decryptedFrame = new PacketFrame(length);
        decryptedFrame.setCommand(frame.getCommand());
        decryptedFrame.setP1(frame.getP1());
        decryptedFrame.setP2(frame.getP2());
        decryptedFrame.setData(actualData);
        decryptedFrame.updateChecksum();
        return decryptedFrame;
    }

    /**
     * Performs one blocking read on its own thread so the caller can keep polling and give up. An
     * exception from read() is printed and leaves receiveOk false, so the caller waits out its
     * timeout.
     */
    public class ReceiveTask implements Runnable {
        private ReceiveTask() {}

        @Override
        public void run() {
            System.out.println("run========");
            try {
                setPendingFrame(PacketLink.this, readResponse(PacketLink.this));
                setReceiveOk(PacketLink.this, true);
                System.out.println("p" + getPendingFrame(PacketLink.this)
                        + " receivePacketOk:" + isReceiveOk(PacketLink.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
