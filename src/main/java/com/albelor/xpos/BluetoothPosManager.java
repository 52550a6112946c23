/*
 * Keeps one Bluetooth link to a POS terminal and moves framed bytes over it. open2 turns the
 * stored address into a device, optionally bonds it, and starts a ConnectThread. It then polls
 * ConnectionState until a ConnectedThread can take over the socket. Incoming bytes reach
 * ConnectionListener.onDataReceived, which appends them to a shared receive buffer and, while the
 * link is ready, runs doPollCard to parse a full frame and pass its fields to the service. read
 * waits on that same buffer using one of two frame parsers, and write sends data as hex strings,
 * split into 136-byte chunks. connect must supply an address before open2 can do anything, and
 * onReceiveComplete resets the buffer between exchanges.
 */
package com.albelor.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.albelor.xpos.bluetoothUtil.ConnectThread;
import com.albelor.xpos.bluetoothUtil.ConnectedThread;
import com.albelor.xpos.bluetoothUtil.ConnectionState;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Used as a singleton through getInstance. The connected flag and the device are static, so they
 * outlive resetInstance, while the buffer and thread state belong to each instance.
 */
public class BluetoothPosManager extends DeviceLink {
    public static final String TAG = "MPosBluetooth";
    private static BluetoothPosManager instance;
    /**
     * Set by open2 when a ConnectedThread starts, and cleared by open2 failures, connect with an
     * empty address, and close.
     */
    private static boolean connected = false;
    private static final int CHUNK_SIZE = 136;
    public static final String KEY_NOTIFY_UI = "NOTIFY_UI";
    public static final String KEY_INCOMING_MSG = "INCOMING_MSG";
    public static final String KEY_OUTGOING_MSG = "OUTGOING_MSG";
    public static final String KEY_ALERT_MSG = "ALERT_MSG";

