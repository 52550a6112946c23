/*
 * Abstract base for a link to a payment terminal: subclasses supply the raw transport
 * (readRawBytes, writeRaw, writeString, isDeviceOpen and the like), and this class builds the
 * command/response cycle and two firmware upgrade flows on top of it. Sending goes through
 * sendCommand or sendPacket to sendBytes and writeRaw. Receiving starts a ReceiveThread that reads
 * once, stores the parsed packet in the static lastPacket and raises the static packetReceived
 * flag, which the calling thread polls in awaitPacket, receiveUpgradeData or readBuffer until it
 * is set or time runs out. waitForResponse adds repeated query rounds and multi-part 0x36
 * collection on top of awaitPacket. Both upgrade flows read the shared upgradeData, upgradeIndex,
 * remainingLength and totalLength, so setUpgradeData or loadUpgradeFile must run first.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.gardazo.xpos.utils.TaskExecutor;

import java.util.Arrays;
import java.util.Set;

public abstract class Vpos {
    private static final int RETRY_COUNT = 3;
    /**
     * Seconds; doubled as the default for waitTime, giving 20.
     */
    private static final int DEFAULT_TIMEOUT = 10;
    /**
     * Set by attachContext and handed out by getContext.
     */
    private Context context;
    /**
     * awaitPacket and parseResponse set this false after an accepted packet and true after a CRC
     * error; resetState clears it before each wait.
     */
    private boolean connected = false;
    /**
     * Stop flag polled by the wait loops; a timeout sets it, resetState clears it, and
     * waitForResponse clears it again after the first reply.
     */
    private boolean needQuit = false;
    private int maxRetries = 10;
    protected QPOSService posService;
    private boolean hasCommand = false;
    /**
     * Static, so every instance shares it; written on a ReceiveThread and read by the polling
     * thread, which is why it is volatile.
     */
    private static volatile boolean packetReceived = false;
    private boolean receiver = true;
    private boolean waitEnabled = true;
    /**
     * Static and shared by every instance; while true, sendBytes drops most writes and
     * waitForResponse returns early after stopping the LED show.
     */
    protected static volatile boolean cancelWait = false;
    private int waitTime = DEFAULT_TIMEOUT * 2;
    private boolean ready = false;
    /**
     * Seconds added to every wait in waitForResponse, so waitForResponse(10) waits 15 seconds for
     * the first reply.
     */
    private int baseTimeout = 5;
    private Command lastCommand = null;
    private boolean quitOnFail = false;
    private boolean mpUpgrading = false;
    private int errorCount = 0;
    private int upgradeMode = 1;
    private boolean crcEnabled = true;
    protected boolean connectionAllowed = true;
    /**
     * Raw bytes of the last read, including reads too short to parse; receiveUpgradeData and
     * readBuffer return from this instead of the parsed packet.
     */
    private byte[] receivedBytes = new byte[0];
    /**
     * Set by timeoutTask on the handler's thread and polled by awaitPacket.
     */
    boolean timedOut = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one, and timeoutTask runs there.
     */
    final Handler handler = new Handler();
    /**
     * Posted by awaitPacket with the wait length as delay; it only raises timedOut.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Tip.d("this is in the runable");
            Tip.d("child thread = " + Thread.currentThread().getId() + " = " + Thread.currentThread().getName());
            timedOut = true;
        }
    };
    /**
     * When true, receivePackets splits a read that holds two frames, and awaitPacket accepts a
     * packet without checking its CRC.
     */
    protected boolean multiplePackets = false;
    /**
     * Tag-length-value records or MP blocks, consumed from upgradeIndex forward; upgradeIndex and
     * remainingLength move together by each consumed length.
     */
    private byte[] upgradeData = new byte[0];
    private int upgradeIndex = 0;
    private int totalLength;
    private int remainingLength = 0;
    private int commandRetries = 10;
    protected DspFingerPrint fingerPrint;
    /**
     * Hex of the first two data bytes of the last MP reply, used only in log lines.
     */
    private String mpStatusCode;
    /**
     * Chunk size for the MP download, taken from data bytes 3 to 6 of an MP reply that carries
     * more than three data bytes.
     */
    private int mpBufferSize;
    protected QPOSService.BTCONNTYPE connType = QPOSService.BTCONNTYPE.AUTO;
    private Thread ledThread;

    public boolean paused;
    /**
     * Makes the startDelaySeconds sleep happen at most once per upgradeFirmware call, which resets
     * it.
     */
    private boolean delayDone = false;
    private int startDelaySeconds = 0;// upgrade delay time
    /**
     * Static and volatile like packetReceived; ReceiveThread writes it, and waitForResponse may
     * replace it with a rebuilt packet.
     */
    private static volatile Packet lastPacket = null;


    /**
     * Static bridge through which ReceiveThread reaches the private reader.
     */
    public static Packet[] receivePacketsFrom(Vpos ser) {
        return ser.receivePackets();
    }

    /**
     * A frame is read as: bytes 1-2 give a content length L and the frame spans L + 4 bytes, with
     * byte 3 compared as the command. If bytes 1-2 decode to 5, the first frame is bytes 0 to 8
     * and anything from byte 9 on is a second frame.
     */
    private Packet[] receivePackets() {
        Tip.d("receivePacket start");
        byte bytesBuffer[] = null;
        bytesBuffer = readRawBytes();
        // Stored before the checks below, so callers of receivedBytes see even short or empty
        // reads.
        receivedBytes = bytesBuffer;//data back from device
        if (bytesBuffer == null || bytesBuffer.length == 0) {
            Tip.d("receivePacket b == null");
            return null;
        }
        // Fewer than four bytes cannot hold the length and the command byte.
        if (bytesBuffer.length < 4) {
            Tip.e("receivePacket b < 4");
            return null;
        }
        int packetLength = Util.twoBytesToInt(Arrays.copyOfRange(bytesBuffer, 1, 3));

        int totalLength = packetLength + 4;
        Tip.d("receivePacket byte length=" + bytesBuffer.length + ", first content length=" + packetLength + ", packet length=" + totalLength);
        Packet[] ps = null;
        // Splitting happens only in multi-packet mode with bytes left after the first frame;
        // otherwise the whole read becomes one packet, even if longer than its stated length.
        if (multiplePackets && bytesBuffer.length > totalLength) {
            // The result holds one packet either way; of two frames only one is kept.
            ps = new Packet[1];
            byte[] bytePacket1 = Arrays.copyOfRange(bytesBuffer, 0, totalLength);
            Tip.w("receivePacket multipleData bytePacket1=" + Util.byteArray2Hex(bytePacket1));
            byte[] bytePacket2 = Arrays.copyOfRange(bytesBuffer, totalLength, bytesBuffer.length);
            Tip.w("receivePacket multipleData bytePacket2=" + Util.byteArray2Hex(bytePacket2));
            boolean check = false;
            // The second part counts only if it is longer than four bytes and exactly as long as
            // its own length field says; otherwise the first frame is returned alone.
            if (bytePacket2.length > 4) {
                int packetLength2 = Util.twoBytesToInt(Arrays.copyOfRange(bytePacket2, 1, 3));
                if (bytePacket2.length == packetLength2 + 4) {
                    check = true;
                    // Each listed pair of command bytes picks a fixed frame; for example a first
                    // frame with 0x23 and a second with 0x53 returns the second. Any pair not
                    // listed keeps the first frame.
                    if (bytePacket1[3] == 0x53 && bytePacket2[3] == 0x23) {//0x53 0x23
                        ps[0] = new Packet(bytePacket1);
                    } else if (bytePacket1[3] == 0x23 && bytePacket2[3] == 0x53) {
                        ps[0] = new Packet(bytePacket2);
                    } else if (bytePacket1[3] == 0x54 && bytePacket2[3] == 0x24) {//0x54 0x24
                        ps[0] = new Packet(bytePacket2);
                    } else if (bytePacket1[3] == 0x33 && bytePacket2[3] == 0x20) {
                        ps[0] = new Packet(bytePacket1);
                    } else if (bytePacket1[3] == 0x20 && bytePacket2[3] == 0x33) {
                        ps[0] = new Packet(bytePacket1);
                    } else if (bytePacket1[3] == 0x20 && bytePacket2[3] == 0x23) {
                        ps[0] = new Packet(bytePacket1);
                    } else if (bytePacket1[3] == 0x23 && bytePacket2[3] == 0x20) {
                        ps[0] = new Packet(bytePacket2);
                    } else {
                        ps[0] = new Packet(bytePacket1);
                    }
                }
            }
            if (!check) {
                ps[0] = new Packet(bytePacket1);
                Tip.w("packet 2 data incomplete, packet 1 length=" + ps[0].getBytes().length);
                return ps;
            }
        } else {
            ps = new Packet[]{new Packet(bytesBuffer)};
        }
        Tip.i("packets size=" + ps.length + ", p[0] length=" + ps[0].getBytes().length);
        return ps;
    }

    /**
     * Beeps, then runs five steps: step 0 turns all LEDs off, steps 1 to 4 light one LED each,
     * with 50 ms between steps and 850 ms after the last, about 1050 ms in all.
     */
    private void showLed() {
        ledThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (posService == null) {
                        Tip.e("show led no listener");
                        return;
                    }

                    posService.playBeep(150);
                    int delay = 50;
                    for (int i = 0; i < 5; i++) {
                        // Checked before each step so a cancel or interrupt ends the show early;
                        // Thread.interrupted also clears the interrupt status.
                        if (cancelWait || Thread.interrupted()) {
                            return;
                        }
                        if (posService == null) {
                            return;
                        }

                        switch (i) {
                            case 1:
                                posService.getLedController().setFirstLed(true);
                                break;
                            case 2:
                                posService.getLedController().setSecondLed(true);
                                break;
                            case 3:
                                posService.getLedController().setThirdLed(true);
                                break;
                            case 4:
                                posService.getLedController().setFourthLed(true);
                                delay = 850;
                                break;
                            default:
                                //led off
                                posService.getLedController().setAllLeds(false);
                                break;
                        }

                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    Tip.e("show led thread interrupted.");
                } finally {
                    // Turns all LEDs off on every exit path and clears ledThread so a later
                    // stopLedShow finds nothing to interrupt.
                    if (posService != null) {
                        posService.getLedController().setAllLeds(false);
                    }
                    ledThread = null;
                }
            }


        };

        // The Thread object is handed to the shared executor to run.
        TaskExecutor.getInstance().execute(ledThread);
    }

    /**
     * Called when cancelWait ends a wait in waitForResponse; it interrupts only a stored thread
     * that reports itself alive.
     */
    private void stopLedShow() {
        Tip.d("stopLedShow; cancelTradeFlag is true, will stop led");
        if (ledThread != null && ledThread.isAlive()) {
            Tip.w("interrupt led thread");
            ledThread.interrupt();
        }
    }

    /**
     * Empty hook; waitForResponse calls it on a first-wait timeout, in some 'T' polling rounds,
     * and at the end of a normal finish.
     */
    public void onDisconnected() {
    }

    public void onConnectionChanged(boolean bConnected) {
    }

    public void onSendComplete(boolean success) {
    }

    /**
     * Does one blocking read per instance and then ends; the private constructor keeps creation
     * inside Vpos.
     */
    public class ReceiveThread extends Thread {

        private ReceiveThread() {
        }

        @Override
        public void run() {
            try {
                Tip.i("is stop t 111 " + Thread.interrupted());
                Packet[] ps = Vpos.receivePacketsFrom(Vpos.this);
                // Cleared first so that a read yielding no packet leaves lastPacket null instead
                // of a stale one.
                setLastPacket(null);
                if (ps != null) {
                    setLastPacket(ps[0]);
                }
                // Raised even when nothing was parsed, so the waiter stops at once and finds
                // lastPacket null; after an exception the flag stays down and the waiter runs to
                // its timeout.
                setPacketReceived(true);
                Tip.i("receivePacketOk111====" + "true");
            } catch (Exception e) {
                Tip.e("Vpos: receivePacket Exception e=" + e.toString());
            }
        }
    }

    /**
     * Waits up to the given number of seconds for one packet from the device.
     *
     * @param seconds wait time
     * @return the response, or null on timeout, empty data or crc error
     */
    private synchronized NfcResponse awaitPacket(int seconds) {
        // Clears flags from the previous wait so a stale packetReceived cannot end this one at
        // once.
        resetState();
        final Thread t = new ReceiveThread();
        t.start();
        // Milliseconds; used both as the handler delay and as a loop countdown.
        int startTime = seconds * 1000;
        timedOut = false;
        // Drops a timer left from an earlier call so it cannot flag this wait as timed out.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, startTime);
        Tip.i("the current thread = " + Thread.currentThread().getId() + " = " + Thread.currentThread().getName());
        while (true) {
            if (packetReceived) {
                break;
            }
            // On the thread named main, the posted timeoutTask cannot run while this loop holds
            // the thread, so the loop counts down itself: 15 seconds gives 15000 passes of at
            // least 1 ms each. Other threads rely on timeoutTask or needQuit.
            if ("main".equals(Thread.currentThread().getName())) {
                startTime--;
            }
            sleepMs(1);
            // A timeout leaves needQuit set after return; the reader gets up to 100 ms to end
            // after the interrupt.
            if (timedOut || getNeedQuit() || startTime == 0) {
                Tip.d("[Vpos] receiveCommand: isNeedQuit: " + getNeedQuit() + ", tie: " + startTime);
                setNeedQuit(true);
                t.interrupt();
                try {
                    t.join(100);
                } catch (InterruptedException ex) {
                    Tip.w("receiveCommand interrupt");
                }

                Tip.d("--------------receiveCommand-----------");
                return null;
            }

        }

        // A raised flag with no packet gets one 50 ms grace period and a recheck before null is
        // returned.
        if (lastPacket == null || lastPacket.getBytes().length == 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            if (lastPacket == null || lastPacket.getBytes().length == 0) {
                return null;
            }
        }
        NfcResponse nfcResponse = null;

        // In multi-packet mode the packet is taken without a CRC check; a CRC failure returns
        // null.
        if (lastPacket.isCrcValid() || multiplePackets) {
            nfcResponse = new NfcResponse(lastPacket);
            setConnected(false);
        } else {
            Tip.d("Vpos: read packet crc error");
            setConnected(true);
        }
        return nfcResponse;
    }

    private static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Tip.d("Vpos sleepMs: " + e.toString());
        }
    }

    /**
     * Waits baseTimeout + delaySeconds seconds for a first reply. While replies are 0x23 or 'T' it
     * keeps polling with query commands until the deadline or a quit; a 0x36 reply starts
     * collecting later replies into one rebuilt packet. The result is the last reply, the rebuilt
     * packet, or null on timeout.
     */
    public NfcResponse waitForResponse(int delaySeconds) {
        Tip.i("-----this is read----");
        NfcResponse ret = null;
        NfcResponse r = null;
        long waitStartCurrentTime = SystemClock.elapsedRealtime();
        int waitDelay = delaySeconds;
        // Deadline in milliseconds: delaySeconds 10 gives (5 + 10) * 1000 = 15000.
        int delayTotal = (baseTimeout + waitDelay) * 1000;
        try {
            r = awaitPacket(baseTimeout + waitDelay);
            // First-wait timeout: the receiver flag is restored unless cancelled, and the LED show
            // is not touched on this path.
            if (r == null) {
                Tip.d("[Vpos] receiveCommandWaitResult time out");
                if (!cancelWait) {
                    setReceiver2(true);
                }
                onDisconnected();
                Tip.i("receiveCommandWaitResult(1)setReceiver(true);");
                return r;
            }
            Tip.d("uc_test: " + Util.byteArray2Hex(r.getBytes()));
            int remainTime = remainingTime(waitStartCurrentTime, delayTotal);
            // Clears any leftover quit so the polling loop can start; isQuitRequested can set it
            // again in the loop.
            setNeedQuit(false);
            boolean bFirst = true;
            while (true) {
                if (r != null && (r.getCommand() == (byte) 0x23 || r.getCommand() == 'T') && !cancelWait) {
                    if (posService.isQuitRequested()) {
                        setNeedQuit(true);
                    }
                    // The LED show starts once, on the first 'T' reply.
                    if (bFirst && r.getCommand() == 'T') {
                        bFirst = false;
                        Tip.i("showLEDForNFCSuccess");
                        showLed();
                    }
                    if (posService.isAutoOnline()) {
                        posService.setAutoOnline(true);
                    } else {
                        posService.setAutoOnline(false);
                    }
                    // Recomputed from the clock only after a 0x23 reply; after a 'T' reply it
                    // drops by one per round.
                    if (r.getCommand() == (byte) 0x23) {
                        remainTime = remainingTime(waitStartCurrentTime, delayTotal);
                    }

                    if (remainTime > 0 && !getNeedQuit()) {
                        --remainTime;
                        sleepMs(1);
                        // A query is sent unless the reply is a 'T' after the first and remainTime
                        // is still at or above the deadline minus 3000. With a 15000 ms deadline,
                        // that means a query goes out once remainTime falls below 12000; until
                        // then onDisconnected is called and the next wait only listens.
                        if (bFirst || r.getCommand() != 'T' || remainTime < (baseTimeout + waitDelay) * 1000 - 3000) {
                            Tip.d("receiveCommandWaitResult while CMDID_QUERY");
                            sendCommand(new Command(0x22, 0x00, 0x00, 0x0f));
                        } else {
                            onDisconnected();
                        }
                        // Each polling round waits 13 seconds longer than the first wait.
                        r = awaitPacket(baseTimeout + waitDelay + 13);
                        if (r == null && posService.isQuitRequested()) {
                            return null;
                        }
                        // A silent round with no cancel and no quit sends a query with sub-command
                        // 0x0c and returns a two-second wait's result directly, skipping the
                        // receiver reset at the end.
                        if (r == null && !cancelWait && !getNeedQuit()) {
                            sendCommand(new Command(0x22, 0x00, 0x00, 0x0c));
                            return awaitPacket(2);
                        }
                        continue;
                    }
                    // The deadline passed or a quit was set, so a 0x23 or 'T' reply that outlasts
                    // the deadline ends as null.
                    r = null;
                }
                break;
            }
            if (cancelWait) {
                stopLedShow();
                return r;
            }
            // Keeps the sub-command and result code of the first 0x36 reply for the rebuilt
            // packet; all chunks share one 20480-byte buffer.
            if (r != null && r.getCommand() == 0x36) {
                byte id1 = r.getSubCommand();
                byte id2 = r.getResultCode();
                byte[] bytes = new byte[20480];
                byte[] decodedData = null;
                int nextPos = r.getDataLength();
                if (nextPos > bytes.length) {
                    Tip.e("Vpos: receiveCommandWaitResult data length exceeds buffer");
                } else {
                    System.arraycopy(r.getData(0, r.getDataLength()), 0, bytes, 0, r.getDataLength());
                    // Caps the collection at 15000 rounds of at least 10 ms each.
                    int downloadIndex = 15000;
                    while (true) {
                        // The loop succeeds only here, when a reply other than 0x36 arrives or a
                        // cancel is set; every other break leaves ret null and the result null.
                        if (r.getCommand() != 0x36 || cancelWait) {
                            ret = r;
                            break;
                        }
                        sleepMs(10);
                        if (--downloadIndex == 0 || getNeedQuit()) {
                            break;
                        }
                        // Each round requests the next chunk and appends that reply's data, so the
                        // final non-0x36 reply's data is included too.
                        sendCommand(new Command(0x36, 0x00, 0x00, 0x0f));
                        r = awaitPacket(baseTimeout + 15);
                        if (r == null) {
                            break;
                        }
                        // Checked before copying so the buffer's 20480-byte limit ends the
                        // collection instead of throwing.
                        if (r.getDataLength() > bytes.length - nextPos) {
                            Tip.e("Vpos: receiveCommandWaitResult data length exceeds buffer");
                            break;
                        }
                        System.arraycopy(r.getData(0, r.getDataLength()), 0, bytes, nextPos, r.getDataLength());
                        nextPos += r.getDataLength();
                    }
                }
                // Data from all collected replies becomes one 0x24 packet: chunks of 1000 and 500
                // bytes and a closing reply of 20 give 1520 bytes of data.
                if (ret != null) {
                    decodedData = new byte[nextPos];
                    System.arraycopy(bytes, 0, decodedData, 0, nextPos);
                    // Replaces the shared static lastPacket, so later readers see the rebuilt
                    // packet.
                    lastPacket = new Packet(20480);
                    lastPacket.setCommand((byte) 0x24);
                    lastPacket.setSubCommand(id1);
                    lastPacket.setResultCode(id2);
                    lastPacket.setTimeout((byte) 0x0f);
                    lastPacket.setData(decodedData);
                    lastPacket.build();
                    r = new NfcResponse(lastPacket);
                } else {
                    r = null;
                }
            }
        } catch (Exception ex) {
            Tip.e("Vpos: receiveCommandWaitResult Exception");
        }
        if (cancelWait) {
            stopLedShow();
            return r;
        }
        // On a normal finish the hook is called and the receiver flag is restored.
        onDisconnected();
        setReceiver2(true);
        Tip.i("receiveCommandWaitResult(2)");
        return r;
    }

    /**
     * @return milliseconds left of waitDelay since waitStartCurrentTime
     */
    private int remainingTime(long waitStartCurrentTime, int waitDelay) {
        // With a 15000 ms deadline and 4200 ms elapsed this returns 10800; past the deadline it is
        // negative.
        long elapsed = SystemClock.elapsedRealtime() - waitStartCurrentTime;
        Tip.d("waitEndCurrentTime - waitStartCurrentTime" + elapsed + "waitDelay" + waitDelay);
        return (int) (waitDelay - elapsed);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Shared by all three receive paths; because packetReceived and lastPacket are static, this
     * also resets them for other instances.
     */
    private void resetState() {
        setNeedQuit(false);
        lastPacket = null;
        setConnected(false);
        packetReceived = false;
        receivedBytes = new byte[0];
    }

    /**
     * Called on a ReceiveThread, once per wait; null or an empty array is treated as no data.
     */
    public abstract byte[] readRawBytes();

    private void sendBytes(byte[] bytes) {
        if (bytes != null) {
            Tip.i("cancelTradeFlag in  write = " + cancelWait);
            // During a cancel only frames whose fourth byte is 0x20 or 0x28, or frames shorter
            // than four bytes, are written: a frame with 0x22 there is dropped.
            if (cancelWait && bytes != null && bytes.length >= 4 && bytes[3] != 0x20 && bytes[3] != 0x28) {
                Tip.i("cance here");
                return;
            }
        }
        Tip.i("test write = " + Util.byteArray2Hex(bytes));
        writeRaw(bytes);
    }

    /**
     * The upgrade flows call it with an empty string after closing the connection and with the
     * device address to reopen it.
     */
    public abstract void writeString(String string);

    public abstract void closeConnection();

    public abstract void openConnection();

    public abstract void writeRaw(byte[] bytes);

    public abstract boolean checkReady();

    public abstract String getDeviceName();

    public abstract boolean isDeviceOpen();

    public boolean getConnectionAllowed() {
        return this.connectionAllowed;
    }

    public void setConnectionAllowed(boolean allowed) {
        this.connectionAllowed = allowed;
    }

    public void setNeedQuit(boolean needQuit) {
        this.needQuit = needQuit;
        Tip.d("setNeedQuit;;;;;;;;;;;;;;;;;; " + needQuit);
    }

    public void setCommandRetries(int retries) {
        this.commandRetries = retries;
    }

    public int getCommandRetries() {
        return this.commandRetries;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    /**
     * Static because lastPacket is shared; returns its argument.
     */
    public static Packet setLastPacket(Packet lastPacket) {
        Vpos.lastPacket = lastPacket;
        return lastPacket;
    }

    public void setMaxRetries(int retries) {
        this.maxRetries = retries;
    }

    public static boolean setPacketReceived(boolean packetReceived) {
        Vpos.packetReceived = packetReceived;
        return packetReceived;
    }

    public boolean getNeedQuit() {
        return needQuit;
    }

    public void setCrcEnabled(boolean crcEnabled) {
        this.crcEnabled = crcEnabled;
    }

    public boolean getCrcEnabled() {
        return crcEnabled;
    }

    /**
     * Uses the whole array as upgrade records from index 0, unlike loadUpgradeFile, which drops a
     * 32-byte header.
     */
    public void setUpgradeData(byte[] upgradeData) {
        totalLength = upgradeData.length;
        this.upgradeData = upgradeData;
        remainingLength = totalLength;
        Tip.d("data len:" + remainingLength);
        upgradeIndex = 0;
    }

    public boolean attachContext(Context context) {
        this.context = context;
        return true;
    }

    /**
     * Clears ready and hasCommand and records the command before writing; sendBytes may still drop
     * it during a cancel.
     */
    public void sendCommand(Command cmd) {
        setReady(false);
        setHasCommand(false);
        this.lastCommand = cmd;
        sendBytes(cmd.getBytes());
    }

    /**
     * Same as sendCommand but leaves lastCommand unchanged.
     */
    public void sendPacket(byte[] cmd) {
        setReady(false);
        setHasCommand(false);
        sendBytes(cmd);
    }

    /**
     * Returns the raw bytes of one read, unparsed, or an empty array on timeout. Unlike
     * awaitPacket it counts down on any thread: 5 seconds gives 5000 passes of at least 1 ms.
     */
    public byte[] receiveUpgradeData(int delaysSeconds) {
        byte[] bytes = new byte[0];
        resetState();

        final Thread t = new ReceiveThread();
        t.start();
        int tie = delaysSeconds * 1000;
        while (true) {
            if (packetReceived) {
                bytes = receivedBytes;
                break;
            }
            tie--;
            sleepMs(1);
            if (tie != 0 && !getNeedQuit()) {
                continue;
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout");
            setNeedQuit(true);
            t.interrupt();
            try {
                // Waits with no limit for the reader to end, so the return can be held up until
                // readRawBytes returns.
                t.join();
            } catch (InterruptedException ex) {
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout end");
            break;
        }
        return bytes;
    }

    public void onDeviceFound(String deviceName) {
    }

    /**
     * Default for subclasses: accepts no device.
     */
    public boolean checkDevice(String deviceName) {
        return false;
    }

    public String getDeviceAddress() {
        return null;
    }

    /**
     * Parses one frame with the same CRC rule as awaitPacket, without the multi-packet bypass; an
     * empty frame gives null.
     */
    public NfcResponse parseResponse(byte[] bytes) {
        Packet p = new Packet(bytes);
        if (p.getBytes().length == 0) {
            return null;
        }
        NfcResponse ret = null;
        if (p.isCrcValid()) {
            ret = new NfcResponse(p);
            setConnected(false);
        } else {
            Tip.d("Vpos: read packet crc error");
            setConnected(true);
        }
        return ret;
    }

    /**
     * Returned by upgradeFirmware; USBRECONNECT comes only from the USB reconnect path when the
     * device does not open after three checks.
     */
    public enum UPDATE_STATE {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR, AGAIN, USBRECONNECT
    }

    /**
     * Expects setUpgradeData or loadUpgradeFile to have run first; the connection is closed
     * afterwards whatever the result.
     */
    public UPDATE_STATE upgradeFirmware(String address, boolean isusbReconnect) {
        UPDATE_STATE state =UPDATE_STATE.SUCCESS;
        delayDone = false;
        state = upgradeProcess(null,0, address, isusbReconnect);
        closeConnection();
        if (state == UPDATE_STATE.SUCCESS){
            writeString("");
        }
        setHasCommand(false);
        return state;

    }

    /**
     * Percent of records consumed: upgradeIndex 300 of 1200 gives 25.
     */
    public int getUpgradeProgress() {
        if (totalLength == 0) {
            return 0;
        } else
            return (int) (((float) upgradeIndex / (float) totalLength) * 100);
    }

    /**
     *
     * Handling Update Data (QPOS Main Firmware)
     * @param packData not used, the loaded upgrade data is processed
     * @param packIndex not used, processing goes on from the current upgrade index
     * @param address
     * @return state of update
     */
    private UPDATE_STATE upgradeProcess(byte[] packData, int packIndex,String address, boolean isUsbReconnected) {
        // Each pass reads one record at upgradeIndex: a tag byte, a two-byte length L and L value
        // bytes, then moves upgradeIndex and remainingLength by 3 + L, so L = 5 moves both by 8.
        // The loop runs until remainingLength reaches zero; tags not handled below only advance
        // the index.
        Tip.w("Vpos UpgradeProcess address: " + address);
        do {

            //On Update Process
            byte tag = upgradeData[upgradeIndex];
            int dataLen = Util.byteArrayToInt(new byte[]{upgradeData[upgradeIndex + 1], upgradeData[upgradeIndex + 2]});
            byte[] dataBuf = new byte[dataLen];

            try {
                // A length running past the end of the data makes the copy throw and ends the
                // upgrade with FAIL.
                System.arraycopy(upgradeData, upgradeIndex + 3, dataBuf, 0, dataLen);
            } catch (Exception ex) {
                boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
                return UPDATE_STATE.FAIL;
            }
            Tip.d("g_UpgPackDataIndex: " + upgradeIndex + "T: " + tag + " ,L: " + dataLen + " ,V: " + Util.byteArray2Hex(dataBuf));
            upgradeIndex += (3 + dataLen);
            remainingLength -= (3 + dataLen);
            Tip.d("开始升级-----------");
            // Reported after advancing, so the first report already counts the first record.
            posService.onUpgradeProgress(getUpgradeProgress());
            switch (tag) {
                // Tag 4 closes the connection and writes an empty string.
                case 4:
                    Tip.d("关闭连接open ...");
                    closeConnection();
                    writeString("");
                    break;
                // Tag 3 waits 3 seconds, or 200 ms on USB reconnect, reopens with the address, and
                // checks isDeviceOpen up to three times 500 ms apart.
                case 3:
                    Tip.d("打开连接open ...");
                    setHasCommand(true);
                    try {
                        if (!isUsbReconnected) {
                            Thread.sleep(1000 * 3);
                        } else {
                            Thread.sleep(1000 / 5);
                        }
                    } catch (InterruptedException e) {
                    }
                    writeString(address);
                    if (isUsbReconnected){
                        posService.reconnectUsb();
                    }
                    boolean f = isDeviceOpen();
                    Tip.d("+++++++++++++++111111111: open f = " + f);
                    if (!f) {

                        try {
                            Thread.sleep(1000 / 2);
                        } catch (InterruptedException e) {
                        }
                        if (isUsbReconnected){
                            posService.reconnectUsb();
                        }
                        f = isDeviceOpen();
                        Tip.d("+++++++++++++++222222222: open f = " + f);
                        if (!f) {

                            try {
                                Thread.sleep(1000 / 2);
                            } catch (InterruptedException e) {
                            }
                            if (isUsbReconnected){
                                posService.reconnectUsb();
                            }
                            f = isDeviceOpen();
                            Tip.d("+++++++++++++++33333333: open f = " + f);
                            if (!f) {
                                Tip.w("+++++++++++++++4444444: open f = " + f);
                                return isUsbReconnected ? UPDATE_STATE.USBRECONNECT:UPDATE_STATE.FAIL;
                            }
                        }
                    }
                    break;
                // Tag 1 waits up to 5 seconds for any data; what arrives is not checked.
                case 0x01:
                    Tip.d("升级Waitting Connection ...");
                    try {
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        return UPDATE_STATE.FAIL;
                    }

                    break;
                // Tag 2 sleeps for as many seconds as the record's value decodes to.
                case 0x02:
                    Tip.d("休眠Thread.sleep(" + Util.byteArrayToInt(dataBuf) + ")");
                    try {
                        Thread.sleep(1000 * Util.byteArrayToInt(dataBuf));
                    } catch (InterruptedException e) {
                    }
                    Tip.d("----------->升级后");
                    break;
                // Tag 0x12 sends the value and reads up to 5 seconds: an empty reply or fourth
                // byte 0x24 continues, 0x27 gives PACKED_ERROR, any other byte gives LOWPOWER.
                case 0x12:
                    Tip.d("device will enter boot state");
                    setHasCommand(false);
                    writeRaw(dataBuf);
                    try {
                        byte[] bs = receiveUpgradeData(5);
                        Tip.d(" 12Read: " + Util.byteArray2Hex(bs));
                        if (bs.length != 0 && bs[3] != 0x24) {
                            if (bs[3] == 0x27) {
                                return UPDATE_STATE.PACKED_ERROR;

                            } else {
                                Tip.w("0x12电量低!");
                                return UPDATE_STATE.LOWPOWER;
                            }

                        }
                    } catch (Exception e) {
                        Tip.w("0x12升级失败 ...");
                        return UPDATE_STATE.FAIL;
                    }
                    break;
                // Tag 0x11 sends the value and waits up to 50 seconds; the reply's byte 6 must be
                // zero. Off USB reconnect, the first such record also sleeps startDelaySeconds
                // once.
                case 0x11:
                    setHasCommand(true);
                    if (isUsbReconnected) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                        if(!this.delayDone){
                            try{
                                this.delayDone = true;
                                Thread.sleep(startDelaySeconds*1000);
                            }catch (InterruptedException e) {
                            }
                        }
                    }
                    writeRaw(dataBuf);
                    try {
                        byte[] bs = receiveUpgradeData(50);
                        Tip.d(" 0x11Read: " + Util.byteArray2Hex(bs));
                        if (bs.length == 0 || bs[6] != 0x00) {
                            Tip.w("0x11升级失败");
                            Tip.w("data legth:" + bs.length);
                            Tip.w("data [6]:" + bs[6]);
                            return UPDATE_STATE.FAIL;
                        }
                    } catch (Exception e) {
                        Tip.e(" 0x11Read ex: " + e.toString());
                        return UPDATE_STATE.FAIL;
                    }
                    break;
            }
        } while (remainingLength != 0);
        // The loop only exits when remainingLength is zero, so this reports SUCCESS.
        if (0 == remainingLength) {
            Tip.d("升级Success!");
            return UPDATE_STATE.SUCCESS;
        }
        return UPDATE_STATE.FAIL;
    }

    /**
     * The first seven values mirror status codes 0 to 6 through mpStatusFromCode; FAIL covers
     * other codes and also no reply, a device that does not reopen, or a length mismatch.
     */
    public enum UPDATE_STATE_MP {
        OK, CMD_ERROR, SIGNATURE_ERROR, FRAME_LENGTH_ERROR, DATA_FORMAT_ERROR, WRITE_VALUE_ERROR, UPGRADE_NOT_FINISH, FAIL
    }

    /**
     * Expects loadUpgradeFile to have run first; the connection is closed afterwards whatever the
     * result.
     */
    public UPDATE_STATE_MP upgradeMp(String address, boolean isUsbReconnected) {
        UPDATE_STATE_MP state = mpUpgradeProcess(address, isUsbReconnected);
        closeConnection();
        if (state == UPDATE_STATE_MP.OK) {
            writeString("");
        }
        setHasCommand(false);
        return state;

    }

    /**
     * Drops the first 32 bytes and resets index and remaining length: a 1056-byte file leaves 1024
     * bytes; a file shorter than 32 bytes makes the array size negative and throws.
     */
    public void loadUpgradeFile(byte[] upgradeFileData) {

        byte[] bs = upgradeFileData;
        byte[] waitingForInit = new byte[bs.length - 32];
        System.arraycopy(bs, 32, waitingForInit, 0, waitingForInit.length);
        totalLength = waitingForInit.length;
        upgradeData = waitingForInit;
        remainingLength = totalLength;
        Tip.d("data len:" + remainingLength);
        upgradeIndex = 0;
    }

    /**
     * @param address device address
     * @param isUsbModel whether the device is connected over usb
     * @return UPDATE_STATE_MP
     */
    private UPDATE_STATE_MP mpUpgradeProcess(String address, boolean isUsbModel) {
        // Runs a fixed sequence: a 16-byte block in command 0x21/0x90, reconnect, handshake "0001"
        // that yields the chunk size, a 256-byte block under "0002", a 32-byte block under "0005",
        // "0121", the payload in "0003" chunks, then "0122" and "0004". The data is therefore read
        // as 16 + 256 + 32 bytes followed by the payload.
        Tip.w("Vpos UpgradeProcess address:" + address);
        byte[] dataBuf = new byte[16];

        try {
            System.arraycopy(upgradeData, upgradeIndex, dataBuf, 0, 16);
        } catch (Exception ex) {
            boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
        }
        Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: 16" + " ,V: " + Util.byteArray2Hex(dataBuf));
        upgradeIndex += 16;
        remainingLength -= 16;
        Tip.d("MP进入升级模式");
        setHasCommand(false);
        Command command = new Command(0x21, 0x90, 10, dataBuf);
        Tip.i("write:" + Util.byteArray2Hex(command.getBytes()));
        sendCommand(command);
        // Waits baseTimeout + 10 seconds; data bytes 0-1 are logged as the status and byte 2 is
        // the status code.
        NfcResponse res = waitForResponse(10);
        if (res == null) {
            return UPDATE_STATE_MP.FAIL;
        }
        UPDATE_STATE_MP state = UPDATE_STATE_MP.OK;
        mpStatusCode = Util.byteArray2Hex(res.getData(0, 2));
        state = mpStatusFromCode(Util.byteArrayToInt(res.getData(2, 1)));
        if (UPDATE_STATE_MP.OK != state) {
            return state;
        }
        Tip.d("关闭连接open ...");
        closeConnection();
        writeString("");
        try {
            // The pause before reopening is 5 seconds off USB and 500 ms on USB.
            if (!isUsbModel) {
                Thread.sleep(1000 * 5);
            } else {
                Thread.sleep(1000 / 2);
            }
        } catch (InterruptedException e) {
        }
        writeString(address);
        if (isUsbModel){
            posService.reconnectUsb();
        }
        boolean f = isDeviceOpen();
        Tip.d("+++++++++++++++111111111: open f = " + f);
        if (!f) {

            try {
                Thread.sleep(1000 / 2);
            } catch (InterruptedException e) {
            }
            if (isUsbModel){
                posService.reconnectUsb();
            }
            f = isDeviceOpen();
            Tip.d("+++++++++++++++222222222: open f = " + f);
            if (!f) {

                try {
                    Thread.sleep(1000 / 2);
                } catch (InterruptedException e) {
                }
                if (isUsbModel){
                    posService.reconnectUsb();
                }
                f = isDeviceOpen();
                Tip.d("+++++++++++++++33333333: open f = " + f);
                if (!f) {
                    Tip.w("+++++++++++++++4444444: open f = " + f);
                    return UPDATE_STATE_MP.FAIL;
                }
            }
        }
        Tip.d("MP握手");
        // The handshake reply sets mpBufferSize only when it has more than three data bytes;
        // otherwise the value from an earlier reply stays.
        state = sendMpCommand(5, "0001");
        int writePacketSize = mpBufferSize;
        Tip.d("可接收数据段大小为：" + writePacketSize + "字节");
        if (UPDATE_STATE_MP.OK != state) {
            return state;
        }
        // A zero size also protects the division in the download loop condition.
        if (writePacketSize <= 0) {
            return UPDATE_STATE_MP.FAIL;
        }
        Tip.d("MP  校验");
        dataBuf = new byte[256];

        try {
            System.arraycopy(upgradeData, upgradeIndex, dataBuf, 0, 256);
        } catch (Exception ex) {
            boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
        }
        Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: 256" + " ,V: " + Util.byteArray2Hex(dataBuf));
        upgradeIndex += 256;
        remainingLength -= 256;

        state = sendMpCommand(5, "0002" + Util.byteArray2Hex(dataBuf));
        if (UPDATE_STATE_MP.OK != state) {
            return state;
        }
        Tip.d("MP  获取地址长度");
        dataBuf = new byte[32];
        try {
            System.arraycopy(upgradeData, upgradeIndex, dataBuf, 0, 32);
        } catch (Exception ex) {
            boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
        }
        Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: 32" + " ,V: " + Util.byteArray2Hex(dataBuf));
        upgradeIndex += 32;
        remainingLength -= 32;

        state = sendMpCommand(5, "0005" + Util.byteArray2Hex(dataBuf));
        if (UPDATE_STATE_MP.OK != state) {
            return state;
        }
        Tip.d("MP 开始下载数据");
        state = sendMpCommand(5, "0121");
        if (UPDATE_STATE_MP.OK != state) {
            return state;
        }
        Tip.d("MP 下载");
        // The chunk size goes out as four hex digits: 512 gives "200", padded to "0200".
        String downloadPackageLength = Integer.toHexString(writePacketSize);
        while (downloadPackageLength.length() < 4) {
            downloadPackageLength = "0" + downloadPackageLength;
        }
        // Sends at least one full chunk and goes on while a full chunk remains: a 1300-byte
        // payload with 512-byte chunks sends 512 and 512, leaving 276 for the tail.
        do {
            dataBuf = new byte[writePacketSize];

            try {
                System.arraycopy(upgradeData, upgradeIndex, dataBuf, 0, writePacketSize);
            } catch (Exception ex) {
                boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
            }

            upgradeIndex += writePacketSize;
            remainingLength -= writePacketSize;

            state = sendMpCommand(5, "0003" + downloadPackageLength + Util.byteArray2Hex(dataBuf));
            if (UPDATE_STATE_MP.OK != state) {
                return state;
            }
        } while (remainingLength / writePacketSize >= 1);

        // The tail carries its own length, e.g. 276 as "0114".
        if (upgradeIndex < totalLength) {
            int lastLength = totalLength - upgradeIndex;
            downloadPackageLength = Integer.toHexString(lastLength);
            while (downloadPackageLength.length() < 4) {
                downloadPackageLength = "0" + downloadPackageLength;
            }
            dataBuf = new byte[lastLength];

            try {
                System.arraycopy(upgradeData, upgradeIndex, dataBuf, 0, lastLength);
            } catch (Exception ex) {
                boolean outOfBounds = ex instanceof ArrayIndexOutOfBoundsException;
            }

            upgradeIndex += lastLength;
            remainingLength -= lastLength;

            state = sendMpCommand(5, "0003" + downloadPackageLength + Util.byteArray2Hex(dataBuf));
            if (UPDATE_STATE_MP.OK != state) {
                return state;
            }

        }
        Tip.d("MP 下载完成：" + remainingLength);
        // Finishing commands are sent only when the byte count came out exactly even.
        if (0 == remainingLength) {
            Tip.d("下载MCU数据完毕");
            state = sendMpCommand(5, "0122");
            if (UPDATE_STATE_MP.OK != state) {
                return state;
            }
            Tip.d("下载完成");
            state = sendMpCommand(5, "0004");
            return state;
        }
        Tip.d("The length is not correct, please check");
        return UPDATE_STATE_MP.FAIL;
    }

    /**
     * 发送mp模式命令
     *
     * @param delaySeconds not used, the response is awaited for 20 seconds
     * @param commandString command data as hex string
     * @return state reported by the device
     */
    private UPDATE_STATE_MP sendMpCommand(int delaySeconds, String commandString) {
        // Wraps the hex string in command 0x21/0x92 and waits through waitForResponse, baseTimeout
        // + 20 seconds, 25 with the default. It updates mpStatusCode and possibly mpBufferSize as
        // side effects, and the state comes from data byte 2.
        UPDATE_STATE_MP state = UPDATE_STATE_MP.OK;

        Command command = new Command(0x21, 0x92, 5, Util.HexStringToByteArray(commandString));
        Tip.i("write:" + Util.byteArray2Hex(command.getBytes()));
        sendCommand(command);
        NfcResponse res = waitForResponse(20);
        if (res == null) {
            return UPDATE_STATE_MP.FAIL;
        }
        mpStatusCode = Util.byteArray2Hex(res.getData(0, 2));
        state = mpStatusFromCode(Util.byteArrayToInt(res.getData(2, 1)));
        // Four bytes from offset 3 are read only when the reply has more than three data bytes.
        if (3 < res.getDataLength()) {
            mpBufferSize = Util.byteArrayToInt(res.getData(3, 4));
        }

        return state;
    }

    /**
     * Maps codes 0 to 6 in enum order; any other code logs the raw number and gives FAIL.
     */
    private UPDATE_STATE_MP mpStatusFromCode(int status) {

        switch (status) {
            case 0:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.OK);
                return UPDATE_STATE_MP.OK;
            case 1:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.CMD_ERROR);
                return UPDATE_STATE_MP.CMD_ERROR;
            case 2:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.SIGNATURE_ERROR);
                return UPDATE_STATE_MP.SIGNATURE_ERROR;
            case 3:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.FRAME_LENGTH_ERROR);
                return UPDATE_STATE_MP.FRAME_LENGTH_ERROR;
            case 4:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.DATA_FORMAT_ERROR);
                return UPDATE_STATE_MP.DATA_FORMAT_ERROR;
            case 5:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.WRITE_VALUE_ERROR);
                return UPDATE_STATE_MP.WRITE_VALUE_ERROR;
            case 6:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + UPDATE_STATE_MP.UPGRADE_NOT_FINISH);
                return UPDATE_STATE_MP.UPGRADE_NOT_FINISH;
            default:
                Tip.d("MP Upgrade:" + mpStatusCode + " " + status);
                return UPDATE_STATE_MP.FAIL;
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int count) {
        errorCount = count;
    }

    public void setHasCommand(boolean hasCommand) {
        this.hasCommand = hasCommand;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getUpgradeMode() {
        return upgradeMode;
    }

    public void setUpgradeMode(int upgradeMode) {
        this.upgradeMode = upgradeMode;
    }

    /**
     * Static setter that reaches an instance's private LED thread field.
     */
    public static Thread setLedThread(Vpos vpos, Thread ledThread) {
        vpos.ledThread = ledThread;
        return vpos.ledThread;
    }

    public void setService(QPOSService posService) {
        this.posService = posService;
    }

    public void setFingerPrint(DspFingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setConnType(QPOSService.BTCONNTYPE connType) {
        this.connType = connType;
    }

    public Context getContext() {
        return context;
    }

    public boolean getConnected() {
        return connected;
    }

    public boolean getWaitEnabled() {
        return this.waitEnabled;
    }

    public void setWaitEnabled(boolean b) {
        this.waitEnabled = b;
    }

    public boolean getMpUpgrading() {
        return mpUpgrading;
    }

    public void setMpUpgrading(boolean mpUpgrading) {
        this.mpUpgrading = mpUpgrading;
    }

    /**
     * A cancel also sets CancelState.cancelled; passing false clears only the local flag, not that
     * one.
     */
    public void setCancelWait(boolean cancelWait) {
        Tip.d("setCancelWait;;;;;;;;;;;;;;;;;; " + cancelWait);
        Vpos.cancelWait = cancelWait;
        if (cancelWait) {
            CancelState.cancelled = true;
        }
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public int getWaitTime() {
        return this.waitTime;
    }

    public boolean getReceiver() {
        return receiver;
    }

    /**
     * Default for subclasses without socket tracking.
     */
    public Set<BluetoothSocket> getConnectedSockets() {
        return null;
    }

    /**
     * waitForResponse calls this with true when a wait ends, except on cancel and some early
     * returns.
     */
    public void setReceiver2(boolean receiver) {
        Tip.d("setReceiver;;;;;;;;;;;;;;;;;; " + receiver);
        this.receiver = receiver;
    }

    public void setQuitOnFail(boolean quitOnFail) {
        this.quitOnFail = quitOnFail;
    }

    public boolean getQuitOnFail() {
        return this.quitOnFail;
    }

    public boolean getHasCommand() {
        return this.hasCommand;
    }

    public boolean getReady() {
        return this.ready;
    }

    public void setPaused(boolean isPause) {
        this.paused = isPause;
    }

    /**
     * Receives raw data and returns the requested part of it.
     *
     * @param timeout wait time in seconds
     * @param startLoc start of the part
     * @param length length of the part, cut to the received data
     * @return the part, or an empty array on timeout
     */
    public byte[] readBuffer(int timeout, int startLoc, int length) {
        // Same wait and timeout as receiveUpgradeData, but returns only part of the read: 10 bytes
        // received with startLoc 4 and length 8 cut the length to 6 and return bytes 4 to 9.
        byte[] bs = new byte[0];
        resetState();
        final Thread t = new ReceiveThread();
        t.start();
        int tie = timeout * 1000;
        while (true) {
            if (packetReceived) {
                // A read that yielded null leaves the result empty.
                if (receivedBytes == null) {
                    break;
                }
                if (startLoc + length > receivedBytes.length) {
                    length = receivedBytes.length - startLoc;
                }
                bs = new byte[length];
                System.arraycopy(receivedBytes, startLoc, bs, 0, length);
                break;
            }
            tie--;
            sleepMs(1);
            if (tie != 0 && !getNeedQuit()) {
                continue;
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout");
            setNeedQuit(true);
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException ex) {
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout end");
            break;
        }
        return bs;
    }

    /**
     * Seconds slept once per upgradeFirmware call, before the first 0x11 record when not on USB
     * reconnect.
     */
    public void setStartDelay(int startDelaySeconds) {
        this.startDelaySeconds = startDelaySeconds;
    }
}
