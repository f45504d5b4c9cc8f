/*
 * Builds the 0x05 set-clock frame in two wire formats from one seven-byte date. getNewDateByte
 * wraps command and date with ToolUtil.getWriteData; getOldDateByte writes its own length prefix.
 */
package com.example.bletohud.bleDevice;

import java.util.Calendar;

/**
 * Clock frames from the phone's current local time.
 */
public class Utils {

    /**
     * year (2 bytes), month 1-12, day, hour 0-23, minute, second
     */
    private static byte[] getDate() {
        // The clock is read afresh on each call, so two frames built one after another can differ
        // by a second.
        Calendar c = Calendar.getInstance();
        byte[] year = ToolUtil.intToByteArray16(c.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1; each remaining field fits in one byte.
        return new byte[]{year[0], year[1], (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /// 新版时钟：05 + 日期
    public static byte[] getNewDateByte() {
        byte[] date = getDate();
        byte[] data = new byte[1 + date.length];
        data[0] = 0x05;
        System.arraycopy(date, 0, data, 1, date.length);
        return ToolUtil.getWriteData(data);
    }

    /// 旧版时钟：长度12 + 05 + 日期
    public static byte[] getOldDateByte() {
        byte[] date = getDate();
        // 5 + 7 = 12 bytes; the 4-byte length written next counts itself, so its value is 12.
        byte[] data = new byte[5 + date.length];
        System.arraycopy(ToolUtil.intToByteArray32(data.length), 0, data, 0, 4);
        data[4] = 0x05;
        System.arraycopy(date, 0, data, 5, date.length);
        return ToolUtil.getOldWriteData(data);
    }
}