    public static final String KEY_DEVICE_ADDRESS = "device_address";
    public static final String KEY_DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
    public static final int MESSAGE_ID_1 = 1000000001;
    public static final int MESSAGE_ID_2 = 1000000002;
    public static final int MESSAGE_ID_3 = 1000000003;
    public static final int MESSAGE_ID_4 = 1000000004;
    public static final String KEY_TOAST = "toast";
    public static final int MESSAGE_ID_5 = 1000000005;
    public static final int MESSAGE_ID_6 = 1000000006;
    /**
     * Capacity of receiveBuffer. onDataReceived drops any delivery that would push receivedLength
     * past this size.
     */
    private static final int RECEIVE_BUFFER_SIZE = 10240;
    private static BluetoothDevice bluetoothDevice;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    private ConnectedThread connectionThread;
    /**
     * Sockets are added by a successful open2, and disconnectSocket and disconnect close them and
     * empty the set.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();// 已连接设备列表
    /**
     * An empty string means no target: open2 returns false and disconnectSocket does nothing.
     */
    private String address = "";
    /**
     * Result of the last writeString. readUpdateResponse returns nothing unless it is true, and
     * readPacket2 accepts it in place of isReady.
     */
    private boolean writing = false;
    private Object lock = new Object();
    private ConnectThread connectThread = null;
    private boolean closing = false;
    private boolean addressCleared = false;
    String pollCommand = "02000001000003";
    private ConnectedThread.Listener connectionListener = null;
    private boolean connecting = false;
    /**
     * Shared with the listener thread, which appends at offset receivedLength. The readers only
     * look at the first receivedLength bytes.
     */
    private byte[] receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];
    private int receivedLength = 0;
    /**
     * Total frame length that readPosData works out from header bytes 4 and 5 plus 7. doPollCard
     * resets it to 0 after taking a frame.
     */
    private int expectedLength = 0;
    private int lastReceivedLength = 0;
    /**
     * Last complete frame found by readPosData. It is returned again when the buffer does not
     * start with 0x02.
     */
    private byte[] posData = new byte[0];
    private boolean useChunkedWrite = true;
    private boolean receiveEnabled = false;
    public boolean receiveFlag = false;

    /**
     * Private so that only getInstance creates objects. The listener made here is handed to every
     * ConnectedThread that open2 starts.
     */
    private BluetoothPosManager(){
        this.connectionListener = new ConnectionListener();
    }

    /**
     * Returns false only for an empty string. A non-empty string yields true even when no
     * connection thread exists, in which case nothing is sent.
     */
    private boolean writeString(String sendStr) {
        this.writing = false;
        if (sendStr.length() > 0) {
            if (this.connectionThread != null) {
                this.connectionThread.write(sendStr);
            }
            this.writing = true;
        }
        return this.writing;
    }

    /**
     * Waits on the shared buffer for an upgrade frame that starts with 'D','P' and carries a
     * two-byte length at offsets 4-5, read by EmvTrader.bytesToInt. The full frame is that length
     * plus 12 bytes, and byte 11 must equal the XOR of all other bytes. It returns an empty array
     * on a bad header, checksum mismatch, quit request, disconnect or exception.
     */
    private byte[] readUpdateResponse() {
        byte[] data = new byte[0];
        try {
            if (!this.writing) {
               MposLog.debug("Read:!isWrite");
                return data;
            } else {
                byte[] date1 = new byte[2];
                int dataCount = 0;

                while (isSocketConnected()) {

                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    // Local snapshot that shadows the field, because the listener thread may grow
                    // the field between checks.
                    int receivedLength = this.receivedLength;

                    if (receivedLength >= 6) {
                        if (this.receiveBuffer[0] != 68) {
                            MposLog.debug("head[0] != 'D'");
                            return new byte[0];
                        } else if (this.receiveBuffer[1] != 80) {
                            MposLog.debug("head[1] != 'P'");
                            return new byte[0];
                        } else {

                            // Copies buffer bytes 4 and 5 into date1, with a quit check between
                            // the two copies.
                            for (int i2 = 4, p = 0; p < 2; i2++) {
                                if (isNeedQuit()) {
                                    MposLog.debug("超时超时超时超时超时6");
                                    return new byte[0];
                                }

                                date1[p] = this.receiveBuffer[i2];
                                ++p;
                            }
                            dataCount = EmvTrader.bytesToInt(date1);
                        }
                    }
                    receivedLength = this.receivedLength;
                    // Waits for at least 13 bytes once a length is known. With dataCount still 0
                    // it falls through and compares against a 12-byte frame.
                    if (receivedLength < 13 && dataCount != 0) {
                        continue;
                    }

                    int allLen = dataCount + 12;
                    // Only an exact match returns. For example, dataCount 4 gives allLen 16, so
                    // the frame is taken when exactly 16 bytes have arrived.
                    if (receivedLength == allLen) {

                        byte[] packet = new byte[allLen];
                        System.arraycopy(this.receiveBuffer, 0, packet, 0, allLen);
                        MposLog.debug("Read: " + EmvTrader.bytesToHex(packet));
                        byte check = 0;

                        // XOR of every byte except the checksum byte at index 11
                        for (int i2 = 0; i2 < allLen; i2++) {
                            if (i2 != 11) {
                                check ^= packet[i2];
                            }
                        }

                        MposLog.debug("crc: " + check + ", check: " + packet[11]);
                        if (check != packet[11]) {
                            String  MSG ="-------crc error------------- " + check;
                            MposLog.debug(MSG);
                            return new byte[0];
                        }
                        return packet;
                    }
                }

               MposLog.debug("[MPosBluetooth]read >> is not connected");
            }
        } catch (Exception e) {
           MposLog.error("Read:" + e.toString());
            data = new byte[0];
            e.printStackTrace();
        }
        return data;
    }


    public static int getReceivedLength(BluetoothPosManager manager) {
        return manager.receivedLength;
    }

    public static byte[] getReceiveBuffer(BluetoothPosManager manager) {
        return manager.receiveBuffer;
    }

    public static int setReceivedLength(BluetoothPosManager manager, int paramInt) {
        manager.receivedLength = paramInt;
        return paramInt;
    }

    /**
     * Waits for a frame that starts with 0x02, whose length is byte 4 (unsigned) plus byte 5 times
     * 256 plus 7. For example, byte 4 = 0x90 (-112 signed, 144 after the fix-up) and byte 5 = 0
     * give 151. All received bytes are returned once at least that many have arrived.
     */
    private byte[] readPacket2() {
        byte[] data = new byte[0];
        try {
            if (isReady() || writing) {
                int i = 0;

                while (isSocketConnected()) {
                    int j = this.receivedLength;
                    if (j > 0 && j != i) {
                        byte[] packet = new byte[j];
                        System.arraycopy(this.receiveBuffer, 0, packet, 0, j);
                    }
                    if (j > 0) {
                        // If the first byte is not 0x02, only that byte is returned, as a
                        // one-element array.
                        if (this.receiveBuffer[0] != 2) {
                            data = new byte[1];
                            System.arraycopy(this.receiveBuffer, 0, data, 0, 1);
                            return data;
                        }
                        int k = this.receiveBuffer[4];
                        if (k < 0) {
                            k += 256;
                        }
                        int allLen = k + this.receiveBuffer[5] * 256 + 7;
                        if (allLen <= j) {

                            byte[] packet = new byte[j];
                            System.arraycopy(this.receiveBuffer, 0, packet, 0, j);
                            return packet;
                        }
                    }
                    // Quit is checked after the frame test, so a frame that is already complete
                    // wins over a quit request.
                    if (isNeedQuit()) {
                       MposLog.info("[MPosBluetooth]read >> isNeedQuit");
                        return new byte[0];
                    }
                    i = j;
                }

               MposLog.debug("[MPosBluetooth]read >> is not connected");
                return new byte[0];
            }
        } catch (Exception e) {
            data = new byte[0];
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Makes one pass without blocking, unlike readPacket2. It returns null when not connected and
     * a one-byte zero array when the header announces more bytes than have arrived. Otherwise it
     * returns posData, which may hold the previous frame or be empty.
     */
    private byte[] readPosData() {


        try {
            if (this.isSocketConnected()) {
                byte[] packet;
                int i = this.receivedLength;
                if (i > 0 && i != this.lastReceivedLength) {
                    packet = new byte[i];
                    System.arraycopy(this.receiveBuffer, 0, packet, 0, i);
                }
                this.lastReceivedLength = i;
                MposLog.info("[MPosBluetooth]readPosData >> "+EmvTrader.bytesToHex(this.receiveBuffer));
                if (i > 0) {
                    if (this.receiveBuffer[0] != 2) {
                        return posData;
                    }
                    // Same length rule as readPacket2. For example, bytes 4-5 = 0x10,0x00 give 16
                    // + 0 + 7 = 23 expected bytes.
                    this.expectedLength = this.receiveBuffer[4];
                    if (this.expectedLength < 0) {
                        this.expectedLength += 256;
                    }
                    this.expectedLength += this.receiveBuffer[5] * 256 + 7;
                    if (this.expectedLength <= i) {
                        packet = new byte[i];
                        this.posData = packet;
                        System.arraycopy(this.receiveBuffer, 0, packet, 0, i);
                    } else if (this.expectedLength > i) {
                        return new byte[1];
                    }
                }

                // A quit request throws away even a frame completed in this pass, so doPollCard
                // sees an empty result.
                if (this.isNeedQuit()) {
                    MposLog.info("[MPosBluetooth]read >> isNeedQuit");
                    this.posData = new byte[0];
                }
            } else {
                MposLog.debug("[MPosBluetooth]read >> is not connected");
                return null;
            }
        } catch (Exception e) {
            this.posData = new byte[0];
            e.printStackTrace();
        }

        return this.posData;
    }

    /**
     * 断开已连接设备列表的连接
     *
     */
    private void disconnectSocket() {
        // closing stays true for the whole teardown and goes back to false on both paths.
        closing = true;
        // Without an address or a running connection thread there is nothing to tear down.
        if (this.address == null || "".equals(this.address) || connectionThread == null) {
            closing = false;
        } else {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.connectionThread.running = false;
            this.connectionThread.close();
            // Publishing DISCONNECTED makes isSocketConnected false, so read loops waiting in
            // other threads leave their while loops.
            ConnectionState.setState(ConnectionState.State.DISCONNECTED);
            this.connectionThread = null;
            for (BluetoothSocket socket : connectedSockets) {

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedSockets.clear();
            // After this, connect must be called again before open2 can reconnect.
            this.address = "";
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        closing = false;
        }
    }


    /**
     * Creates the single instance lazily on the first call. After resetInstance, the next call
     * builds a fresh one.
     */
    public static BluetoothPosManager getInstance(){
        if (instance == null){
            instance = new BluetoothPosManager();
        }
        return instance;
    }

    /**
     * Static entry the listener uses to run doPollCard on this manager.
     */
    public static void triggerPoll(BluetoothPosManager manager) {
        manager.doPollCard();
    }
    /**
     * Returns true at once for two listed device models. Otherwise it polls the bond state up to
     * 120 times. BOND_BONDED (12) succeeds, BOND_BONDING (11) sleeps 500 ms, and the first
     * BOND_NONE (10) calls createBond. A second BOND_NONE after that attempt counts as failure.
     * Bonding waits therefore last at most about 120 × 500 ms = 60 s.
     */
    private boolean pairDevice(BluetoothDevice device) {
        boolean isBonded = false;
                try {
                    String str = Build.MODEL;
                    MposLog.info("MPosBluetooth"+ str);
                    if (str.equals("HUAWEI D2-6070") || str.equals("Lenovo A798t")) {
                        return true;
                    }

        MposLog.debug("MPosBluetoothbondtime===="+ getRetryCount());
        boolean hasExecuteBond = false;
                for (int i = 0; i < 120 && !isBonded; ++i) {
                    if (device.getBondState() == 12) {
                        isBonded = true;
                        hasExecuteBond = false;
                        MposLog.debug("MPosBluetoothdevice bonded.");
                    } else if (device.getBondState() == 11) {
                        try {
                            MposLog.debug("MPosBluetoothbonding ...");
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (device.getBondState() == 10) {
                        try {
                            // hasExecuteBond tells the first unbonded state apart from one that
                            // follows a bond attempt, so createBond is tried only once.
                            if (hasExecuteBond) {
                                MposLog.debug("MPosBluetoothbond failed");
                                break;
                            }

                            MposLog.debug("MPosBluetoothstart bond device");
                            createBond(device);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            hasExecuteBond = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        return isBonded;
                } catch (Exception e) {
                }
        // Reached only when an exception escapes the bonding loop, and then the device is reported
        // as paired.
        return true;
    }


    /**
     * Runs on the listener thread while the link is ready. ready is cleared during parsing so that
     * further deliveries only append and do not start another poll. In the parsed frame, byte 2 is
     * the module number and byte 3 the text length n. Bytes 4..4+n-1 are the text, byte 4+n is the
     * extra length, and the extra bytes follow as hex. For example, n = 3 puts the extra length at
     * byte 7 and the extra data from byte 8.
     */
    private void doPollCard(){
        byte[] b = readPosData();
        // null means no connection, an empty array means no frame or a quit request, and one byte
        // means the frame is still incomplete. Each of these paths resets the buffer through
        // onReceiveComplete.
        if(b == null){
            MposLog.debug("没有连接");
            onReceiveComplete();
            return;
        }else if(b.length == 0){
            MposLog.debug("b.length == 0");
            onReceiveComplete();
            return;
        }else if(b.length == 1){
            MposLog.debug("b.length ==1");
            onReceiveComplete();
            return;
        }
        setReady(false);
        MposLog.error("doPollCard()setReceiver(false);");
        // Resets the length trackers so the next readPosData measures a new frame from scratch.
        expectedLength=0;
        lastReceivedLength=0;
        ResponseFrame frame = parseResponse(b);

        if (frame == null ||frame.isEmpty()){
            onReceiveComplete();
            // ready is restored so that later deliveries trigger polls again.
            setReady(true);
            return;
        }

        int moduleNum =EmvTrader.bytesToInt(frame.copyBytes(2,1)) ;
        int dataLen = EmvTrader.bytesToInt(frame.copyBytes(3,1));;
        String temp = new String(frame.copyBytes(4,dataLen));

        int ex_dataLen = EmvTrader.bytesToInt(frame.copyBytes(dataLen+4,1));

        String temp2 = EmvTrader.bytesToHex(frame.copyBytes(dataLen+5,ex_dataLen));

        MposLog.debug("mod:" + moduleNum);
        // service is inherited from DeviceLink and may be null, in which case the parsed frame is
        // only logged.
        if (service != null){
            service.onGetPosComm(moduleNum,temp,temp2);
        }
        MposLog.debug("MESSAGE_READ:" + EmvTrader.bytesToHex(b));
        setReady(true);
    }

    public static BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    /**
     * Callbacks from ConnectedThread, which run on that thread and write into the outer manager's
     * buffer fields.
     */
    public class ConnectionListener implements ConnectedThread.Listener {

        private ConnectionListener() {

        }

        @Override
        public void onStateChanged(ConnectionState.State state) {
            // Only CONNECTED_FAIL is passed to the service, as a request to treat the POS as
            // disconnected.
            if (state == ConnectionState.State.CONNECTED_FAIL){
                if(service != null){
                    service.onRequestMposDisconnected();
                }
            }
        }
        @Override
        public void onDataReceived(byte[] data, int length) {

            // The whole delivery is dropped, not cut short, when it would overflow the buffer.
            if (receivedLength + length > RECEIVE_BUFFER_SIZE)
                return;

            byte[] packet = new byte[length];
           // 7-byte frames carrying "00010000" are dropped
           if (length == 7){
               String mString = EmvTrader.bytesToHex(data);
               // Hex characters 4-11 cover data bytes 2 through 5.
               if (mString.substring(4,12).equals("00010000")){
                   return;
               }
           }
            System.arraycopy(data,0,receiveBuffer, receivedLength,length);
            receivedLength += length;
            System.arraycopy(data, 0, packet, 0, length);
            if (isReady()) {
                // Clears any pending quit first, because readPosData would otherwise throw the new
                // frame away.
                setNeedQuit(false);
                triggerPoll(BluetoothPosManager.this);
            }
        }
    }

    @Override
    public boolean open2() {
        this.connecting = true;
       BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled()) {
            this.connecting = false;
            return false;
        } else {
            if (this.address != null && !"".equals(this.address)) {
                if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
                    this.connecting = false;
                    connected = true;
                    return true;
                }
                connectedSockets.clear();
                setNeedQuit(false);
                BluetoothDevice device;
                 device = btAdapter.getRemoteDevice(this.address);
                 this.bluetoothDevice = device;
                boolean isAutoBondBeforeConnect = isResend();
                if(isAutoBondBeforeConnect){
                    MposLog.debug("isAutoBondBeforeConnect");
                    // In poll modes above 1 with a nonzero sequence, an existing bond is removed
                    // and the code waits 2 s, so that pairDevice bonds again from scratch.
                    if ((getPollMode() > 1)&&(getSequence() != 0)){
                        MposLog.debug("conect bluetooth: " + getPollMode() + " ,: " + getSequence());
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            removeBond(device);
                            MposLog.debug("removebond+++++BluetoothDevice");
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean exception =pairDevice(device);
                    // A pairing failure stops the connection only outside MODE_1.
                    if (!exception&&getPollMode()!=MODE_1){
                        MposLog.verbose("pair fail");
                        return false;
                    }
                }

                ConnectionState.setState(ConnectionState.State.CONNECTING);
                this.connectThread = new ConnectThread(device);
                this.connectThread.start();

                int waitCount = 0;

                while(true) {
                    // NOCONNECT is ignored, so the loop keeps waiting until CONNECTED,
                    // CONNECTED_FAIL, quit or timeout.
                    if (ConnectionState.getState() != ConnectionState.State.NOCONNECT) {
                        if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MposLog.verbose("开启线程查询pos状态");
                            // The socket opened by ConnectThread is handed to a ConnectedThread,
                            // which then delivers data to connectionListener.
                            this.connectionThread = new ConnectedThread(ConnectThread.socket, this.connectionListener);
                            this.connectionThread.running = true;
                            this.connectionThread.start();
                            connected = true;
                            connectedSockets.add(ConnectThread.socket);
                            break;
                        }

                        if (ConnectionState.getState() == ConnectionState.State.CONNECTED_FAIL) {
                            MposLog.debug("open false+++");
                            connected = false;
                            break;
                        }
                    }

                    if (this.isNeedQuit()) {
                        connected = false;
                        break;
                    }

                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    	e.printStackTrace();
                    }

                    int nextCount = waitCount + 1;
                    if (waitCount >= this.getRetryCount() * 10000) {
                        connected = false;
                        MposLog.verbose("时间超出连接");
                        break;
                    }

                    waitCount = nextCount;
                }

                // On failure, the partial connection state is torn down and the ConnectThread
                // reference is dropped.
                if (!connected) {
                    this.disconnectSocket();
                    this.connectThread = null;
                }

                if (!connected) {
                    this.connecting = false;
                }

                return connected;
            }

            this.connecting = false;
            return false;
        }
    }

    public void onStart() {

    }

    /**
     * Only clears the thread's running flag and does not close the socket.
     */
    public void onStop() {
        if (this.connectionThread != null){
            this.connectionThread.running = false;
        }
    }

    @Override
    public byte[] read() {
        byte[] result;
        try {
            if (this.isUpgradeMode()) {
               MposLog.debug("Read:readUpdateResponse");
                result = readUpdateResponse();
            } else {

                result = readPacket2();
            }
            return result;
        } catch (Exception e) {
            result = new byte[0];
        }
        return result;
    }

    @Override
    public void write(byte[] data) {
        boolean writeResult;
        onReceiveComplete();
        setReady(false);
        setBusy(false);
        MposLog.error("Write:" + EmvTrader.bytesToHex(data));
        if (this.useChunkedWrite) {
            int dataLen = data.length;
            if (dataLen == 0 || dataLen > 1024) {
                return;
            }

            int chunkCount = dataLen / 136;
            int offset = 0;
            writeResult = false;

            for(int chunk = 0; chunk < chunkCount; ++chunk) {
                byte[] b = new byte[136];
                System.arraycopy(data, offset, b, 0, 136);
                writeResult = this.writeString(EmvTrader.bytesToHex(b));
                // A failed chunk ends the write with busy false, and the rest is not sent.
                if (!writeResult) {
                    setBusy(false);
                    return;
                }

                offset += 136;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
            }

            if (offset < data.length) {
                byte[] b = new byte[data.length - offset];
                System.arraycopy(data, offset, b, 0, data.length - offset);
                writeResult = this.writeString(EmvTrader.bytesToHex(b));
            }
        } else {

            writeResult = this.writeString(EmvTrader.bytesToHex(data));
        }

        // busy reflects the last writeString result, that is the final chunk or remainder.
        setBusy(writeResult);
    }


    @Override
    public void destroy() {
        this.close();
        this.disconnectSocket();
    }

    @Override
    public void disconnect(String disconnectAddress) {
        if (this.connectionThread != null) {
            this.connectionThread.running = false;
            this.connectionThread.close();
            for (BluetoothSocket socket : connectedSockets) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedSockets.clear();
            this.address = "";
            ConnectionState.setState(ConnectionState.State.DISCONNECTED);
            if (this.address != null && !"".equals(this.address) && this.address.equals(disconnectAddress)) {
                this.address = "";
            }
        }
    }

    @Override
    public void connect(String add) {
        MposLog.debug("[MPosBluetooth]"+add);
        if (add != null && !"".equals(add)) {
            MposLog.info( "[MPosBluetooth]" + "------address is" + add);
            this.address = add;
        } else {
            this.addressCleared = true;
            MposLog.info("[MPosBluetooth-]" + "------address is null");
                    close();
                    connected = false;
                    disconnectSocket();
                    address = "";
        }
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public boolean isConnected() {
        // Reads the shared ConnectionState rather than the static connected flag.
        return ConnectionState.getState() == ConnectionState.State.CONNECTED;
    }

    @Override
    public void onReceiveComplete() {
        this.receivedLength = 0;
        for (int i=0;i<4;i++) {
            this.receiveBuffer[i] = 0;
        }
    }

    /**
     * The static connected flag and device keep their values after this.
     */
    public void resetInstance() {
        instance = null;
    }

    public boolean isSocketConnected() {
        boolean con = true;
        if (ConnectionState.getState() != ConnectionState.State.CONNECTED) {
            con = false;
        }
        return con;
    }

    @Override
    public void close() {
        MposLog.info( "[MPosBluetooth]" + " close()");
        this.setNeedQuit(true);

        if(BluetoothPosManager.connected) {
            Object monitor = this.lock;
            synchronized(monitor) {
                BluetoothPosManager.connected = false;
            }
        }


    }

    @Override
    public Set<BluetoothSocket> getConnectedSocketList() {
        // Returns the manager's own set, so changes made by the caller also affect the teardown
        // loops.
        return connectedSockets;
    }

    @Override
    public void onConnected(boolean b) {
        this.receiveEnabled = b;
    }
    /**
     * Calls BluetoothDevice.createBond by reflection and only prints failures. pairDevice watches
     * the bond state afterwards to see the outcome.
     */
    public static void createBond(BluetoothDevice btDevice) {
        try {
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            createBondMethod.invoke(btDevice);
        } catch (NoSuchMethodException nem) {
            nem.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden BluetoothDevice.removeBond by reflection and only prints failures.
     */
    public static void removeBond(BluetoothDevice btDevice) {
        try {
            Method createBondMethod = BluetoothDevice.class.getMethod("removeBond");
            createBondMethod.invoke(btDevice);
        } catch (NoSuchMethodException nem) {
            nem.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the shared ConnectionState as CONNECTED when the ACTION_CONNECT_SUCCESS action
     * arrives. ACTION_DATA_TO_GAME is only logged.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                com.albelor.xpos.bluetoothUtil.ConnectionState.setState(com.albelor.xpos.bluetoothUtil.ConnectionState.State.CONNECTED);
            }else if ("ACTION_DATA_TO_GAME".equals(action)){
                MposLog.info("ACTION_DATA_TO_GAME");
            }
        }
    };

}
