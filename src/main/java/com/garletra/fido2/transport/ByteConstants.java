/*
 * Fixed big-endian length fields: four-byte ints for 2, 4 and 16, and two-byte shorts for 4 and 8.
 * The arrays are shared instances, so callers must only read them.
 */
package com.garletra.fido2.transport;

public abstract class ByteConstants {
  public static final byte[] INT_2_BYTES = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02};
  public static final byte[] INT_4_BYTES = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04};
  public static final byte[] INT_16_BYTES = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10};
  public static final byte[] SHORT_4_BYTES = new byte[]{(byte) 0x00, (byte) 0x04};
  public static final byte[] SHORT_8_BYTES = new byte[]{(byte) 0x00, (byte) 0x08};
}
