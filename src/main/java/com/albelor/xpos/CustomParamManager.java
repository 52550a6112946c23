/*
 * Reads and writes device parameter segments through a fixed three-step exchange: a size query
 * naming mode, segment and length, then chunked transfers at advancing offsets, then a closing
 * segment-select command. Each step sends one CommandPacket with first byte 22 and a step-specific
 * second byte, waits on receiveCommandResult and stops at the first response that
 * service.checkResponse rejects. The size query stores the device-reported length in configSize,
 * and a read of either EMV segment uses that length in place of the caller's size. Only a read
 * that completes reports back to the service, passing the hex text it collected.
 */
package com.albelor.xpos;

public class CustomParamManager {
    public static enum ParamSegment {
        CUSTOM_PARAM_SEG_CUSTOM1,
        CUSTOM_PARAM_SEG_CUSTOM2,
        CUSTOM_PARAM_SEG_EMV_APP,
        CUSTOM_PARAM_SEG_EMV_CAPK,
    }

    public static enum AccessMode {
        READ,
        WRITE,
    }

    /**
     * Hex text of the last read; readChunks empties it before each read and appends each chunk's
     * response payload.
     */
    private String configData;
    /**
     * Length reported by the latest size query, for reads and writes alike.
     */
    private int configSize;
    private MPOSService service;
    private AccessMode accessMode;
    /**
     * Per-command byte limits: a 300-byte transfer is read as 128, 128 and 44 but written as 100,
     * 100 and 100.
     */
    private static final int MAX_CHUNK_READ = 128;
    private static final int MAX_CHUNK_WRITE = 100;


    public CustomParamManager(MPOSService service) {
        configSize = 0;
        configData = "";
        accessMode = AccessMode.READ;
        this.service = service;
    }

    public boolean readCustomParam(DeviceLink driver, ParamSegment segment, int offset, int size) {
        boolean success = false;
        configSize = 0;
        AccessMode mode = AccessMode.READ;
        success = querySegmentSize(driver, mode, segment, size);
        if (!success) return success;

        int readSize = size;
        // For the EMV segments the device's reported size decides how much is read, so the
        // caller's size only travels in the query. A reported size of 0 skips the chunk loop,
        // while the select and the callback still run with an empty string.
        if ((segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK)
                || (segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_APP)) {
            readSize = configSize;
        }

        success = readChunks(driver, mode, segment, offset, readSize);
        if (!success) return success;
        success = sendSegmentSelect(driver, mode, segment);
        if (!success) return success;
        // Reached only when all three steps pass, so the callback always reports success; a
        // failure shows only in the return value.
        service.onReturnCustomConfigResult(success, configData);
        return success;
    }

    /**
     * Takes config as hex text at two characters per byte, so "A1B2C3" writes 3 bytes. Unlike a
     * read, it invokes no service callback.
     */
    public boolean writeCustomParam(DeviceLink driver, ParamSegment segment, int offset, String config) {
        boolean ret = false;
        int size = config.length() / 2;
        AccessMode accessMode = AccessMode.WRITE;

        ret = querySegmentSize(driver, accessMode, segment, size);
        if (!ret) return ret;

        ret =  writeChunks(driver, accessMode, segment, offset, config);
        if (!ret) return ret;

        ret = sendSegmentSelect(driver, accessMode, segment);
        if (!ret) return ret;
        return ret;

    }

