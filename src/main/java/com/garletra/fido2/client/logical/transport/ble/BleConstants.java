/*
 * Shared constants for the BLE transport: timeouts, GATT service, characteristic and descriptor
 * UUIDs, frame command bytes, error status codes and keepalive reasons.
 */
package com.garletra.fido2.client.logical.transport.ble;

import java.util.UUID;

public class BleConstants {

	public static final int SCAN_TIMEOUT = 20000;
	public static final int CONNECT_TIMEOUT = 20000;
	/**
	 * Both timers are 20000 / 40, which is 500, a fortieth of the scan and connect timeouts.
	 */
	public static final int TIMER_DISCOVER = 20000 / 40;
	public static final int TIMER_READ = 20000 / 40;

	public static UUID FIDO2_SERVICE = UUID.fromString("0000fffd-0000-1000-8000-00805f9b34fb");
	public static UUID FIDO2_SERVICE2 = UUID.fromString("0000fffc-0000-1000-8000-00805f9b34fb");
	public static UUID FIDO2_CONTROL_POINT = UUID.fromString("f1d0fff1-deaa-ecee-b42f-c9ba7ed623bb");
	public static UUID FIDO2_STATUS = UUID.fromString("f1d0fff2-deaa-ecee-b42f-c9ba7ed623bb");
	public static UUID FIDO2_CONTROL_POINT_LENGTH = UUID.fromString("f1d0fff3-deaa-ecee-b42f-c9ba7ed623bb");
	public static UUID FIDO2_SERVICE_REVISION_BITFIELD = UUID.fromString("f1d0fff4-deaa-ecee-b42f-c9ba7ed623bb");
	public static UUID FIDO2_SERVICE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	public static UUID DESCRIPTOR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Every command byte has its top bit set: 0x81 through 0x83, then 0xBE and 0xBF.
	 */
	public static final byte COMMAND_PING = (byte)0x81;
	public static final byte COMMAND_KEEPLIVE = (byte)0x82;
	public static final byte COMMAND_MSG = (byte)0x83;
	public static final byte COMMAND_CANCEL = (byte)0xBE;
	public static final byte COMMAND_ERROR = (byte)0xBF;

	/**
	 * Error statuses are declared as short though each fits in one byte, ranging from 0x01 to
	 * 0x71.
	 */
	public static final short STATUS_ERR_INVALID_CMD = 0x01;
	public static final short STATUS_ERR_INVALID_PAR = 0x02;
	public static final short STATUS_ERR_INVALID_LEN = 0x03;
	public static final short STATUS_ERR_INVALID_SEQ = 0x04;
	public static final short STATUS_ERR_REQ_TIMEOUT = 0x05;
	public static final short STATUS_ERR_OTHER = 0x71;

	/**
	 * Keepalive reasons, kept apart from the error statuses though both start at 0x01.
	 */
	public static final short KEEPLIVE_PROCESSING = 0x01;
	public static final short KEEPLIVE_UP_NEEDED = 0x02;
}
