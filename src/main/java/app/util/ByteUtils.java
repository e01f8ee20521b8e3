/*
 * ByteUtils gathers static byte helpers: URL-safe Base64 without padding or wrapping, big-endian
 * and little-endian number conversion, hex and UTF-8 conversion, and copying and joining arrays.
 * encodeUserId and decodeUserId work as a pair. Encoding strips Base64 layers while each one
 * decodes and re-encodes to identical bytes. It then packs the innermost bytes into a 64-byte
 * block whose tail holds five marker bytes, the layer count and the data length. Decoding either
 * reads input as a single Base64 layer or recognises that block and re-encodes its data count
 * times. Both steps log through FidoLogger.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class ByteUtils {
  // 还原 encodeUserId 生成的用户标识码
  public static byte[] decodeUserId(byte[] encUserId) {
    FidoLogger.info("UtilByte", "encUserId: " + Arrays.toString(encUserId));
    byte[] enc = copyBytes(encUserId);
    // 若能按base-64还原，则返回还原后的byte[]，否则自定义还原
    try {
      // The input counts as Base64 only if decoding and then re-encoding gives back the exact
      // input. Any failure, including the mismatch thrown here, falls through to the packed-block
      // check.
      byte[] rawData = base64DecodeBytes(enc);
      byte[] reEnc = base64EncodeBytes(rawData);
      if (!arraysEqual(encUserId, reEnc)) {
        throw new Exception("enc is bad base-64");
      }
      return rawData;
    } catch (Exception e) {
      FidoLogger.warn("UtilByte", "enc is bad base-64");
    }
    // Input shorter than 64 bytes, or a 64-byte input without the markers at 59 to 63, is returned
    // unchanged. Longer input gives null.
    if (encUserId.length < 64) {
      FidoLogger.info("UtilByte", "enc.length < 64");
      return encUserId;
    } else if (encUserId.length == 64) {
      if (encUserId[63] != 1 || encUserId[62] != 2 || encUserId[61] != 3
          || encUserId[60] != 4 || encUserId[59] != 5) {
        FidoLogger.info("UtilByte", "encUserId.length == 64");
        return encUserId;
      }
    } else {
      FidoLogger.error("UtilByte", "enc.length > 64");
      return null;
    }
    // Both bytes are signed, so stored values above 127 read as negative and fail the checks
    // below. The cap of 48 matches encodeUserId.
    int count = (int) encUserId[58];
    byte length = encUserId[57];
    if (count <= 0) {
      FidoLogger.error("UtilByte", "count <= 0");
      return encUserId;
    }
    if (length <= 0 || length > 48) {
      FidoLogger.error("UtilByte", "length: " + length);
      return encUserId;
    }
    byte[] rawData = new byte[length];
    System.arraycopy(encUserId, 0, rawData, 0, length);
    FidoLogger.info("UtilByte", "rawData: " + Arrays.toString(rawData));
    // For example, 3 data bytes with a count of 2 become 4 characters and then 6, since there is
    // no padding.
    while (count-- > 0) {
      rawData = base64EncodeBytes(rawData);
      FidoLogger.info("UtilByte", "rawData: " + Arrays.toString(rawData));
    }
    return rawData;
  }

  // 反复按base-64解码用户标识码，并打包为64字节：末尾为标记、解码次数和数据长度
  public static byte[] encodeUserId(byte[] userId) {
    FidoLogger.info("UtilByte", "userId: " + Arrays.toString(userId));
    byte[] data = copyBytes(userId);
    byte[] decData;
    int count = 0;
    // The loop stops at the first layer that fails to decode or to round-trip, or once the data is
    // empty.
    while (!isEmpty(data)) {
      try {
        decData = base64DecodeBytes(data);
        byte[] reEnc = base64EncodeBytes(decData);
        if (!arraysEqual(data, reEnc)) {
          throw new Exception("decData is bad base-64");
        }
        FidoLogger.info("UtilByte", "data: " + Arrays.toString(decData));
        data = decData;
        count++;
      } catch (Exception e) {
        break;
      }
    }
    FidoLogger.info("UtilByte", "count: " + count);
    if (count == 0) {
      // A count of 0 means the input was not Base64 at all, and the caller's own array is
      // returned.
      return userId;
    }
    // Data of at most 48 bytes fills positions 0 to 47. Positions up to 56 stay zero, and 57 to 63
    // hold the length, the count and the markers.
    if (data.length > 48) {
      FidoLogger.error("UtilByte", "userId is too long");
      return null;
    }
    byte[] encUserId = new byte[64];
    System.arraycopy(data, 0, encUserId, 0, data.length);
    encUserId[63] = 1;
    encUserId[62] = 2;
    encUserId[61] = 3;
    encUserId[60] = 4;
    encUserId[59] = 5;
    // A count above 127 is stored as a negative byte, which decodeUserId rejects.
    encUserId[58] = (byte) count;
    encUserId[57] = (byte) data.length;
    FidoLogger.info("UtilByte", "encUserId: " + Arrays.toString(encUserId));
    return encUserId;
  }

  /**
   * 字节转整数
   */
  public static int bytesToInt(byte[] bytes) {
    if (bytes != null && bytes.length == 4) {
      // For example, {0, 0, 1, 2} gives 258. Input that is not exactly 4 bytes gives -1, the same
      // result as bytes FF FF FF FF.
      return (bytes[3] & 0xff) | ((bytes[2] & 0xff) << 8) | ((bytes[1] & 0xff) << 16) | ((bytes[0] & 0xff) << 24);
    }
    return -1;
  }

  /**
   * 字节数组中取int数值，本方法适用于(高位在前，低位在后)的顺序，和intToBytesBigEndian()配套使用
   */
  public static int bytesToIntAt(byte[] src, int offset) {
    // Big-endian at offset; gives -1 if fewer than 4 bytes remain.
    if (src != null && src.length >= offset + 4) {
      return (src[offset + 3] & 0xff) | ((src[offset + 2] & 0xff) << 8) | ((src[offset + 1] & 0xff) << 16) | ((src[offset + 0] & 0xff) << 24);
    }
    return -1;
  }

  /**
   * 字节数组中取int long，低位在前，高位在后
   */
  public static long bytesToLong(byte[] src, int offset) {
    // The wrapped buffer starts at offset and reads eight bytes, least significant first. It
    // throws if fewer than eight bytes remain.
    return ByteBuffer.wrap(src, offset, Long.BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getLong();
  }

  /**
   * 复制字节数组。
   * 如果待复制的目标字节数组为null，则返回null（源字节数组可能不为null）；
   * 如果待复制的目标字节数组长度为0，则仅返回长度为0的字节数组（源字节数组可能不为null）；
   */
  public static byte[] copyBytes(byte[] src) {
    if (src == null) {
      // 若src为null，返回null
      return null;
    }

    if (src.length == 0) {
      // 若src长度为0，返回长度同样为0的byte[]
      return new byte[0];
    }

    // 正常情况下拷贝字节数组
    byte[] dst = new byte[src.length];
    System.arraycopy(src, 0, dst, 0, dst.length);
    return dst;
  }

  /**
   * 指定字节数组中取长度为len的子数组
   *
   * @param src    源字节数组
   * @param srcPos 取子数组的起始位置
   * @param dst    目标字节数组
   * @param dstPos 目标字节数组被插入的起始位置
   * @param len    复制源字节数组的个数
   * @return dstPos+len 目标字节数组被插入的起始位置+len
   */
  public static int copyBytesTo(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
    System.arraycopy(src, srcPos, dst, dstPos, len);
    // Returning the next write position lets calls be chained.
    return dstPos + len;
  }

  public static byte[] base64Decode(String data) {
    if (data == null) {
      return null;
    } else {
      // The four Base64 helpers share the same flags, so their outputs round-trip with each other.
      // Malformed input makes the decoder throw IllegalArgumentException.
      return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
  }

  public static byte[] base64DecodeBytes(byte[] data) {
    if (data == null) {
      return null;
    } else {
      return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
  }

  public static String base64Encode(byte[] src) {
    if (src == null) {
      return null;
    } else {
      return Base64.encodeToString(src, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
  }

  public static byte[] base64EncodeBytes(byte[] src) {
    if (src == null) {
      return null;
    } else {
      return Base64.encode(src, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
  }

  private static final String HEX_CHARS = "0123456789ABCDEF";

  /**
   * bytes转换成字符串
   *
   * @return HEX String
   */
  public static String toHex(byte[] bArray) {
    if (bArray == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(bArray.length * 2);
    for (byte b : bArray) {
      // The high nibble comes first, in uppercase; for example 0x3C gives "3C". A null array gives
      // "".
      sb.append(HEX_CHARS.charAt((b & 0xF0) >> 4));
      sb.append(HEX_CHARS.charAt((b & 0x0F)));
    }
    return sb.toString();
  }

  public static byte[] intToBytesBigEndian(int num) {
    byte[] byteNum = new byte[4];
    for (int i = 0; i < 4; i++) {
      // For example, 258 gives {0, 0, 1, 2}; intToBytesBigEndianAlt yields the same bytes.
      byteNum[i] = (byte) ((num >> (8 * (3 - i))) & 0xff);
    }
    return byteNum;
  }

  /**
   * 整数转换为字节(高位在前,低位在后)
   */
  public static byte[] intToBytesBigEndianAlt(int num) {
    byte[] byteNum = new byte[4];
    int i = 0;
    while (i < 4) {
      byteNum[i] = (byte) ((num >> (8 * (3 - i))) & 0xff);
      i++;
    }
    return byteNum;
  }

  /**
   * 整数转换为字节(低位在前,高位在后)
   */
  public static byte[] intToBytesLittleEndian(int num) {
    byte[] byteNum = new byte[4];
    for (int i = 0; i < 4; i++) {
      // For example, 258 gives {2, 1, 0, 0}.
      byteNum[i] = (byte) ((num >> (8 * i)) & 0xff);
    }
    return byteNum;
  }

  public static byte[] concat(byte[]... arrays) {
    int totalLength = 0;
    for (byte[] array : arrays) {
      // Null arrays add nothing to the length and are skipped when copying, so they act as empty.
      totalLength += array != null ? array.length : 0;
    }
    byte[] result = new byte[totalLength];
    int currentIndex = 0;
    for (byte[] array : arrays) {
      if (array != null) {
        System.arraycopy(array, 0, result, currentIndex, array.length);
        currentIndex += array.length;
      }
    }
    return result;
  }

  public static boolean isEmpty(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return true;
    }

    return false;
  }
  public static boolean arraysEqual(byte[] a, byte[] b) {
    // Both arrays must be non-null.
    if (a.length != b.length) {
      return false;
    }
    int len = a.length;
    for (int i = 0; i < len; i++) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * 反转字节数组
   */
  public static void reverse(byte[] input) {
    short iInputLength = (short) input.length;
    // The loop swaps pairs from both ends in place. For {1, 2, 3} it swaps positions 0 and 2 and
    // stops at the middle.
    for (short i = 0; i < iInputLength - i - 1; i++) {
      byte temp = input[i];
      input[i] = input[(short) (iInputLength - i - 1)];
      input[(short) (iInputLength - i - 1)] = temp;
    }
  }

  /**
   * Short类型的数据写入到到字节数组中
   * @param bArray 字节数组
   * @param offset 写入的地址
   * @param sValue 要写的数据
   * @return offset + 2
   */
  public static short writeShort(byte[] bArray, short offset, short sValue) {
    // The high byte is written first, and the returned offset plus 2 allows chained writes.
    bArray[offset] = (byte) (sValue >> 8);
    bArray[offset + 1] = (byte) sValue;
    return (short) (offset + 2);
  }

  public static byte[] shortToBytes(short num) {
    byte[] byteNum = new byte[2];
    for (int i = 0; i < byteNum.length; i++) {
      // For example, 0x0102 gives {1, 2}.
      byteNum[i] = (byte) ((num >> (8 * (1-i))) & 0xff);
    }
    return byteNum;
  }

  public static short readShort(byte[] bArray, int offset) {
    // The high byte is sign-extended, but the short cast keeps only 16 bits; for example {0xFF,
    // 0xFE} gives -2.
    return (short) (((bArray[offset]) << 8) | (bArray[offset + 1] & 0xFF));
  }

  /**
   * 十六进制字符串转字节数组
   */
  @NonNull
  public static byte[] hexToBytes(String data) {
    if (TextUtils.isEmpty(data)) {
      return new byte[0];
    }
    // The string must have an even length, because an odd length throws when the last pair is
    // read. Characters that are not hex throw NumberFormatException.
    byte[] results = new byte[data.length() / 2];
    char[] hexChars = data.toCharArray();
    for (int i = 0, j = 0; i < hexChars.length; i += 2, j ++) {
      String output = new String(hexChars, i, 2);
      // Values from 0 to 255 wrap when cast to a byte, so "FF" gives -1.
      results[j] = (byte) Integer.parseInt(output, 16);
    }
    return results;
  }

  /**
   * 字符串编码成UTF8格式的byte[]
   */
  public static byte[] toUtf8Bytes(String str) {
    if (str == null) {
      return new byte[0];
    }
    return str.getBytes(StandardCharsets.UTF_8);
  }

  public static String toUtf8String(byte[] bytes) {
    return bytes != null
        ? new String(bytes, StandardCharsets.UTF_8)
        : "";
  }

  /**
   * 取字节的无符号值（高四位*16 + 低四位）
   */
  public static int fromBcd(byte b) {
    // The result always equals b & 0xFF, from 0 to 255; for example 0x25 gives 37, not 25.
    int first = (b >> 4 & 0x0F) * 16;
    int second = b & 0x0F;
    return first + second;
  }
}
