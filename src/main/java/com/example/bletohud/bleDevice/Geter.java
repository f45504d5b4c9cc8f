/*
 * Starts read requests to the HUD. Each method returns false unless the service reports
 * STATE_CONNECTED. It then stores the caller's listener in the service's single
 * recevieDataListener field, replacing whatever an earlier request put there, and triggers the
 * request. getHUDInfo builds its own two-byte query and posts it to dataHandler as MSG_REQUEST.
 * The other methods delegate to the dataBuilder given through setDataBuilder and return its
 * boolean.
 */
package com.example.bletohud.bleDevice;

import android.os.Message;

import com.example.bletohud.bleDevice.log.L;

public class Geter {

    BluetoothChatService mChatService;
    BluetoothChatService.DataHandler dataHandler;
    /**
     * Stays null until setDataBuilder is called. While it is null, every method here except
     * getHUDInfo returns false before touching the listener.
     */
    BuildByteMethod dataBuilder;

    public Geter(BluetoothChatService mChatService, BluetoothChatService.DataHandler dataHandler) {
        this.mChatService = mChatService;
        this.dataHandler = dataHandler;
    }

    public void setDataBuilder(BuildByteMethod dataBuilder) {
        this.dataBuilder = dataBuilder;
    }

    public boolean getHUDInfo(OnAbsGetDataListener recevieDataListener){

        // getHUDInfo does not use dataBuilder, so it can run before setDataBuilder has been
        // called.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        // The listener is stored before the frame is queued, so it is already in place when the
        // request goes out.
        mChatService.recevieDataListener = recevieDataListener;

        try {
            byte[] deviceInfo = getDeviceInfoByte();
            if (null == deviceInfo) return false;

            L.e("发送查询HUD机器信息=" + AesUtil.parseByte2HexStr(deviceInfo));
            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = deviceInfo;
            msg.sendToTarget();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /// 读取HUD亮度
    public boolean getLightLevel(OnAbsGetDataListener recevieDataListener){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        mChatService.recevieDataListener = recevieDataListener;

        return dataBuilder.getLightLevel();
    }
    /// 读取车速比率
    public boolean getSpeedRate(OnAbsGetDataListener recevieDataListener){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        mChatService.recevieDataListener = recevieDataListener;

        return dataBuilder.getSpeedRate();
    }

    //  读取胎压值
    public boolean getTPMSInfo(int index, OnAbsGetDataListener recevieDataListener){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        mChatService.recevieDataListener = recevieDataListener;
        return dataBuilder.getTPMSInfo(index);
    }
    ///OBD 指令
    public boolean getOBDInfo(int runSource, String cmd, OnAbsGetDataListener recevieDataListener){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        mChatService.recevieDataListener = recevieDataListener;

        // The caller passes (runSource, cmd), but the builder takes (cmd, runSource), so the order
        // is swapped here on purpose.
        return dataBuilder.getOBDInfo(cmd, runSource);
    }

    /**
     * 查询HUD机器信息的数据
     */
    public byte[] getDeviceInfoByte() {
        // The loop fills buf as {0x0e, 0x00}. That payload is then wrapped by
        // ToolUtil.getWriteData, and its output is what getHUDInfo sends.
        byte[] buf = new byte[2];
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                buf[i] = 0x0e;
            } else {
                buf[i] = 0x00;
            }
        }
        return ToolUtil.getWriteData(buf);
    }



}
