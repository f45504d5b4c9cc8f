/*
 * Hashes a byte array with MD5 and hands the 16-byte digest to AesUtil, giving 32 upper-case hex
 * digits.
 */
package com.example.bletohud.bleDevice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * The 32 hex digits of the MD5 of data.
     */
    public static String getMD5String(byte[] data) {
        try {
            return AesUtil.parseByte2HexStr(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
