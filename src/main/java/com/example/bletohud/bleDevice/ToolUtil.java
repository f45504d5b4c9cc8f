package com.example.bletohud.bleDevice;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Byte and bitmap helpers for the HUD frames. All integers are big-endian.
 */
public class ToolUtil {

    /**
     * Keeps only the low 16 bits, so 70000 (0x11170) gives 11 70.
     */
    public static byte[] intToByteArray16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteArray32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Inverse of intToByteArray32. It reads b[0..3], so b needs at least four bytes.
     */
    public static int byteArrayToInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /**
     * Frames a body for the new firmware: header A5 5A 37 C3, a 4-byte length of everything after
     * it (body + 12), 4 reserved bytes, the body, then 8 reserved bytes. The command byte, the
     * body's first, lands at index 12.
     */
    public static byte[] getWriteData(byte[] body) {
        // A 2-byte body gives a 22-byte frame whose length field reads 14.
        byte[] data = new byte[body.length + 20];
        data[0] = (byte) 0xa5;
        data[1] = 0x5a;
        data[2] = 0x37;
        data[3] = (byte) 0xc3;
        // Bytes 8-11 and the last 8 stay zero, as Java allocates them.
        System.arraycopy(intToByteArray32(body.length + 12), 0, data, 4, 4);
        System.arraycopy(body, 0, data, 12, body.length);
        return data;
    }

    /**
     * Old firmware bodies already start with their own 4-byte total length, so they go out as they
     * are.
     */
    public static byte[] getOldWriteData(byte[] data) {
        return data;
    }

    /**
     * Scales a picture down, aspect kept, to fit the HUD's 320x160 area; one that fits is returned
     * as it is.
     */
    public static Bitmap getNewBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 320 && height <= 160)
            return bitmap;
        // 640x200 gives min(0.5, 0.8) = 0.5, so 320x100. Math.max keeps a very thin side at 1
        // pixel at least.
        float scale = Math.min(320f / width, 160f / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /// 图片转PNG字节
    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