    /**
     * Decodes the hex once and sends slices of up to MAX_CHUNK_WRITE bytes under command 22/160.
     * Each slice goes out as a 4-byte offset, a 2-byte slice length (high byte first) and then the
     * slice. offset and index advance together, so the device offset stays the starting offset
     * plus the bytes already sent.
     */
    private boolean writeChunks(DeviceLink driver, AccessMode access, ParamSegment segment, int offset, String data){
        int size = data.length() / 2;
        MposLog.debug("offset: " + offset + ", size: " + size);
        boolean success = false;
        CommandPacket writeCommand = null;
        ResponseFrame writeResponse = null;
        byte[] bytes = EmvTrader.hexToBytes(data);
        int count = 0; // write size of each command (up to MAX_CHUNK_WRITE) from config raw data
        int index = 0; // position of the next chunk in the config raw data

        while (size > 0) {
            String strOffset = EmvTrader.bytesToHex(EmvTrader.intToHexBytes(offset >> 24));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset >> 16) & 0xFF));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset >> 8) & 0xFF));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset & 0xFF)));

            // With 250 bytes from offset 0 the slices are 100 bytes at offset 0, 100 at 100 and 50
            // at 200.
            count = (size > MAX_CHUNK_WRITE) ? MAX_CHUNK_WRITE : size;
            String strChunkSize = EmvTrader.bytesToHex(EmvTrader.intToHexBytes(count >> 8));
            strChunkSize += EmvTrader.bytesToHex(EmvTrader.intToHexBytes(count));

            byte[] chunk = new byte[count];
            System.arraycopy(bytes, index, chunk, 0, count);

            String writeCustomParamCommand = strOffset + strChunkSize + EmvTrader.bytesToHex(chunk);
            writeCommand = new CommandPacket(22, 160, 10, EmvTrader.hexToBytes(writeCustomParamCommand));
            driver.sendCommand(writeCommand);
            writeResponse = driver.receiveCommandResult(10);
            success = service.checkResponse(writeResponse);
            if (!success) return success;
            size -= count;
            offset += count;
            index += count;
        }

        return true;
    }

    /**
     * Requests the segment in slices of up to MAX_CHUNK_READ bytes under command 22/161, sending
     * only offset and length. It appends each response's payload, as hex, to configData in order.
     */
    private boolean readChunks(DeviceLink driver, AccessMode access, ParamSegment segment, int offset, int size) {
        MposLog.debug("start read custom param");
        MposLog.debug("offset: " + offset + ", size: " + size);
        boolean success = false;
        CommandPacket readCommand = null;
        ResponseFrame readResponse = null;
        int count = 0; // read size of each command (up to MAX_CHUNK_READ) from config raw data
        configData = "";

        while (size > 0) {
            String strOffset = EmvTrader.bytesToHex(EmvTrader.intToHexBytes(offset >> 24));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset >> 16) & 0xFF));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset >> 8) & 0xFF));
            strOffset += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((offset & 0xFF)));

            count = (size > MAX_CHUNK_READ) ? MAX_CHUNK_READ : size;
            // count is at most 128 here, so count >> 8 is always 0.
            String strChunkSize = EmvTrader.bytesToHex(EmvTrader.intToHexBytes(count >> 8));
            strChunkSize += EmvTrader.bytesToHex(EmvTrader.intToHexBytes(count));

            String readCustomParamCommand = strOffset + strChunkSize;
            readCommand = new CommandPacket(22, 161, 10, EmvTrader.hexToBytes(readCustomParamCommand));
            driver.sendCommand(readCommand);
            readResponse = driver.receiveCommandResult(10);
            success = service.checkResponse(readResponse);
            if (!success) return success;
            size -= count;
            offset += count;
            // Copies from after the response's result byte, for the length the response itself
            // declares rather than for count.
            configData += EmvTrader.bytesToHex(readResponse.copyBytes(0, readResponse.length()));
        }

        return true;

    }

    /**
     * Sends command 22/144 with a payload made of the mode (00 read, 01 write), the segment code
     * (00 EMV app, 01 EMV CAPK, 02 custom1, 03 custom2), the 4-byte size with the most significant
     * byte first, and a final byte of hex 10. On success the whole response payload becomes
     * configSize through bytesToInt.
     */
    private boolean querySegmentSize(DeviceLink driver, AccessMode access, ParamSegment segment, int size) {
        boolean success = false;
        accessMode = access;
        String setCustomParamCommand = ((access == AccessMode.READ) ? "00" : "01");

        if(segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            setCustomParamCommand += "00";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            setCustomParamCommand += "01";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            setCustomParamCommand += "02";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            setCustomParamCommand += "03";
        }

        String strSize = EmvTrader.bytesToHex(EmvTrader.intToHexBytes(size >> 24));
        strSize += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((size >> 16) & 0xFF));
        strSize += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((size >> 8) & 0xFF));
        strSize += EmvTrader.bytesToHex(EmvTrader.intToHexBytes((size & 0xFF)));

        setCustomParamCommand += strSize + "10";
        CommandPacket setCommand = new CommandPacket(22,144, 10, EmvTrader.hexToBytes(setCustomParamCommand));
        driver.sendCommand(setCommand);
        ResponseFrame setResponse = driver.receiveCommandResult(10);
        success = service.checkResponse(setResponse);
        if (!success) return success;

        byte[] bytes = setResponse.copyBytes(0, setResponse.length());
        MposLog.debug("save custom param: " + EmvTrader.bytesToHex(bytes));
        configSize = EmvTrader.bytesToInt(bytes);
        MposLog.debug("config size: " + configSize);
        return success;
    }

    /**
     * Closes a read or write with command 22/145, whose payload holds only the same mode and
     * segment codes the size query used; its response only needs to pass checkResponse.
     */
    private boolean sendSegmentSelect(DeviceLink driver, AccessMode access, ParamSegment segment) {
        boolean success = false;
        accessMode = access;
        String setSegmentCommand = ((access == AccessMode.READ) ? "00" : "01");

        if(segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            setSegmentCommand += "00";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            setSegmentCommand += "01";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            setSegmentCommand += "02";
        } else if(segment == ParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            setSegmentCommand += "03";
        }

        CommandPacket setSegmentPacket = new CommandPacket(22,145,  10, EmvTrader.hexToBytes(setSegmentCommand));
        driver.sendCommand(setSegmentPacket);
        ResponseFrame setSegmentResponse = driver.receiveCommandResult(10);
        success = service.checkResponse(setSegmentResponse);
        if (!success) return success;
        return success;
    }
}
