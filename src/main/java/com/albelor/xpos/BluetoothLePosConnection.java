/*
 * Keeps a single Bluetooth Low Energy link to a card reader: it scans for devices, opens a GATT
 * connection, finds one service with a write and a notify characteristic, and exchanges framed
 * byte messages with the reader. GATT callbacks run on a Binder thread and update the shared
 * state, buffer, receivedLength and expectedLength fields, while open2 and the read methods poll
 * those fields from the caller's thread in short sleep loops. Outgoing data goes through write in
 * 16-byte chunks, and each chunk first clears the receive buffer. Incoming notifications build up
 * in the buffer until the length announced in the frame header is reached. doPollCard then parses
 * the frame and hands it to the service. The intended order is connect(address) to store the
 * target, then open2 to link and wait, then write and read; close or destroy end the session.
 */
package com.albelor.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Use getInstance to get the one shared object; the constructor is private.
 */
public class BluetoothLePosConnection extends DeviceLink {
    public static final String TAG = "MPosBluetoothBLE";

    /**
     * Cleared by resetInstance, so the next getInstance builds a new object with fresh buffers and
     * state.
     */
    private static BluetoothLePosConnection instance;
    public final static String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public final static String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public final static String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public final static String ALERT_MSG_ACTION = "ALERT_MSG";

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";

    public static final int MSG_CODE_1 = 1000000001;
    public static final int MSG_CODE_2 = 1000000002;
    public static final int MSG_CODE_3 = 1000000003;
    public static final int MSG_CODE_4 = 1000000004;

    public static final String EXTRA_TOAST = "toast";
    public static final int MSG_CODE_5 = 1000000005;
    public static final int MSG_CODE_6 = 1000000006;
    public static final int WRITE_TYPE_DEFAULT = 1;
    public static final int WRITE_TYPE_NO_RESPONSE = 2;


    /**
     * Only NONE, ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED and
     * ACTION_GATT_CONNECTFAIL are assigned here; isConnected2 treats ACTION_GATT_CONNECTED alone
     * as linked.
     */
    public enum ConnectionState {
        NONE,
        ACTION_GATT_CONNECTED,
        ACTION_GATT_DISCONNECTED,
        ACTION_GATT_SERVICES_DISCOVERED,
        ACTION_DATA_AVAILABLE,
        EXTRA_DATA,
        ACTION_GATT_CONNECTING,
        ACTION_GATT_CONNECTFAIL

    }

    private static BluetoothDevice connectedDevice;
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();

    private BluetoothManager bluetoothManager;

    private BluetoothAdapter bluetoothAdapter;   // 蓝牙适配器

    private BluetoothGatt bluetoothGatt;    // 蓝牙通讯

    private BluetoothGattCharacteristic writeCharacteristic; // write bluetooth

    /**
     * Static, so it is shared by every instance. Set by open2 from the polling result and cleared
     * by close; isConnected reads state instead of this flag.
     */
    private static boolean connected;  // 是否连接中...true连接上

    private String deviceAddress = "";

    /**
     * Records whether the last characteristic write was accepted by the stack; readUpdateResponse
     * and readNormalResponse return empty without it.
     */
    private boolean isWriting = false; //是否暂写

    /**
     * Lock object used only around clearing connected in close.
     */
    private Object obj = new Object();//对象锁

    private boolean receiver = true;

    /**
     * Address of the device that bluetoothGatt was made for. connect3 reuses the existing GATT
     * object only while this matches; disconnectBLE empties it so the next connect builds a new
     * one.
     */
    private String connectedAddress = "";

    /**
     * These are compared with UUID.toString(), which yields lower-case text, so they must stay
     * lower-case to match.
     */
    private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private String writeUuid = "49535343-6daa-4d02-abf6-19569aca69fe";
    private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";

    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it asks the reader to start sending notifications.
     */
    protected static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Re-entrancy guard for disconnectIfConnected, so a nested call during a disconnect returns at
     * once.
     */
    private boolean isClosing = false; //是否关闭连接


    private Context mContext; // 上下文

    private MPOSService mposService; // service

    private boolean addressCleared = false;

