package com.example.bletohud.bleDevice;

/**
 * Hex conversion of frames, for logs and for the MD5 digests of OTA packets.
 */
public class AesUtil {

    /**
     * Upper-case hex, two digits a byte, no separators; "" for null.
     */
    public static String parseByte2HexStr(byte[] buf) {
        if (buf == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Inverse of parseByte2HexStr, reading two digits a byte in either case. An odd last digit is
     * dropped, so "A5F" gives the single byte A5.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
