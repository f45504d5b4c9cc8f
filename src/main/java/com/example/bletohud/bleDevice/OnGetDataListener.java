/*
 * Callbacks for replies from the HUD. Firmware, OTA, TPMS, HUD light, speed rate, DIY data and OBD
 * each have a success method carrying the parsed value and a matching failure method. dataError
 * and unKnowData are two further callbacks that take a string.
 */
package com.example.bletohud.bleDevice;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

public interface OnGetDataListener {
    // 读取硬件信息
    void onGetFirmwareInfo(FirmwareInfo firmwareInfo);
    void onGetFirmwareInfoFailed();

    // 返回OTA信息
    void onGetOTAInfo(OTAInfo otaInfo);
    void onGetOTAInfoFailed();

    // 返回胎压数采信息
    void onGetTPMS(TPMS tpms);
    void onGetTPMSFailed();

    ///   读取HUD亮度
    void onGetHudLight(int light);
    void onGetHudLightFailed();

    /// 读取车速比率
    void onGetSpeedRate(int rate);
    void onGetSpeedRateFailed();

    /**
     * Unlike the paired callbacks above, these two are not tied to one query kind.
     */
    void dataError(String str);

    void unKnowData(String str);

    void onGetDiyData(String text);
    void onGetDiyDataFailed();

    void onGetOBD(String text);
    void onGetOBDFailed();


}