    /**
     * Never cleared, so a device seen in an earlier scan is not reported to onDeviceFound again in
     * a later one.
     */
    private List<BluetoothDevice> scanDevices = new ArrayList<>();  // 扫到的设备列表


    // 扫描设置
    private Runnable runnable = new Runnable() {
        // Posted by scanLeDevice to end a scan after the delay and tell the service that scanning
        // has finished.
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            mposService.onRequestDeviceScanFinished();
        }
    };

    /**
     * Reports each device once, using the list's contains check; repeated advertisements from the
     * same device are ignored.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if ((!scanDevices.contains(device))) {
                scanDevices.add(device);
                mposService.onDeviceFound(device);
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about. For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // A link-level connect is not yet usable, so state moves to CONNECTING and service
        // discovery starts; state becomes CONNECTED only in onServicesDiscovered. A disconnect
        // sets DISCONNECTED, which also ends the wait loop in open2 with a failure.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = ConnectionState.ACTION_GATT_CONNECTING;
                // 进行服务发现
                bluetoothGatt.discoverServices();
                Log.i(TAG, "Connected to GATT server.");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = ConnectionState.ACTION_GATT_DISCONNECTED;
                service.onRequestMposDisconnected();
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        // Only the first service whose UUID matches is examined, because of the break. Inside it,
        // the write characteristic is stored for writeChunk, and notifications on the notify
        // characteristic are enabled both locally and on the reader through its descriptor. State
        // becomes CONNECTED only if both steps succeed. Any other outcome, including no matching
        // service or a failed discovery, ends in CONNECTFAIL, and the open2 loop reacts to that.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AAAAA", "onServicesDiscovered");
                List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
                for (BluetoothGattService bluetoothGattService : serviceList) {
                    if (bluetoothGattService.getUuid().toString().equals(serviceUuid)) {
                        Log.i("AAAAA", "service_uuid");
                        boolean notifySuccess = false;
                        boolean writeSuccess = false;
                        List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();

                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristicList) {
                            if (bluetoothGattCharacteristic.getUuid().toString().equals(writeUuid)) {
                                Log.i("AAAAA", "write_uuid");
                                writeCharacteristic = bluetoothGattCharacteristic;
                                writeSuccess = true;
                                MposLog.info("write_uuid:" + bluetoothGattCharacteristic.getUuid().toString());
                            }
                            if (bluetoothGattCharacteristic.getUuid().toString().equals(notifyUuid)) {
                                Log.i("AAAAA", "notify_uuid");
                                notifySuccess = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                                if (notifySuccess) {
                                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    bluetoothGatt.writeDescriptor(descriptor);
                                    MposLog.info("notify_uuid:" + bluetoothGattCharacteristic.getUuid().toString());
                                }
                            }
                        }

                        if (notifySuccess && writeSuccess)
                            state = ConnectionState.ACTION_GATT_CONNECTED;
                        break;
                    }
                }
                // Also covers the case where no service matched, because state is still CONNECTING
                // from onConnectionStateChange.
                if (state != ConnectionState.ACTION_GATT_CONNECTED) {
                    state = ConnectionState.ACTION_GATT_CONNECTFAIL;
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                state = ConnectionState.ACTION_GATT_CONNECTFAIL;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        // Each notification is appended to the shared buffer. A chunk that would take the total
        // past BUFFER_SIZE is dropped whole. Any chunk longer than 6 bytes recomputes the expected
        // frame size from header bytes 4 and 5 of the buffer; shorter chunks leave it as it was.
        // When the totals match, quitting is cancelled and doPollCard handles the frame on this
        // callback thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            MposLog.debug("onCharacteristicChanged->MESSAGE_READ>>" + data.length + ", " + EmvTrader.bytesToHex(data));

            int receiveCount = data.length;

            try {
                // Pauses the GATT callback thread for 50 ms on every notification before the bytes
                // are stored.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if ((receivedLength + receiveCount) <= BUFFER_SIZE) {
                System.arraycopy(data, 0, buffer, receivedLength, receiveCount);
                receivedLength += receiveCount;

                if (receiveCount > 6) {
                    // Little-endian length field plus 7 bytes of framing. For example,
                    // buffer[4]=0x10 and buffer[5]=0x00 give 16 + 0*256 + 7 = 23 expected bytes.
                    expectedLength = (buffer[4] & 0xFF) + (buffer[5] & 0xFF) * 256;
                    expectedLength += 7;
                }

                byte datas[] = new byte[receiveCount];
                System.arraycopy(data, 0, datas, 0, receiveCount);
                MposLog.debug(EmvTrader.bytesToHex(datas));

                // An exact match is required; a frame that overshoots is not passed on here.
                // Later, readPosData reports it with a one-byte marker.
                if (expectedLength == receivedLength) {
                    setNeedQuit(false);
                    doPollCard();
                }

            }
        }
    };

    private static final int BLOCK_SIZE = 16;
    private boolean isOpening = false;
    private ConnectionState state = ConnectionState.NONE;
    private static final int BUFFER_SIZE = 10240;
    private int receivedLength = 0;
    private byte buffer[] = new byte[BUFFER_SIZE];
    private int expectedLength = 0;

    private byte[] lastResponse = new byte[0];
    private boolean needQuit2 = false;
    public boolean active = false;

    private BluetoothLePosConnection() {
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the singleton; the scan
     * timeout runs there.
     */
    private Handler mHandler = new Handler();

    public void onStart() {

    }

    public static BluetoothLePosConnection getInstance() {
        if (instance == null) {
            instance = new BluetoothLePosConnection();
        }
        return instance;
    }

    /**
     * Does not open a link. A non-empty address is only stored for open2. A null or empty address
     * tears the session down: it stops waiting loops, clears the connected flag, disconnects GATT
     * and forgets the address.
     */
    @Override
    public void connect(String address) {
        MposLog.debug("[MPosBluetooth_ble--]" + address);
        if (null == address || "".equals(address)) {
            addressCleared = true;
            MposLog.info("[MPosBluetooth_ble--]------address is null");
            close();
            connected = false;
            disconnectIfConnected();
            deviceAddress = "";
        } else {
            MposLog.info("[MPosBluetooth_ble--]------address is" + address);
            deviceAddress = address;
        }
    }

    @Override
    public void disconnect(String address) {
        disconnectBLE();
    }

    @Override
    public void onStatus(String key) {
        disconnectIfConnected();
    }


    /**
     * Runs disconnectBLE only when an address is stored. isClosing makes a call that arrives
     * during the disconnect return without acting.
     */
    private void disconnectIfConnected() {
        if (isClosing){
            return;
        }
        isClosing = true;
        if (deviceAddress != null && !"".equals(deviceAddress)) {
            disconnectBLE();
        }
        isClosing = false;
    }

    @Override
    public String getAddress() {
        return deviceAddress;
    }

    /**
     * Reports only whether service discovery finished with both characteristics ready, not whether
     * open2 succeeded.
     */
    @Override
    public boolean isConnected() {
        return isConnected2();
    }

    @Override
    public void onConnected(boolean need) {
        needQuit2 = need;
    }

    /**
     * Blocks the caller until the link is usable or has failed. It returns true at once if state
     * is already CONNECTED; otherwise it starts connect3 and polls state every 10 ms. It returns
     * false when no context, adapter or stored address is available, or when Bluetooth is off. On
     * any failure it disconnects before returning.
     */
    @Override
    public boolean open2() {
        isOpening = true;
        if (getContext() == null) return false;
        mContext = getContext();
        mposService = service;

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        // This enabled check uses the process default adapter, not the one taken from
        // bluetoothManager above.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            isOpening = false;
            return false;
        }

        if (null != deviceAddress && !"".equals(deviceAddress)) {
            if (state == ConnectionState.ACTION_GATT_CONNECTED) {
                isOpening = false;
                connected = true;
                return true;
            }

            setNeedQuit(false);
            MposLog.info("!!!!!!!!MPosBluetoothBLE->open()");
            connect3(deviceAddress);

            // Setting CONNECTING here makes the state != NONE test below always true, so the loop
            // waits only for CONNECTED, CONNECTFAIL or DISCONNECTED, a quit request, or the time
            // limit.
            state = ConnectionState.ACTION_GATT_CONNECTING;

            int count = 0;

            while (true) {
                if (state != ConnectionState.NONE) {
                    MposLog.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
                    if (state == ConnectionState.ACTION_GATT_CONNECTED) {
                        MposLog.info("!!!!!!!!BlutoothBLEStatus.CONNECTED");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connected = true;
                        break;
                    }
                    if (state == ConnectionState.ACTION_GATT_CONNECTFAIL || state == ConnectionState.ACTION_GATT_DISCONNECTED) {
                        connected = false;
                        MposLog.debug("open false");
                        break;
                    }
                }
                if (isNeedQuit()) {
                    connected = false;
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // count is compared before it is incremented, so the loop gives up on the 20001st
                // pass, after about 20000 * 10 ms, roughly 200 seconds, plus time spent in checks.
                if (count++ >= 20000) {
                    connected = false;
                    break;
                }
            }

            if (!connected) {
                disconnectIfConnected();
            }

            if (!connected) {
                isOpening = false;
            }
            return connected;
        } else {
            isOpening = false;
            return false;
        }

    }

    /**
     * Returns true once a connection attempt has been started, not when it completes; the outcome
     * arrives later through gattCallback and state. A repeat call for the same address reuses the
     * existing GATT object through connect(). Otherwise it opens a new GATT connection with
     * autoConnect false and records the address for later reuse.
     */
    public boolean connect3(final String address) {
        Log.w(TAG, "ble bluetooth connecting >>." + address);
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (connectedAddress != null && address.equals(connectedAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                state = ConnectionState.ACTION_GATT_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        Log.d(TAG, "Trying to create a new connection.");
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        connectedAddress = address;
        state = ConnectionState.ACTION_GATT_CONNECTING;
        return true;
    }

    /**
     * Clears connectedAddress so the next connect3 creates a new GATT object, because closeGatt
     * discards the current one. State is set to DISCONNECTED directly here instead of waiting for
     * a callback.
     */
    public void disconnectBLE() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        connectedAddress = "";
        bluetoothGatt.disconnect();
        closeGatt();
        state = ConnectionState.ACTION_GATT_DISCONNECTED;
    }

    private List<BluetoothGattService> getGattServices() {
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }


    /**
     * Nulling the field after close makes later calls, and disconnectBLE, return without acting.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    @Override
    public Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    /**
     * Picks the upgrade or normal response reader from isUpgradeMode; any exception becomes an
     * empty array.
     */
    @Override
    public byte[] read() {
        try {
            if (isUpgradeMode()) {
                MposLog.debug("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                MposLog.debug("Read:readisNeedQuit=" + isNeedQuit());
                return readNormalResponse();
            }
        } catch (Exception e) {

            return new byte[0];
        }
    }

    /**
     * Sends data in 16-byte chunks with a 20 ms pause between them, then sends any shorter
     * remainder. For 40 bytes, count is 2, so two 16-byte chunks go out and then the last 8 bytes.
     * An empty array or one over 1024 bytes is not sent at all. The busy flag ends up true only if
     * the last chunk written was accepted; a failed full-size chunk stops the send.
     */
    @Override
    public void write(byte[] data) {
        setReady(false);
        setBusy(false);
        MposLog.warn("Write:" + EmvTrader.bytesToHex(data));

        int maxLen = 16;
        byte temp[];
        int len = data.length;
        if (len == 0 || len > 1024) {
            return;
        }
        int count = len / maxLen;
        int index = 0;
        boolean writeSuccess = false;
        while (count != 0) {
            temp = new byte[maxLen];
            System.arraycopy(data, index, temp, 0, maxLen);
            writeSuccess = writeChunk(EmvTrader.bytesToHex(temp));
            if (!writeSuccess) {
                setBusy(false);
                return;
            }
            len -= maxLen;
            index += maxLen;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count--;
        }

        if (len != 0) {
            byte last[] = new byte[len];
            System.arraycopy(data, index, last, 0, len);
            writeSuccess = writeChunk(EmvTrader.bytesToHex(last));
        }
        setBusy(writeSuccess);
    }

    /**
     * Each chunk first resets the receive buffer through onReceiveComplete, so a reply is always
     * collected from a clean start. The bytes go through a hex string and back before being
     * written without response. isWriting keeps the result of the last write request.
     */
    private boolean writeChunk(String chunk) {
        onReceiveComplete();

        isWriting = false;
        if (chunk.length() > 0) {
            bluetoothGatt.setCharacteristicNotification(writeCharacteristic, true);
            writeCharacteristic.setValue(EmvTrader.hexToBytes(chunk));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            isWriting = bluetoothGatt.writeCharacteristic(writeCharacteristic);

        }
        return isWriting;
    }

    /**
     * Setting needQuit makes the wait loop in open2 and the read loops return. It only clears the
     * connected flag and does not close GATT; destroy also disconnects.
     */
    @Override
    public void close() {
        MposLog.info("[MPosBluetooth_ble] close()");
        setNeedQuit(true);

        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
    }

    @Override
    public void destroy() {
        close();
        disconnectIfConnected();
    }

    public void setReceiver3(boolean receiver) {
        this.receiver = receiver;
    }

    public boolean isReceiver() {
        return receiver;
    }

    /**
     * Zeroing the first four bytes, as well as the count, stops a new frame from passing the 'D'
     * and 'P' header check in readUpdateResponse against leftover data.
     */
    @Override
    public void onReceiveComplete() {
        receivedLength = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }

    public void resetInstance() {
        instance = null;
    }

    public boolean isConnected2() {
        return state == ConnectionState.ACTION_GATT_CONNECTED;
    }

    /**
     * Waits, without sleeping, for a frame that starts with 'D','P' and carries a payload length
     * in bytes 4 and 5. The full frame is that length plus 12 bytes. Byte 11 is a check byte: the
     * XOR of every other byte must equal it, or an empty array is returned. Returns empty if
     * nothing was written, on quit, on a bad header, or when the link drops.
     */
    private byte[] readUpdateResponse() {
        byte[] result = new byte[0];
        try {
            if (!isWriting) {
                MposLog.debug("Read:!isWrite");
                return result;
            }
            byte lenBuffer[] = new byte[2];
            int len = 0;
            while (isConnected2()) {
                if (isNeedQuit()) {
                    return new byte[0];
                }

                if (receivedLength >= 6) {
                    if (buffer[0] != 'D') {
                        MposLog.debug("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (buffer[1] != 'P') {
                        MposLog.debug("head[1] != 'P'");
                        return new byte[0];
                    }

                    for (int i = 0, j = 4; i < 2; i++, j++) {
                        if (isNeedQuit()) {
                            MposLog.debug("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lenBuffer[i] = buffer[j];
                    }
                    len = EmvTrader.bytesToInt(lenBuffer);
                }

                // While a non-zero length is known but fewer than 13 bytes have arrived, the loop
                // keeps spinning without comparing totals.
                if (receivedLength < 13 && len != 0) {
                    continue;
                }

                int total = len + 12;
                if (receivedLength == total) {
                    byte[] response = new byte[total];
                    System.arraycopy(buffer, 0, response, 0, total);
                    MposLog.debug("Read: " + EmvTrader.bytesToHex(response));
                    byte crc = 0;
                    for (int i = 0; i < total; i++) {
                        if (i != 11) {
                            crc ^= response[i];
                        }
                    }
                    MposLog.debug("crc: " + crc + ", check: " + response[11]);
                    if (crc != response[11]) {
                        MposLog.debug("-------crc error------------- " + crc);
                        return new byte[0];
                    }
                    return response;
                }
            }
            MposLog.debug("[MPosBluetooth_2mode--]read >> is not connected");
            return result;
        } catch (Exception e) {
            MposLog.warn("Read:" + e.toString());
            result = new byte[0];
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Polls every 10 ms after a write or while ready. When the received count equals the expected
     * count, a copy is taken; the loop exits only when more is received than expected. That
     * happens after doPollCard handles a full frame and resets expectedLength to 0, so the copied
     * frame is returned. Quit or a dropped link returns an empty array.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];
        try {
            if (!isReady() && !isWriting) {
                MposLog.warn("readNormalResponse--isReceiver--isWrite" + isReady() + " " + isWriting);
                return b;
            }
            do {
                if (isConnected2()) {
                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    Thread.sleep(10);
                    if (receivedLength == expectedLength) {
                        b = new byte[receivedLength];
                        System.arraycopy(buffer, 0, b, 0, receivedLength);
                    } else if (receivedLength > expectedLength) {
                        if (isNeedQuit()) {
                            MposLog.info("[MPosBluetoothBle--]read >> isNeedQuit=" + isNeedQuit() + receivedLength + expectedLength + buffer[0]);
                            return new byte[0];
                        }
                        break;
                    }
                } else {
                    MposLog.debug("[MPosBluetoothBle--]read >> is not connected");
                    return new byte[0];
                }
            } while (true);
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }

        MposLog.info("[MPosBluetoothBle--]while >> isNeedQuit=" + isNeedQuit() + receivedLength + expectedLength + buffer[0]);

        MposLog.info("Read->:" + EmvTrader.bytesToHex(b));
        return b;
    }

    /**
     * Reads the data received from the card reader.
     *
     * @return the received data, {@code null} when not connected
     */
    private byte[] readPosData() {
        try {
            if (!isConnected2()) {
                MposLog.debug("[MPosBluetoothble--]read >> is not connected");
                return null;
            }

            MposLog.info("[MPosBluetoothBle->readPosData]isNeedQuit="+ isNeedQuit() + expectedLength + receivedLength);
            if (receivedLength > 3) {
                if (expectedLength == receivedLength) {
                    lastResponse = new byte[receivedLength];
                    System.arraycopy(buffer, 0, lastResponse, 0, receivedLength);
                } else if (expectedLength < receivedLength) {
                    return new byte[1];
                }
            }
            if (isNeedQuit()) {
                MposLog.info("[MPosBluetooth_2mode--]read >> isNeedQuit");
                lastResponse = new byte[0];
            }
        } catch (Exception e) {
            lastResponse = new byte[0];
            e.printStackTrace();
        }
        return lastResponse;
    }


    /**
     * Called from the notification callback once a full frame is in the buffer. Null, empty and
     * one-byte results are treated as no usable frame and clear the buffer. Otherwise ready is
     * cleared, expectedLength is reset, and the parsed frame is split into fields: a mode byte at
     * offset 2, a name length at 3, the name from 4, then a data length byte and the data. For a
     * name length of 3, the name is bytes 4 to 6, the data length is byte 7, and the data starts
     * at byte 8. The service gets the data as hex, and ready is set again.
     */
    private void doPollCard() {

        byte[] b = readPosData();
        if (b == null) {
            MposLog.debug("没有连接");
            onReceiveComplete();
            return;
        }
        if (b.length == 0) {
            MposLog.debug("b.length == 0");
            onReceiveComplete();
            return;
        }
        if (b.length == 1) {
            MposLog.debug("b.length ==1");
            onReceiveComplete();
            return;
        }
        setReady(false);
        MposLog.warn("doPollCard()setReceiver(false);");
        expectedLength = 0;
        ResponseFrame frame = parseResponse(b);
        if (frame != null && !frame.isEmpty()) {
            int mod = EmvTrader.bytesToInt(frame.copyBytes(2, 1));
            int nameLen = EmvTrader.bytesToInt(frame.copyBytes(3, 1));
            String name = new String(frame.copyBytes(4, nameLen));

            int dataLen = EmvTrader.bytesToInt(frame.copyBytes(nameLen + 4, 1));
            byte[] data = frame.copyBytes(nameLen + 5, dataLen);
            String dataStr = EmvTrader.bytesToHex(data);
            MposLog.debug("mod:" + mod);
            if (service != null) {
                service.onGetPosComm(mod, name, dataStr);
            }
            MposLog.debug("MESSAGE_READ:" + EmvTrader.bytesToHex(b));
            setReady(true);
        }
    }

    /**
     * enable starts an LE scan and posts runnable to stop it after scandelay seconds; disable
     * cancels that pending stop and stops the scan at once. It needs getContext to be non-null, or
     * the getSystemService call fails.
     */
    public void scanLeDevice(boolean enable, int scandelay) {
        mContext = getContext();
        mposService = service;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            //set the scan period
            mHandler.postDelayed(runnable, scandelay * 1000);

            //start to scan
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            //stop the scan
            mHandler.removeCallbacks(runnable);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }


    /**
     * Returns the live list that the scan callback appends to, not a copy.
     */
    public List<BluetoothDevice> getScanDeviceList() {

        if (scanDevices != null) {
            return scanDevices;
        } else {
            return null;
        }
    }
}
