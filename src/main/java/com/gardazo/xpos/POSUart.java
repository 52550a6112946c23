/*
 * Acts as a serial-port Vpos that writes raw bytes and reads back one complete reply. readRawBytes
 * runs only after writeRaw has flushed; it calls readResponse, which polls the input stream and
 * adds each chunk to a 2048-byte buffer. After each chunk, a parser checks whether a whole packet
 * has arrived: parseDataPackage when setHasCommand(true) is in effect, otherwise readFrame. The
 * parsers signal a malformed or overlong reply through setNeedQuit(true), which ends the read with
 * an empty array, and closeConnection uses the same flag to stop a read.
 */
package com.gardazo.xpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class POSUart extends Vpos {

    private static POSUart instance;

    /**
     * Lazily creates the one shared instance on first call.
     */
    public static POSUart getInstance() {
        if (instance == null) {
            instance = new POSUart();
        }
        return instance;
    }

    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    public InputStream rawInput = null;
    public OutputStream rawOutput = null;

    private boolean parseMode = false;
    private String portName = "COM4";
    /**
     * Accumulates the bytes of the current reply; bufferLength counts how many are valid.
     */
    private byte[] buffer = new byte[2048];
    private int bufferLength = 0;
    private boolean readDone = true;
    private int lastLength = 0;
    private boolean sendComplete = false;

    public enum UPDATE_STATE {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR
    }

    private byte[] readFrame() {
        byte[] packet = parseFrame();
        // A parser may have set the quit flag while still returning data, so the flag takes
        // precedence and an empty array is returned.
        if (getNeedQuit()) {
            return new byte[0];
        }
        int len = packet.length;
        return packet;
    }

    private byte[] parseFrame() {
        byte[] result = new byte[0];

        try {

            byte[] p = null;

            int rec_len = bufferLength;

            if (rec_len > 0 && rec_len != lastLength) {
                p = new byte[rec_len];
                System.arraycopy(buffer, 0, p, 0, rec_len);
            }

            lastLength = rec_len;
            // A frame starts with 0x4d, followed by a two-byte big-endian length; the total size
            // is that length plus 4 header bytes. E.g. 4d 00 05 means 9 bytes are expected.
            if (rec_len > 3 && buffer[0] == 0x4d) {
                int path_len = buffer[2];
                // Java bytes are signed, so a low length byte such as 0x90 reads as -112 and is
                // corrected to 144.
                if (path_len < 0) {
                    path_len = (path_len + 256);
                }

                path_len = path_len + buffer[1] * 256;
                path_len = path_len + 4;

                if (path_len == rec_len) {
                    p = new byte[path_len];
                    System.arraycopy(buffer, 0, p, 0, rec_len);

                    return p;
                } else if (path_len < rec_len) {
                    setNeedQuit(true);
                    return new byte[0];
                }

            } else if (rec_len > 3 && buffer[0] != 0x4d) {
                setNeedQuit(true);
                return new byte[0];
            }

        } catch (Exception e) {

            result = new byte[0];
            setNeedQuit(true);
        }
        return result;
    }

    private byte[] parseDataPackage() {
        byte[] result = new byte[0];
        try {

            byte[] p = null;

            byte[] dataLenB = new byte[2];

            int rec_len = bufferLength;

            int resDataLen = 0;
            if (rec_len >= 6) {

                // A data package starts with 0x44 0x50, and its payload length is held in bytes 4
                // and 5.
                if (buffer[0] != 0x44) {
                    setNeedQuit(true);
                    return new byte[0];
                } else {
                    if (buffer[1] != 0x50) {
                        setNeedQuit(true);
                        return new byte[0];
                    } else {
                        int tem2 = 4;
                        for (int i = 0; i < 2; i++) {
                            if (getNeedQuit()) {
                                return new byte[0];
                            }
                            dataLenB[i] = buffer[tem2];
                            tem2++;
                        }
                        resDataLen = Util.byteArrayToInt(dataLenB);
                    }

                }
            }

            // The package is the payload plus 12 header bytes, e.g. a 4-byte payload makes 16. It
            // is returned only when exactly that many bytes have arrived.
            if (rec_len >= 13 || resDataLen == 0) {
                int path_len = resDataLen + 12;
                if (rec_len == path_len) {
                    p = new byte[path_len];
                    System.arraycopy(buffer, 0, p, 0, rec_len);

                    // XOR check over all bytes except the LRC byte at index 11
                    byte checkLRC = 0X00;
                    // Byte 11 must equal the XOR of all other bytes; a mismatch ends the read with
                    // an empty array.
                    for (int i = 0; i < p.length; i++) {
                        if (i == 11) {
                            continue;
                        }
                        checkLRC ^= p[i];
                    }
                    if (checkLRC != p[11]) {
                        setNeedQuit(true);
                        return new byte[0];
                    }
                    return p;
                }
            }

        } catch (Exception e) {
            setNeedQuit(true);
            result = new byte[0];
        }
        return result;
    }

    /**
     * 读取返回数据
     */
    private byte[] readResponse(InputStream in) throws IOException {
        // Clears the buffer and the quit flag so that each reply is parsed from scratch.
        bufferLength = 0;
        setNeedQuit(false);
        byte[] response = new byte[0];
        readDone = false;
        lastLength = 0;

        while (!readDone) {
            if (in.available() != 0) {
                byte[] buffer = new byte[1024];
                int actLen = in.read(buffer, 0, buffer.length);
                // A chunk that would overflow the 2048-byte buffer, or a negative read, ends the
                // read instead of copying.
                if (actLen < 0 || actLen > this.buffer.length - this.bufferLength) {
                    setNeedQuit(true);
                    return new byte[0];
                }
                System.arraycopy(buffer, 0, this.buffer, this.bufferLength, actLen);
                this.bufferLength += actLen;
                if (getHasCommand()) {
                    response = parseDataPackage();
                } else {
                    response = readFrame();
                }
                if (getNeedQuit()) {
                    return response;
                }

                // An empty result means the packet is still incomplete, so the loop keeps polling.
                if (response != null && response.length > 0) {
                    return response;
                }
            }

            if (getNeedQuit()) {
                break;
            }

        }

        return response;
    }

    @Override
    public void writeRaw(byte[] data) {
        // sendComplete is only set after a successful flush; an IOException leaves it false, so
        // the next readRawBytes returns an empty array.
        sendComplete = false;
        setReady(false);
        try {
            outputStream.write(data);
            outputStream.flush();
            sendComplete = true;
            setReady(true);
        } catch (IOException e) {

        }
    }

    @Override
    public byte[] readRawBytes() {

        if (!sendComplete) {
            return new byte[0];
        }

        try {
            return readResponse(inputStream);
        } catch (Exception e) {

        }
        return new byte[0];
    }

    @Override
    public void openConnection() {

    }

    @Override
    public void closeConnection() {
        // Setting the quit flag makes a running readResponse loop stop at its next check.
        setNeedQuit(true);
    }

    @Override
    public boolean isDeviceOpen() {
        return false;
    }

    @Override
    public boolean checkReady() {

        return false;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public void setHasCommand(boolean has) {
        parseMode = has;
    }

    @Override
    public void setReady(boolean bool) {
        sendComplete = bool;
    }

    @Override
    public boolean getHasCommand() {
        return parseMode;
    }

    @Override
    public void writeString(String str) {

    }

    /**
     * 获取端口名字
     */
    public String getPortName() {
        return portName;
    }

    /**
     * 设置端口名字
     */
    public void setPortName(String portName) {
        this.portName = portName;
    }

    public void open() {

    }
}
