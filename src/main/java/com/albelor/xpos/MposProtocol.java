/*
 * Drives a card reader over a DeviceLink. Each operation builds a CommandPacket from a class byte,
 * an instruction byte, a timeout and a payload, sends it, and reads back a ResponseFrame. It then
 * decodes length-prefixed fields from that frame and passes the result to one MPOSService
 * callback. Many public methods first pass the frame to service.checkResponse and return without a
 * callback when it refuses. Replies are decoded in one of two ways: by raw offsets into
 * getRawBytes with two-byte lengths stored low byte first, or by payload offsets through
 * getByte/copyBytes with one-byte lengths. State kept between calls includes the two session-key
 * pairs, the transaction summaries, the last transaction index and the link's encrypted mode.
 */
package com.albelor.xpos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class MposProtocol {

	/**
	 * Receives every decoded result and also decides, through checkResponse, whether a reply may
	 * be decoded at all.
	 */
	private MPOSService service;
	/**
	 * Package-private and initially empty. doGenerateSessionKeys hands it to desDecrypt, so it
	 * must hold a DES key of at least eight bytes before that call, or key setup throws.
	 */
	byte[] desKey = {};

	/**
	 * requestTransaction stores here, for GetAll, only the hex of the second-to-last raw reply
	 * byte.
	 */
	private String allTransactionData = "";// 记录所有交易信息的交易数据

	/**
	 * Holds hex characters 20 and 21 of the raw reply, which is raw byte 10, for GetOne and
	 * GetOneByBatchID.
	 */
	private String oneTransactionData = "";// 每次操作只有最后一笔记录

	/**
	 * The last index passed to requestTransaction for GetOne or ClearOne.
	 */
	private int time = 0;

	// 存储rsa数据
	private String enPinKey = "";
	/**
	 * The pin-key pair (enPinKey, pinKeyCheck) is filled in one doGenerateSessionKeys call during
	 * a pin-key session. This data-card pair is filled in a later call outside that session, and
	 * that later call reports both pairs together.
	 */
	private String enDataCardKey = "";
	private String pinKeyCheck = "";
	private String dataCardKeyCheck = "";
	/**
	 * Overwritten by each successful doGenerateSessionKeys with the text decoded from the reply's
	 * first field.
	 */
	private String rsaRegisterString = "";
	private String spareString = "";

	public MposProtocol(MPOSService service) {
		this.service = service;

	}


	/**
	 * Reads through requestDelayedResponse, which waits one second before reading, and does not
	 * consult checkResponse. The id is the 32 bytes from offset 9 of the frame, rendered as hex.
	 */
	public void doGetPosId(DeviceLink posDriver, int timeout) {
		ResponseFrame responseFrame;


		responseFrame = requestDelayedResponse(posDriver, timeout);

		MposLog.debug(responseFrame.length() + "pos id : "
				+ EmvTrader.bytesToHex(responseFrame.getRawBytes()));

		String posId = EmvTrader.bytesToHex(responseFrame.copyBytes(9, 32));

		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("posId", posId);
		// 接口回调
		service.onMposIdResult(data);

	}


	/**
	 * Builds the payload by hex-decoding rsaData, so the caller must pass hex text. The same
	 * timeout of 60 is used for sending and receiving.
	 */
	private ResponseFrame sendRsaKeyData(DeviceLink posDriver, String rsaData) {

		String rsaWriteData = "";
		if (rsaData != null && !"".equals(rsaData)) {
			rsaWriteData = EmvTrader.bytesToHex(rsaData.getBytes());
		}
		byte[] command = EmvTrader.hexToBytes(rsaData);


		posDriver.sendCommand(new CommandPacket(0x30, 0x60, 60, command));


		return posDriver.receiveCommandResult(60);
	}


	/**
	 * Reports nothing to the service. A reply that passes checkResponse is only logged together
	 * with its length.
	 */
	public void setManagementRsaKey(DeviceLink posDriver, String rsaData) {
		ResponseFrame responseFrame = sendRsaKeyData(posDriver, rsaData);

		if (!service.checkResponse(responseFrame)) {
			return;
		}

		int len = responseFrame.length();
		MposLog.debug("doSetManagementRsaPublicKey: "
				+ EmvTrader.bytesToHex(responseFrame.copyBytes(0, len)) + len);
	}


	/**
	 * A non-zero result code leaves timerString null, and the callback then receives null instead
	 * of the reply hex.
	 */
	public void getShutDownTime(DeviceLink posDriver) {
		String timerString = null;
		posDriver.sendCommand(new CommandPacket(0x20, 0xe0, 10));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(10);
		if (!service.checkResponse(responseFrame)) {
			return;
		}
		if (responseFrame.getResult() == 0) {
			MposLog.debug("timer:++++" + EmvTrader.bytesToHex(responseFrame.getRawBytes()));
			timerString = EmvTrader.bytesToHex(responseFrame.copyBytes(0,
					responseFrame.length()));
		}
		service.onGetShutDownTime(timerString);
	}


	/**
	 * The send timeout is 10 and the receive timeout is 5. Only the first four bytes of the reply
	 * become the timer hex, and a non-zero result reports null.
	 */
	public void getSleepModeTime(DeviceLink posDriver) {
		String timerString = null;
		posDriver.sendCommand(new CommandPacket(0x22, 0x80, 10));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(5);
		if (!service.checkResponse(responseFrame))
			return;
		if (responseFrame.getResult() == 0) {
			timerString = EmvTrader.bytesToHex(responseFrame.copyBytes(0, 4));
		}
		service.onGetSleepModeTime(timerString);

	}

	/**
	 * Reports true only when checkResponse accepts the frame and its result code is zero. When
	 * checkResponse refuses, no callback is made.
	 */
	public void setSleepModeTime(DeviceLink posDriver, int timerCount) {
		ResponseFrame responseFrame = sendSleepModeValue(posDriver, timerCount);
		if(!service.checkResponse(responseFrame)) return;
		boolean result = responseFrame.getResult()==0;
		service.onSetSleepModeTime(result);
	}

	/**
	 * Sends an empty payload, because hexToBytes is given an empty string.
	 */
	private ResponseFrame requestCardStatus(DeviceLink posDriver, int timeout) {
		posDriver.sendCommand(new CommandPacket(0x34, 0x02, timeout, EmvTrader.hexToBytes("")));
		return posDriver.receiveCommandResult(timeout);
	}

	/**
	 * Waits one second after sending and switches the link out of encrypted mode before reading.
	 * The reply is therefore read on the unencrypted link. An interrupt only cuts the wait short,
	 * and the read still happens.
	 */
	private ResponseFrame requestDisableSecureComm(DeviceLink posDriver, int timeout) {
		posDriver.sendCommand(new CommandPacket(0x34, 0x16, timeout, new byte[0]));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		posDriver.setEncrypted(false);
		return posDriver.receiveCommandResult(timeout);
	}

	// 4字节大端值, 不足4字节时高位补0
	private ResponseFrame sendSleepModeValue(DeviceLink posDriver, int timerCount) {
		// Places intToBytes output into four bytes. Longer output keeps its first four bytes.
		// Exactly four bytes are used as they are. Shorter output is right-aligned: two bytes {x,
		// y} become {0, 0, x, y}. Empty output leaves all four bytes zero.
		byte[] value = new byte[4];
		byte[] raw = EmvTrader.intToBytes(timerCount);
		if (raw.length > 4) {
			System.arraycopy(raw, 0, value, 0, 4);
		} else if (raw.length == 4) {
			value = raw;
		} else if (raw.length >= 1) {
			System.arraycopy(raw, 0, value, 4 - raw.length, raw.length);
		}
		posDriver.sendCommand(new CommandPacket(0x22, 0x70, 5, value));
		return posDriver.receiveCommandResult(5);
	}

	/**
	 * Uses the same four-byte alignment as sendSleepModeValue, with instruction 0x90, send timeout
	 * 10 and receive timeout 5.
	 */
	private ResponseFrame sendSleepTimerValue(DeviceLink posDriver, int timerCount) {
		byte[] value = new byte[4];
		byte[] raw = EmvTrader.intToBytes(timerCount);
		if (raw.length > 4) {
			System.arraycopy(raw, 0, value, 0, 4);
		} else if (raw.length == 4) {
			value = raw;
		} else if (raw.length >= 1) {
			System.arraycopy(raw, 0, value, 4 - raw.length, raw.length);
		}
		posDriver.sendCommand(new CommandPacket(0x22, 0x90, 10, value));
		return posDriver.receiveCommandResult(5);
	}

	private ResponseFrame sendShutdownValue(DeviceLink posDriver, int timerCount) {
		// Sends two bytes. When intToBytes gives more than one byte, its first two bytes are used.
		// A single byte becomes the low byte behind a zero high byte, so intToBytes must return at
		// least one byte.
		byte[] value = new byte[2];
		byte[] raw = EmvTrader.intToBytes(timerCount);
		if (raw.length > 1) {
			value[0] = raw[0];
			value[1] = raw[1];
		} else {
			value[0] = 0;
			value[1] = raw[0];
		}
		posDriver.sendCommand(new CommandPacket(0x20, 0xd0, 5, value));
		return posDriver.receiveCommandResult(5);
	}

	/**
	 * 建立加密通讯
	 */
	public void doEnableSecureComm(DeviceLink posDriver, String keySuffix, boolean enable) {
		// A fresh secret (1 to 19) each exchange; the group (10, 541) is the reader's.
		long secretKeyA;
		// nextInt(19) yields 0 to 18, so the secret is 1 to 19. The public value is 10^a mod 541;
		// for example, a = 3 gives 1000 mod 541 = 459.
		long secretKeyAForShared = secretKeyA = new SecureRandom().nextInt(19) + 1;
		long keyA = (long) EmvTrader.modPow(10L, secretKeyA, 541L);
		// The disable path sends no key. Once checkResponse accepts the reply, the service is told
		// false, the same value it receives when an enable attempt fails.
		if (!enable) {
			ResponseFrame responseFrame = requestDisableSecureComm(posDriver, 60);
			if (!service.checkResponse(responseFrame)) {
				return;
			}
			service.onDoEnableSecureCommResult(false);
			return;
		}
		// The public value goes out as its decimal digits. The reply is read only after a
		// one-second wait.
		ResponseFrame responseFrame = sendSecureCommKey(posDriver, keyA, 60);
		if (!service.checkResponse(responseFrame)) {
			return;
		}
		byte[] s = responseFrame.getRawBytes();
		Hashtable<String, String> data = new Hashtable<String, String>();

		// From raw offset 8 the reply holds fields, each a two-byte length (low byte first, so the
		// bytes are swapped into high-then-low order for bytesToInt) followed by its data. The
		// first field is a status, and any non-zero status reports false.
		int len = EmvTrader.bytesToInt(new byte[]{s[9], s[8]});
		byte[] bs_status = new byte[len];
		System.arraycopy(s, 10, bs_status, 0, len);
		String status = EmvTrader.bytesToHex(bs_status);
		int i = 10 + len;
		if (Integer.valueOf(status, 16).intValue() != 0) {
			service.onDoEnableSecureCommResult(false);
			return;
		}
		MposLog.debug("len" + len);

		// i points at the next length field, and s[len + 11] is its high byte, s[i + 1]. With a
		// one-byte status, the status sits at 10, the keyB length at 11 to 12, and the keyB data
		// begins at 13.
		int len2 = EmvTrader.bytesToInt(new byte[]{s[len + 11], s[i]});
		int position = len + 12;
		byte[] bs_keyB = new byte[len2];
		System.arraycopy(s, position, bs_keyB, 0, len2);
		position += len2;
		MposLog.debug("len" + len2 + "\npMod_secretKeyB_arr" + EmvTrader.bytesToHex(bs_keyB));

		// After keyB come its SHA-256 digest and then the encrypted session key, each with the
		// same two-byte length prefix.
		int len3 = EmvTrader.bytesToInt(new byte[]{s[position + 1], s[position]});
		position += 2;
		byte[] bs_keyBSha = new byte[len3];
		System.arraycopy(s, position, bs_keyBSha, 0, len3);
		position += len3;
		MposLog.debug("len" + len3 + "\npMod_secretKeyB_SHA_arr" + EmvTrader.bytesToHex(bs_keyBSha));

		int len4 = EmvTrader.bytesToInt(new byte[]{s[position + 1], s[position]});
		byte[] bs_encSessionKey = new byte[len4];
		System.arraycopy(s, position + 2, bs_encSessionKey, 0, len4);
		MposLog.debug("len" + len4 + "\nencSessionKey" + EmvTrader.bytesToHex(bs_encSessionKey));

		EmvTrader.verifySha256(bs_keyB, bs_keyBSha);
		// keyB arrives as ASCII decimal digits. Long.parseLong throws NumberFormatException when
		// the bytes are not plain digits.
		String keyB = new String(bs_keyB);
		long publicKeyB = Long.parseLong(keyB);
		MposLog.debug("pMod_secretKeyB" + publicKeyB);
		MposLog.debug("" + 541L);
		// Both sides reach the same value: with a = 3 and b = 2, keyB = 100 and 100^3 mod 541 =
		// 232, and the reader's 459^2 mod 541 is also 232.
		long diffieHellmanKey = (long) EmvTrader.modPow(publicKeyB, secretKeyAForShared, 541L);
		// The shared digits plus keySuffix are copied into 32 bytes that are pre-filled with ASCII
		// '0' (48). For example, "232AB" is followed by 27 '0' bytes. The copy counts characters
		// as bytes, so keySuffix must be ASCII and the total must not exceed 32.
		String tempKey = diffieHellmanKey + keySuffix;
		byte[] bs_tempKey = new byte[32];
		for (int k = 0; k < 32; k++) {
			bs_tempKey[k] = 48;
		}
		System.arraycopy(tempKey.getBytes(), 0, bs_tempKey, 0, tempKey.length());
		byte[] sessionKey = {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17,
				17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17};
		// Encryption is switched on before the key is set. setKey receives the constant sessionKey
		// array with a length of 32.
		posDriver.setEncrypted(true);
		posDriver.setKey(sessionKey, 32);
		data.put("keyB", keyB);
		data.put("", "541");
		data.put("", "10");
		data.put("", "" + secretKeyA);
		data.put("keyA", "" + keyA);
		data.put("diffieHermanKey", "" + diffieHellmanKey);
		data.put("keyBSha256", EmvTrader.bytesToHex(bs_keyBSha));
		data.put("sessionKey", EmvTrader.bytesToHex(sessionKey));
		service.onDoEnableSecureCommResult(true);
	}

	/**
	 * The reply must be at least seven bytes long. It uses the same raw layout as the secure-comm
	 * reply: the status field at offset 8, then the card-status field. Only card status "00" means
	 * no card, so an empty status field counts as a card present. A null or short frame reports
	 * false.
	 */
	public boolean doIsCardExist(DeviceLink posDriver, int timeout) {
		ResponseFrame responseFrame = requestCardStatus(posDriver, timeout);
		if (responseFrame != null && responseFrame.length() >= 7) {
			byte[] s = responseFrame.getRawBytes();
			int len = EmvTrader.bytesToInt(new byte[]{s[9], s[8]});
			byte[] bs_status = new byte[len];
			System.arraycopy(s, 10, bs_status, 0, len);
			EmvTrader.bytesToHex(bs_status);
			MposLog.debug("len" + len);
			int len2 = EmvTrader.bytesToInt(new byte[]{s[len + 11], s[10 + len]});
			byte[] bs_cardStatus = new byte[len2];
			System.arraycopy(s, len + 12, bs_cardStatus, 0, len2);
			if (EmvTrader.bytesToHex(bs_cardStatus).equals("00")) {
				service.onMposIsCardExist(false);
				return false;
			}
			service.onMposIsCardExist(true);
			return true;
		}
		MposLog.warn("============== doIsCardExist: false");
		service.onMposIsCardExist(false);
		return false;
	}

	public void doGenerateSessionKeys(DeviceLink posDriver , String mode, String pinKeyCheckValue, String pinKeyLength,
									  String scrKey, String desKey) throws Exception {


		// The same command is used by checkRsaResult. This method additionally decodes the key
		// material and may throw the JCA exceptions raised by desDecrypt and rsaEncrypt.
		ResponseFrame responseFrame = buildRsaCommand(posDriver, mode,
				pinKeyCheckValue, pinKeyLength, scrKey, desKey);

		if (!service.checkResponse(responseFrame)) {
			return;
		}

		MposLog.info("rsa:"
				+ EmvTrader
				.bytesToHex(responseFrame.copyBytes(0, responseFrame.length())));

		EmvTrader.bytesToHex(responseFrame.copyBytes(0,
				responseFrame.length()));
		// Despite its name, len holds the reply's result code, and only zero leads to decoding.
		// Any other code reports null.
		int len = responseFrame.getResult();
		if (len == 0x00) {


			int index = 0;

			// Payload fields, in order: a one-byte-length register text, an RSA modulus and
			// exponent each with a two-byte big-endian length, a one-byte-length encrypted key and
			// a one-byte-length check value.
			int rsaIndexLen = responseFrame.getByte(index);

			String rsaString = EmvTrader.bytesToHex(responseFrame.copyBytes(
					index + 1, rsaIndexLen));

			rsaRegisterString = EmvTrader.hexToString(rsaString);


			MposLog.info("rsaReginString:" + rsaRegisterString);
			index += 1 + rsaIndexLen;
			// This length is read as big-endian through its hex text, unlike the raw-offset
			// fields. For example, bytes 01 00 give "0100", which is 256.
			int rsaModLen = Integer.parseInt(EmvTrader.bytesToHex(responseFrame
					.copyBytes(index, 2)), 16);
			index += 2;
			String rsaMod = EmvTrader.bytesToHex(responseFrame.copyBytes(index,
					rsaModLen));
			index += rsaModLen;

			int rsaExponentLen = Integer.parseInt(EmvTrader.bytesToHex(responseFrame
					.copyBytes(index, 2)), 16);
			index += 2;
			String rsaExponent = EmvTrader.bytesToHex(responseFrame.copyBytes(index,
					rsaExponentLen));
			index += rsaExponentLen;
			// buildRsaPublicKey returns null when key creation fails. rsaEncrypt then fails on
			// that key, and its exception leaves this method.
			RSAPublicKey publicKey = buildRsaPublicKey(rsaMod, rsaExponent);

			String pinKeyString = EmvTrader.bytesToHex(responseFrame.copyBytes(
					index + 1, responseFrame.getByte(index)));
			// DES/ECB/NoPadding needs the key block to be a multiple of eight bytes, otherwise
			// desDecrypt throws IllegalBlockSizeException. The clear key is then re-encrypted
			// under the device's RSA key.
			String pdata = EmvTrader.bytesToHex(desDecrypt(this.desKey,
					EmvTrader.hexToBytes(pinKeyString)));
			// pin key 用RSA公钥加密
			String pinKey = rsaEncrypt(publicKey, pdata);
			MposLog.debug("" + pinKey);
			// Skips the length byte and the key block so that index lands on the check-value
			// length.
			index += +1 + responseFrame.getByte(index);

			String pinKeycheckString = EmvTrader.bytesToHex(responseFrame.copyBytes(
					index + 1, responseFrame.getByte(index)));
			MposLog.info(""+pinKeycheckString);


			// A pin-key session only stores its pair and fires a named callback. The following
			// non-pin-key call reports both pairs, so the pin-key call must come first, or
			// enPinKey and pinKeyCheck are reported as they were before.
			if (service.isPinKeySession()) {
				enPinKey = pinKey;
				pinKeyCheck = pinKeycheckString;

				service.invokeCallback("onMposGenerateSessionKeysResult");

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				enDataCardKey =pinKey;
				dataCardKeyCheck = pinKeycheckString;

				Hashtable<String, String> data = new Hashtable<String, String>();
				data.put("rsaReginLen", "" + rsaIndexLen);
				data.put("rsaReginString", rsaRegisterString);
				data.put("enPinKey", enPinKey);
				data.put("", pinKeyCheck);
				data.put("enDataCardKey", enDataCardKey);
				data.put("enKcvDataCardKey", dataCardKeyCheck);

				service.onMposGenerateSessionKeysResult(data);
			}
		} else {

			service.onMposGenerateSessionKeysResult(null);
		}
	}

	/**
	 * 设置自动关机时间
	 */
	public void setShutDownTime(DeviceLink posDriver, int timerCount) {
		// The reported result is whatever checkResponse returns. The reply's result code is not
		// consulted here.
		ResponseFrame responseFrame = sendShutdownValue(posDriver, timerCount);
		boolean result = service.checkResponse(responseFrame);
		service.onReturnSetSleepTimeResult(result);

	}



	/**
	 * Uses the same class and instruction as sendRsaKeyData, with a timeout of 30 instead of 60.
	 */
	private ResponseFrame sendRsaKeyCheck(DeviceLink posDriver, String rsaData) {


		byte[] command = EmvTrader.hexToBytes(rsaData);

		posDriver.sendCommand(new CommandPacket(0x30, 0x60, 30, command));



		return posDriver.receiveCommandResult(30);
	}

	/**
	 * Reports true only for an accepted reply whose result code is zero.
	 */
	public void setManagementKey(DeviceLink posDriver, String rsaKey) {
		ResponseFrame responseFrame = sendRsaKeyCheck(posDriver, rsaKey);
		if (!service.checkResponse(responseFrame)) {
			return;
		}

		boolean result = responseFrame.getResult()==0;
		service.onSetManagementKey(result);
	}

	private ResponseFrame sendTerminalKey(DeviceLink posDriver, String keyData) {
		posDriver.sendCommand(new CommandPacket(0x11, 0x41, 30, EmvTrader.hexToBytes(keyData)));
		return posDriver.receiveCommandResult(30);
	}

	public void setTerminalKey(DeviceLink posDriver, String keyData) {
		ResponseFrame responseFrame = sendTerminalKey(posDriver, keyData);
		if (!service.checkResponse(responseFrame)) {
			return;
		}
		if (responseFrame.getResult() == 0) {
			service.onSetTerminalKeyResult(true);
		} else {
			service.onSetTerminalKeyResult(false);
		}
	}

	/**
	 * The payload is a single zero byte. The reply carries the device information that
	 * doGetDeviceInfo decodes.
	 */
	private ResponseFrame requestDeviceReset(DeviceLink posDriver) {
		posDriver.sendCommand(new CommandPacket(0x34, 0x65, 5, new byte[]{0}));
		return posDriver.receiveCommandResult(5);
	}

	public void doGetDeviceInfo(DeviceLink posDriver) {
		ResponseFrame responseFrame = requestDeviceReset(posDriver);

		if (!service.checkResponse(responseFrame)) {
			return;
		}

		MposLog.debug("device info : "
				+ EmvTrader.bytesToHex(responseFrame.copyBytes(0,
						responseFrame.length())));

		// From raw offset 7, each field's two length bytes sit at i + 1 and i + 2 and its data
		// starts at i + 3, and i then advances by 2 + len. For example, a 3-byte model has its
		// length at s[8..9] and data at s[10..12], and the next length is at s[13..14].
		byte[] s = responseFrame.getRawBytes();


		MposLog.info("len="+s.length+""+EmvTrader.bytesToHex(s));

		Hashtable<String, String> data = new Hashtable<String, String>();

		// 每个字段: 2字节长度(低字节在前) + 数据
		int i = 7;

		byte[] lentmp = {s[i + 2], s[i + 1]};
		int len = EmvTrader.bytesToInt(lentmp);

		byte[] bs_model = new byte[len];
		System.arraycopy(s, i + 3, bs_model, 0, len);
		String model = EmvTrader.bytesToHex(bs_model);
		MposLog.debug("len" + len);

		i = i + 2 + len;
		byte[] lentmp2 = {s[i + 2], s[i + 1]};
		int len2 = EmvTrader.bytesToInt(lentmp2);

		byte[] bs_deviceName = new byte[len2];
		System.arraycopy(s, i + 3, bs_deviceName, 0, len2);
		String deviceName = EmvTrader.bytesToHex(bs_deviceName);

		i = i + 2 + len2;
		byte[] lentmp3 = {s[i + 2], s[i + 1]};
		int len3 = EmvTrader.bytesToInt(lentmp3);

		byte[] bs_deviceID = new byte[len3];
		System.arraycopy(s, i + 3, bs_deviceID, 0, len3);
		String deviceID = EmvTrader.bytesToHex(bs_deviceID);

		i = i + 2 + len3;
		byte[] lentmp4 = {s[i + 2], s[i + 1]};
		int len4 = EmvTrader.bytesToInt(lentmp4);

		byte[] bs_batteryPercentageString = new byte[len4];
		System.arraycopy(s, i + 3, bs_batteryPercentageString, 0, len4);
		String batteryPercentageString = EmvTrader
				.bytesToHex(bs_batteryPercentageString);

		i = i + 2 + len4;
		byte[] lentmp5 = {s[i + 2], s[i + 1]};
		int len5 = EmvTrader.bytesToInt(lentmp5);

		byte[] bs_isChargingString = new byte[len5];
		System.arraycopy(s, i + 3, bs_isChargingString, 0, len5);
		String isChargingString;
		try {
			// Charging is reported as "false" when the UTF-8 text contains NOT, and "true"
			// otherwise.
			isChargingString = new String(bs_isChargingString, "UTF-8");
			if (isChargingString.contains("NOT")) {

				isChargingString = "false";

			} else {

				isChargingString = "true";
			}

		} catch (UnsupportedEncodingException e) {
			isChargingString = null;
			e.printStackTrace();
		}

		i = i + 2 + len5;
		byte[] lentmp6 = {s[i + 2], s[i + 1]};
		int len6 = EmvTrader.bytesToInt(lentmp6);

		byte[] bs_isUsbConnectedString = new byte[len6];
		System.arraycopy(s, i + 3, bs_isUsbConnectedString, 0, len6);
		String isUsbConnectedString = EmvTrader
				.bytesToHex(bs_isUsbConnectedString);
		// A hex rendering that contains the substring 3000 anywhere is reported as "false", and
		// anything else as "true".
		if (isUsbConnectedString.contains("3000")) {

			isUsbConnectedString = "false";
		} else {

			isUsbConnectedString = "true";
		}

		i = i + 2 + len6;
		byte[] lentmp7 = {s[i + 2], s[i + 1]};
		int len7 = EmvTrader.bytesToInt(lentmp7);

		byte[] bs_appVersion = new byte[len7];
		System.arraycopy(s, i + 3, bs_appVersion, 0, len7);

		String appVersion = EmvTrader.bytesToHex(bs_appVersion);

		i = i + 2 + len7;
		byte[] lentmp8 = {s[i + 2], s[i + 1]};
		int len8 = EmvTrader.bytesToInt(lentmp8);

		byte[] bs_hardVersion = new byte[len8];
		System.arraycopy(s, i + 3, bs_hardVersion, 0, len8);

		String hardVersion = EmvTrader.bytesToHex(bs_hardVersion);


		data.put("firmwareVersion", appVersion);
		data.put("isUsbConnected", isUsbConnectedString);
		data.put("isCharging", isChargingString);
		data.put("hardwareVersion", hardVersion);
		data.put("batteryPercentage", batteryPercentageString);
		data.put("deviceID", deviceID);
		data.put("deviceName", deviceName);
		// 接口回调
		service.onMposInfoResult(data);


	}


	/**
	 * 建立session key
	 */
	public ResponseFrame buildRsaCommand(DeviceLink posDriver,
											String mode, String pinKeyCheckValue, String pinKeyLength,
											String scrKey, String desKey) {

		// The key-check length is the byte count (hex characters / 2) written as hex and
		// left-padded to an even number of digits. For example, 16 hex characters give 8, which
		// becomes "08".
		String cmod_len = Integer.toHexString(pinKeyLength.length() / 2);
		if ((cmod_len.length() % 2) != 0) {
			cmod_len = "0" + cmod_len;
		}

		// Both of the following lengths are padded to four hex digits, which is two bytes. For
		// example, 256 hex characters give 128, which becomes "0080". A count of five or more
		// digits is left unpadded.
		String mod_len = Integer
				.toHexString(scrKey.length() / 2);
		if (mod_len.length() == 1) {
			mod_len = "000" + mod_len;
		} else if (mod_len.length() == 2) {
			mod_len = "00" + mod_len;
		} else if (mod_len.length() == 3) {
			mod_len = "0" + mod_len;
		}

		String scr_mode_len = Integer.toHexString(desKey.length() / 2);
		if (scr_mode_len.length() == 1) {
			scr_mode_len = "000" + scr_mode_len;
		} else if (scr_mode_len.length() == 2) {
			scr_mode_len = "00" + scr_mode_len;
		} else if (scr_mode_len.length() == 3) {
			scr_mode_len = "0" + scr_mode_len;
		}

		pinKeyCheckValue.equals("");
		String data = "";
		// With all three key strings empty, only "00" and mode are sent. mode must itself be hex
		// text of whole bytes, since the string is hex-decoded.
		if (pinKeyLength.equals("") && scrKey.equals("")
				&& desKey.equals("")) {
			data = "00" + mode + "";
		} else {
			data = "00" + mode + ""
					+ cmod_len + pinKeyLength + mod_len + scrKey
					+ scr_mode_len + desKey;
		}

		byte[] command = EmvTrader.hexToBytes(data);

		// The send timeout is 0x0a and the receive timeout is 0x05.
		posDriver.sendCommand(new CommandPacket(0x10, 0xf3, 0x0a, command));



		return posDriver.receiveCommandResult(0x05);
	}



	private ResponseFrame buildCardCommand(DeviceLink posDriver, String batchid,
											 int mode, int cardKSynMode, int timerCount) {
		String data = "";

		// The payload is, in order: the padded mode, the padded 3, the fixed 0101, batchid
		// preceded by its hexLength, and a trailing 0000. timerCount serves as both the send and
		// the receive timeout.
		data = "" + EmvTrader.toHexPadded(mode)
				+ EmvTrader.toHexPadded(3);
		data += "0101";
		String tmpA1 = EmvTrader.hexLength(batchid)
				+ batchid;
		MposLog.info("++++++++=data:" + batchid);

		posDriver.sendCommand(new CommandPacket(0x34, 0x11, timerCount, EmvTrader
				.hexToBytes(data + tmpA1 + "0000")));



		return posDriver.receiveCommandResult(timerCount);
	}


	public void encryptData(DeviceLink posDriver, String batchid,
							int mode, int cardKSynMode, int timerCount) {
		ResponseFrame responseFrame = buildCardCommand(posDriver, batchid, mode,
				cardKSynMode, timerCount);
		if (!service.checkResponse(responseFrame)) {

			return;
		}

		// Decoding needs getFieldAt3 to be zero, and anything else reports null. Fields follow the
		// raw-offset layout of doGetDeviceInfo: the first field is only logged, and the second
		// becomes encryptedData.
		if (responseFrame.getFieldAt3() == 0x00) {



			Hashtable<String, String> data = new Hashtable<String, String>();

			byte[] s = responseFrame.getRawBytes();

			MposLog.info("len="+s.length+""+EmvTrader.bytesToHex(s));

			int i = 7;

			byte[] lentmp = {s[i + 2], s[i + 1]};
			int len = EmvTrader.bytesToInt(lentmp);
			byte[] bs_model = new byte[len];
			System.arraycopy(s, i + 3, bs_model, 0, len);
			String model = EmvTrader.bytesToHex(bs_model);
			MposLog.debug("len" + len);

			i = i + 2 + len;
			byte[] lentmp2 = {s[i + 2], s[i + 1]};
			int len2 = EmvTrader.bytesToInt(lentmp2);
			byte[] bs_statusSN = new byte[len2];
			System.arraycopy(s, i + 3, bs_statusSN, 0, len2);
			String cardEncryptedData = EmvTrader.bytesToHex(bs_statusSN);

			MposLog.debug("len" + len2);

			i = i + 2 + len2;
			byte[] lentmp3 = {s[i + 2], s[i + 1]};
			int len3 = EmvTrader.bytesToInt(lentmp3);
			byte[] bs_cardEncryptedlogdata = new byte[len3];
			System.arraycopy(s, i + 3, bs_cardEncryptedlogdata, 0, len3);
			String cardEncryptedlogdata = EmvTrader.bytesToHex(bs_cardEncryptedlogdata);

			data.put("encryptedData", cardEncryptedData);
			data.put("", cardEncryptedlogdata);
			service.onEncryptData(data);

		} else {
			service.onEncryptData(null);
		}

	}



	private ResponseFrame requestTerminalInfo(DeviceLink posDriver) {
		// Sends no payload. The reply is decoded by getKsn.
		posDriver.sendCommand(new CommandPacket(0x11, 0x40, 5));
		return posDriver.receiveCommandResult(5);
	}

	public void getKsn(DeviceLink posDriver) {
		ResponseFrame responseFrame = requestTerminalInfo(posDriver);
		if (!service.checkResponse(responseFrame)) {
			return;
		}
		MposLog.debug(""
				+ EmvTrader
				.bytesToHex(responseFrame.copyBytes(0, responseFrame.length())));

		// Four fields are read in order: uid, track KSN, EMV KSN and PSAM KSN, each with a
		// one-byte length. For example, a uid length of 4 occupies bytes 1 to 4, which puts the
		// track length at index 5.
		int index = 0;
		int uidLength = responseFrame.getByte(index);
		String uid = EmvTrader.bytesToHex(responseFrame.copyBytes(index + 1,
				uidLength));
		index += 1 + uidLength;
		int trackKsnLength = responseFrame.getByte(index);
		String trackKsn = EmvTrader.bytesToHex(responseFrame.copyBytes(index + 1,
				trackKsnLength));
		index += 1 + trackKsnLength;
		int emvKsnLength = responseFrame.getByte(index);
		String emvKsn = EmvTrader.bytesToHex(responseFrame.copyBytes(index + 1,
				emvKsnLength));
		index += 1 + emvKsnLength;
		String PsamKsn = EmvTrader.bytesToHex(responseFrame.copyBytes(index + 1,
				responseFrame.getByte(index)));
		Hashtable<String, String> data = new Hashtable<String, String>();

		data.put("", PsamKsn);
		data.put("trackKsn", trackKsn);
		data.put("", emvKsn);
		data.put("uid", uid);

		// 接口回调
		service.onMposKsnResult(data);
	}


	/**
	 * 检测RSA Key通讯是否有效
	 */
	public void checkRsaResult(DeviceLink posDriver, String mode, String pinKeyCheckValue,
							   String pinKeyLength, String scrKey, String desKey) {

		// Sends the same command as doGenerateSessionKeys but only reports whether the result code
		// is zero. Nothing is decoded or stored.
		ResponseFrame responseFrame = buildRsaCommand(posDriver, mode,
				pinKeyCheckValue, pinKeyLength, scrKey, desKey);

		if (!service.checkResponse(responseFrame)) {
			return;
		}

		MposLog.info("rsa:" + EmvTrader.bytesToHex(responseFrame.getRawBytes()));

		EmvTrader.bytesToHex(responseFrame.getRawBytes());

		if (responseFrame.getResult() == 0x00) {
			service.onCheckRsaResult(true);
		} else {

			service.onCheckRsaResult(false);
		}
	}

	/**
	 * DES 解密
	 */
	public static byte[] desDecrypt(byte[] key, byte[] SRC)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		// A DES key of fewer than eight bytes makes init throw InvalidKeyException. NoPadding
		// gives an output the same size as SRC: for example, 16 bytes in give 16 bytes out. update
		// writes len bytes, and doFinal writes the rest from offset len.
		SecretKeySpec keySpec = new SecretKeySpec(key, "DES");

		Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding");
		desCipher.init(Cipher.DECRYPT_MODE, keySpec);
		byte[] desDecryptBytes = new byte[desCipher
				.getOutputSize(SRC.length)];
		int len = desCipher.update(SRC, 0, SRC.length, desDecryptBytes, 0);
		desCipher.doFinal(desDecryptBytes, len);
		return desDecryptBytes;
	}

	public String rsaEncrypt(RSAPublicKey publicKey, String plainTxt)
			throws Exception {

		// plainTxt is hex. OAEP with SHA-1 allows at most the modulus length minus 42 bytes, for
		// example 214 bytes with a 2048-bit key. The hex output is twice the modulus length.
		byte[] src = EmvTrader.hexToBytes(plainTxt);




		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		src = cipher.doFinal(src);

		return EmvTrader.bytesToHex(src);

	}

	private RSAPublicKey buildRsaPublicKey(String modulus, String exponent) {
		// Both strings are hex and are read as non-negative numbers. Any failure in key creation
		// is printed and returns null.
		BigInteger mod = new BigInteger(modulus, 16);
		BigInteger exp = new BigInteger(exponent, 16);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
		RSAPublicKey publicKey;
		try {
			publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			e.printStackTrace();
			publicKey = null;
		}
		return publicKey;
	}

	public void sendMagicCmd(DeviceLink posDriver, int cla, int ins, String data) {
		// Sends any class and instruction given by the caller. It does not consult checkResponse,
		// and the full raw reply hex is reported whatever the result code.
		posDriver.sendCommand(new CommandPacket(cla, ins, 10, EmvTrader.hexToBytes(data)));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(5);
		MposLog.info("rsa:" + responseFrame.length() + EmvTrader.bytesToHex(responseFrame.getRawBytes()));
		String result = EmvTrader.bytesToHex(responseFrame.getRawBytes());
		if (responseFrame.getResult() == 0) {
			service.onReturnSendMagicCmd(result);
		} else {
			service.onReturnSendMagicCmd(result);
		}
	}

	private ResponseFrame sendSecureCommKey(DeviceLink posDriver, long keyA, int timeout) {
		// The key is the decimal digits of keyA. Since keyA is below 541, that is at most three
		// bytes, so the single length byte cannot overflow. The length is stored low byte first.
		byte[] key = EmvTrader.hexToBytes(EmvTrader.stringToHexCodes("" + keyA));
		byte[] keyLength = {(byte) key.length, 0};
		byte[] header = {};
		// 19 leading bytes precede the length at 19 to 20 and the key from 21. For example, keyA
		// 459 gives a 24-byte command.
		byte[] command = new byte[key.length + 21];
		System.arraycopy(header, 0, command, 0, 19);
		System.arraycopy(keyLength, 0, command, 19, 2);
		System.arraycopy(key, 0, command, 21, key.length);
		posDriver.sendCommand(new CommandPacket(0x34, 0x16, timeout, command));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return posDriver.receiveCommandResult(timeout);
	}

	private ResponseFrame requestTransaction(DeviceLink posDriver, MPOSService.DoTransactionType type, int time) {
		String data;
		// Maps the type to a payload code: Clear "00", GetAll "01", ClearLast "04". GetOne and
		// ClearOne send the index as unpadded hex, so 10 becomes "a". A negative index and any
		// other type send an empty payload.
		switch (type) {
			case Clear:
				type = MPOSService.DoTransactionType.Clear;
				data = "00";
				break;
			case GetAll:
				data = "01";
				break;
			case GetOne:
				data = "";
				if (time >= 0 && time < 16) {
					data = "" + Integer.toHexString(time);
				} else if (time >= 16) {
					data = "" + Integer.toHexString(time);
				}
				this.time = time;
				type = MPOSService.DoTransactionType.GetOne;
				MposLog.debug("" + data);
				break;
			case ClearOne:
				data = "";
				if (time >= 0 && time < 16) {
					data = "" + Integer.toHexString(time);
				} else if (time >= 16) {
					data = "" + Integer.toHexString(time);
				}
				this.time = time;
				type = MPOSService.DoTransactionType.ClearOne;
				break;
			case ClearLast:
				type = MPOSService.DoTransactionType.ClearLast;
				data = "04";
				break;
			default:
				data = "";
				break;
		}
		posDriver.sendCommand(new CommandPacket(0x17, 0xb0, 10, EmvTrader.hexToBytes(data)));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(30);
		// Returns null when checkResponse refuses. Callers receive the frame only for an accepted
		// reply.
		if (!service.checkResponse(responseFrame)) {
			return null;
		}
		MposLog.warn("DoTransactionType end");
		if (type == MPOSService.DoTransactionType.GetAll) {
			allTransactionData = EmvTrader.bytesToHex(responseFrame.getRawBytes());
			int length = allTransactionData.length();
			// Keeps only the second-to-last raw byte. For example, hex ending "0A1F" yields "0A".
			// A raw reply shorter than two bytes would make substring throw.
			allTransactionData = allTransactionData.substring(length - 4, length - 2);
		} else if (type == MPOSService.DoTransactionType.GetOne) {
			oneTransactionData = EmvTrader.bytesToHex(responseFrame.getRawBytes());
			// Requires at least 11 raw bytes. Characters 20 to 21 of the hex are raw byte 10.
			oneTransactionData = oneTransactionData.substring(20, 22);
			MposLog.debug("dataOne: " + oneTransactionData);
		}
		return responseFrame;
	}

	private ResponseFrame requestTransactionByBatchId(DeviceLink posDriver, MPOSService.DoTransactionType type,
													  String batchId) {
		// The length is batchId's byte count in hex, padded to even digits. For example,
		// "12345678" gives "04", so GetOneByBatchID sends "06" "04" "12345678".
		String batchIdLen = Integer.toHexString(batchId.length() / 2);
		if (batchIdLen.length() % 2 == 1) {
			batchIdLen = "0" + batchIdLen;
		}
		String data;
		switch (type) {
			case ClearOneByBatchID:
				data = "05" + batchIdLen + batchId;
				break;
			case GetOneByBatchID:
				data = "06" + batchIdLen + batchId;
				break;
			default:
				data = "";
				break;
		}
		posDriver.sendCommand(new CommandPacket(0x17, 0xb0, 10, EmvTrader.hexToBytes(data)));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(30);
		if (!service.checkResponse(responseFrame)) {
			return null;
		}
		MposLog.warn("DoTransactionType end");
		if (type == MPOSService.DoTransactionType.GetOneByBatchID) {
			oneTransactionData = EmvTrader.bytesToHex(responseFrame.getRawBytes());
			oneTransactionData = oneTransactionData.substring(20, 22);
			MposLog.debug("dataOne: " + oneTransactionData);
		}
		return responseFrame;
	}

	private ResponseFrame requestStatusByIndex(DeviceLink posDriver, int index) {

		String indexText = "";
		// Index 0 sends an empty payload. Any other index is sent as unpadded hex.
		if (index == 0) {
			indexText = "";
		} else {
			indexText = indexText + Integer.toHexString(index);
		}

		posDriver.sendCommand(new CommandPacket(0x34, 0x63, 10, EmvTrader
				.hexToBytes(indexText)));
		return posDriver.receiveCommandResult(10);
	}

	public void readUcData(DeviceLink posDriver, int timeout) {
		// Passes its timeout argument as the index. The reply is only logged, and no callback is
		// made.
		ResponseFrame responseFrame = this.requestStatusByIndex(posDriver, timeout);

		if (!service.checkResponse(responseFrame)) {

			return;
		}
		byte[] bs = responseFrame.getRawBytes();

		MposLog.debug("-->uc.length" + responseFrame.length());

	}

	private ResponseFrame requestDelayedResponse(DeviceLink posDriver, int timeout) {
		// Waits one second between sending and reading. doGetPosId, doGetRandomNumber and
		// parsePosInfo all use this exchange and decode its reply differently. An interrupt clears
		// the thread's interrupt flag and only shortens the wait.
		posDriver.sendCommand(new CommandPacket(0x34, 0x64, timeout, new byte[0]));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return posDriver.receiveCommandResult(timeout);
	}


	public void doGetRandomNumber(DeviceLink posDriver, int timerCount) {

		// Does not consult checkResponse. Payload byte 0 is skipped. Each field then has a
		// two-byte length computed as low + high * 256, so 08 00 gives 8. The pos id comes first
		// and the random bytes second.
		ResponseFrame responseFrame = requestDelayedResponse(posDriver, timerCount);

		MposLog.info("len=" + responseFrame.getRawBytes().length + ""
				+ EmvTrader.bytesToHex(responseFrame.getRawBytes()));
		Hashtable<String, String> data = new Hashtable<String, String>();
		int i = 0;
		responseFrame.getByte(i);
		i = i + 1;
		int lenpodId = EmvTrader.byteToInt(responseFrame.getByte(i))
				+ EmvTrader.byteToInt(responseFrame.getByte(i + 1)) * 256;
		byte[] bs_posId =  responseFrame.copyBytes(i + 2,
				lenpodId);
		String posId = EmvTrader.bytesToHex(bs_posId);

		i = i + 2 + lenpodId;
		int len2 = EmvTrader.byteToInt(responseFrame
				.getByte(i))
				+ EmvTrader.byteToInt(responseFrame
				.getByte(i + 1)) * 256;

		MposLog.info("responseLen=" + len2);

		byte[] bs_randomString =  responseFrame.copyBytes(i + 2,
				len2);

		String randomString = EmvTrader.bytesToHex(bs_randomString);

		service.onDoGetRandomNumberResult(randomString);
	}




	public void setPaddedValue(DeviceLink posDriver, int timerCount) {
		ResponseFrame responseFrame = sendPaddedHexValue(posDriver, timerCount);
		// The outcome of checkResponse is ignored, and no callback follows.
		service.checkResponse(responseFrame);

	}


	private ResponseFrame sendPaddedHexValue(DeviceLink posDriver, int mode) {
		// Left-pads the hex to eight digits, which is four bytes: 300 becomes "0000012c". A
		// negative value already has eight digits. The same value plus 10 is used as the send
		// timeout.
		String sleepTime = Integer.toHexString(mode);
		int orilen = sleepTime.length();
		for (int i = 0; i < 8 - orilen; i++) {
			sleepTime = "0" + sleepTime;
		}


		posDriver.sendCommand(new CommandPacket(0x17, 0xc0, mode + 10, EmvTrader
				.hexToBytes(sleepTime)));

		return posDriver.receiveCommandResult(10);
	}


	public void setShortValue(DeviceLink posDriver, int timerCount) {
		ResponseFrame responseFrame = sendShortHexValue(posDriver, timerCount);
		service.checkResponse(responseFrame);

	}

	private ResponseFrame sendShortHexValue(DeviceLink posDriver, int mode) {
		// Only one-digit values are padded: 5 becomes "05" and 200 becomes "c8". Values of 256 or
		// more give an odd digit count. The send timeout is mode + 10.
		String sleepTime = Integer.toHexString(mode);
		if (sleepTime.length() == 1) {

			sleepTime = "0" + sleepTime;
		}
		byte[] command = EmvTrader.hexToBytes(sleepTime);


		posDriver.sendCommand(new CommandPacket(0x23, 0x10, mode + 10, command));

		return posDriver.receiveCommandResult(10);
	}


	public void sendBuzzer(DeviceLink posDriver) {
		// A reply that passes checkResponse is only logged, and no callback is made.
		posDriver.sendCommand(new CommandPacket(0x23, 0x11, 20));
		ResponseFrame responseFrame = posDriver.receiveCommandResult(10);
		if (!service.checkResponse(responseFrame)) {
			return;
		}
		MposLog.debug("buzzer==="
				+ EmvTrader.bytesToHex(responseFrame.copyBytes(0,
						responseFrame.length())));
	}


	public Hashtable<String, String> parsePosInfo(DeviceLink posDriver, int timerCount) {
		byte[] bs_posId;
		byte[] bs_psamId;
		byte[] bs_merchanid;
		byte[] bs_vendorCode;
		byte[] bs_deviceNum;
		byte[] bs_psamNo;
		byte[] bs_merchanName;
		byte[] bs_tmkStatus0;
		byte[] bs_tmkStatus1;
		byte[] bs_tmkStatus2;
		byte[] bs_tmkStatus3;
		byte[] bs_tmkStatus4;
		byte[] bs_isKeyboard;
		String posId;
		String PsamId;
		String merchanid;
		String vendorCode;
		String psamNo;
		String deviceNum;
		String merchanName;
		String tmkStatus0;
		String tmkStatus1;
		String tmkStatus2;
		String tmkStatus3;
		String tmkStatus4;
		String isKeyboard;

		Hashtable<String, String> posInfo = new Hashtable<String, String>();
		// Returns an empty table when checkResponse refuses, so callers must tolerate missing
		// keys.
		ResponseFrame responseFrame = requestDelayedResponse(posDriver, timerCount);
		if (!service.checkResponse(responseFrame)) {

			return posInfo;
		}
		MposLog.debug("pos id : "
				+ EmvTrader.bytesToHex(responseFrame.copyBytes(0,
						responseFrame.length())));
		int len = responseFrame.length();

		// 每个字段: 1字节长度 + 数据
		int position = 0;
		// Each payload field is a one-byte length plus its data. For example, payload 02 AA BB 04
		// gives psamId "AABB" and puts the posId length at index 3. The first four fields are
		// always read.
		int lenpdata = responseFrame.getByte(position);
		bs_psamId = responseFrame.copyBytes(position + 1, lenpdata);
		PsamId = EmvTrader.bytesToHex(bs_psamId);
		position += lenpdata + 1;

		lenpdata = responseFrame.getByte(position);
		bs_posId = responseFrame.copyBytes(position+1, lenpdata);
		posId = EmvTrader.bytesToHex(bs_posId);
		position += lenpdata + 1;

		lenpdata = responseFrame.getByte(position);
		bs_merchanid = responseFrame.copyBytes(position+1,lenpdata);
		// The merchant id, the vendor code, the device number and the PSAM number are decoded with
		// the platform default charset. The other fields stay as hex.
		merchanid = new String(bs_merchanid);
		position += lenpdata + 1;

		lenpdata = responseFrame.getByte(position);
		bs_vendorCode = responseFrame.copyBytes(position+1,lenpdata);
		vendorCode = new String(bs_vendorCode);
		position += lenpdata + 1;

		// Each optional group is checked against the payload length only at its start: the device
		// number with the PSAM number, then the merchant name, then the five TMK statuses, then
		// the keyboard flag. A group that is present must be complete, and an absent group yields
		// empty strings.
		if (position < len) {
			lenpdata = responseFrame.getByte(position);
			bs_deviceNum = responseFrame.copyBytes(position+1,lenpdata);
			deviceNum = new String(bs_deviceNum);
			position += lenpdata + 1;

			lenpdata = responseFrame.getByte(position);
			bs_psamNo = responseFrame.copyBytes(position+1, lenpdata);
			psamNo = new String(bs_psamNo);
			position += lenpdata + 1;
		} else {
			deviceNum = "";
			psamNo = "";
		}

		if (position < len) {
			lenpdata = responseFrame.getByte(position);
			bs_merchanName = responseFrame.copyBytes(position+1, lenpdata);
			merchanName = EmvTrader.bytesToHex(bs_merchanName);
			position += lenpdata + 1;
		} else {
			merchanName = "";
		}

		if (position < len) {
			lenpdata = responseFrame.getByte(position);
			bs_tmkStatus0 = responseFrame.copyBytes(position+1,
					lenpdata);
			tmkStatus0 = EmvTrader.bytesToHex(bs_tmkStatus0);
			position += lenpdata + 1;

			lenpdata = responseFrame.getByte(position);
			bs_tmkStatus1 = responseFrame.copyBytes(position+1,
					lenpdata);
			tmkStatus1 = EmvTrader.bytesToHex(bs_tmkStatus1);
			position += lenpdata + 1;

			lenpdata = responseFrame.getByte(position);
			bs_tmkStatus2 = responseFrame.copyBytes(position+1,
					lenpdata);
			tmkStatus2 = EmvTrader.bytesToHex(bs_tmkStatus2);
			position += lenpdata + 1;

			lenpdata = responseFrame.getByte(position);
			bs_tmkStatus3 = responseFrame.copyBytes(position+1,
					lenpdata);
			tmkStatus3 = EmvTrader.bytesToHex(bs_tmkStatus3);
			position += lenpdata + 1;

			lenpdata = responseFrame.getByte(position);
			bs_tmkStatus4 = responseFrame.copyBytes(position+1,
					lenpdata);
			tmkStatus4 = EmvTrader.bytesToHex(bs_tmkStatus4);
			position += lenpdata + 1;
		} else {
			tmkStatus0 = "";
			tmkStatus1 = "";
			tmkStatus2 = "";
			tmkStatus3 = "";
			tmkStatus4 = "";
		}

		if (position < len) {
			lenpdata = responseFrame.getByte(position);
			bs_isKeyboard = responseFrame.copyBytes(position+1,
					lenpdata);
			// The keyboard flag is "false" only for the single byte 00, and "true" for any other
			// value.
			if ("00".equals(EmvTrader.bytesToHex(bs_isKeyboard))) {

				isKeyboard = "false";
			} else {

				isKeyboard = "true";
			}
		} else {
			isKeyboard = "";
		}

		posInfo.put("posId", posId);
		posInfo.put("psamId", PsamId);
		posInfo.put("merchantId", merchanid);
		posInfo.put("vendorCode", vendorCode);
		posInfo.put("deviceNumber", deviceNum);
		posInfo.put("psamNo", psamNo);
		posInfo.put("", merchanName);
		posInfo.put("tmk0Status", tmkStatus0);
		posInfo.put("tmk1Status", tmkStatus1);
		posInfo.put("tmk2Status", tmkStatus2);
		posInfo.put("tmk3Status", tmkStatus3);
		posInfo.put("tmk4Status", tmkStatus4);
		posInfo.put("isKeyboard", isKeyboard);
		return posInfo;

	}
}
