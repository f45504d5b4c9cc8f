/*
 * Gives an empty body for every OnGetDataListener callback, so a caller of Geter or
 * Sender.sendDiyData can subclass it and override only the replies it needs. Any callback that is
 * not overridden does nothing, failures included.
 */
package com.example.bletohud.bleDevice;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

public class OnAbsGetDataListener implements OnGetDataListener {

    @Override
    public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {

    }

    @Override
    public void onGetFirmwareInfoFailed() {

    }

    @Override
    public void onGetOTAInfo(OTAInfo otaInfo) {

    }

    @Override
    public void onGetOTAInfoFailed() {

    }

    @Override
    public void onGetTPMS(TPMS tpms) {

    }

    @Override
    public void onGetTPMSFailed() {

    }

    @Override
    public void onGetHudLight(int light) {

    }

    @Override
    public void onGetHudLightFailed() {

    }

    @Override
    public void onGetSpeedRate(int rate) {

    }

    @Override
    public void onGetSpeedRateFailed() {

    }

    /**
     * dataError and unKnowData are empty here too, so those string reports are dropped unless a
     * subclass overrides them.
     */
    @Override
    public void dataError(String str) {

    }

    @Override
    public void unKnowData(String str) {

    }

    @Override
    public void onGetDiyData(String text) {

    }
    @Override
    public void onGetDiyDataFailed() {

    }


    @Override
    public void onGetOBD(String text) {

    }

    @Override
    public void onGetOBDFailed() {

    }


}
