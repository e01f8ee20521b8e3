package util.hex;

import java.util.Formatter;

/**
 * 字节数组到十六进制字符串的转换
 */

public abstract class HexUtils {

    /**
     * 将整个字节数组转换为十六进制字符串
     *
     * @param data 数据
     */
    public static String toHexString(byte[] data) {
        // A null array throws NullPointerException here; an empty array gives
        // an empty string.
        return toHexString(data, 0, data.length);
    }

    /**
     * 将字节数组的一段转换为十六进制字符串
     *
     * @param data  数据
     * @param start 开始位置（包含）
     * @param end   结束位置（不包含）
     */
    public static String toHexString(byte[] data, int start, int end) {
        if (start < 0 || end > data.length || start > end) {
            throw new IllegalArgumentException("错误的参数：start = " + start + " end = " + end);
        }

        StringBuilder sb = new StringBuilder((end - start) * 2);
        Formatter f = new Formatter(sb);

        for (int i = start; i < end; i++) {
            // Negative bytes still print as two digits; for example -1 gives "ff".
            f.format("%02x", data[i]);
        }

        return sb.toString();
    }

}
