/*
 * Sends display commands and settings to the HUD. Nearly every method first requires
 * STATE_CONNECTED on the service and a non-null dataBuilder, then takes one of two paths. For
 * boolean builder methods the builder's result is returned directly. For byte[] builder methods
 * the frame is encoded and posted as MSG_REQUEST through dataHandler, and
 * UnsupportedEncodingException is caught. upDateOta skips the connection check. sendDiyData also
 * stores a reply listener in the service's shared field, the same field Geter uses.
 */
package com.example.bletohud.bleDevice;

import android.graphics.Bitmap;
import android.os.Message;

import com.example.bletohud.bleDevice.log.L;

import java.io.UnsupportedEncodingException;

public class Sender {

    BluetoothChatService mChatService;
    BluetoothChatService.DataHandler dataHandler;
    /**
     * Null until setDataBuilder is called. While it is null, every method in this class returns
     * false without sending.
     */
    BuildByteMethod dataBuilder;

    public Sender(BluetoothChatService mChatService, BluetoothChatService.DataHandler dataHandler) {
        this.mChatService = mChatService;
        this.dataHandler = dataHandler;
    }

    public void setDataBuilder(BuildByteMethod dataBuilder) {
        this.dataBuilder = dataBuilder;
    }

    /// 发送时钟
    public boolean sendTime(){
        // The connection is checked before the builder is called, so nothing is encoded or sent
        // while the link is down.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendTime();
    }

    /// 发送文字
    public boolean sendText(String str){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendText(str);
    }
    /// 取消显示文字
    public boolean cancelShowText(){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.cancelShowText();
    }

    /// 发送来电
    public boolean sendPhoneWithName(int incomingType, String Name, String phoneNum){

        // incomingType is forwarded as the builder's type argument, unchanged.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendPhoneWithName(incomingType, Name, phoneNum);
    }
    /// 发送OTA 升级数据包
    public boolean upDateOta(byte[] buf){
        // This is the only method without the STATE_CONNECTED check, so its result depends only on
        // the builder.
        if (null == dataBuilder) return false;

        return dataBuilder.upDateOta(buf);
    }

    // 发送心跳
    public boolean sentHeart(){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sentHeart();
    }

    /// 发送电子眼图标加列表
    public boolean sendListCameraInformation(CamerasInfo[] arrayOfCameras){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendListCameraInformation(arrayOfCameras);
    }

    /// 发送电子眼数据
    public boolean sendOneCameraInformation(int distance, int cameraType, int speedLimit){

        // Arguments are forwarded by position. distance, cameraType and speedLimit become the
        // builder's index, level and meter, so callers must keep that order.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendOneCameraInformation(distance, cameraType, speedLimit);
    }

    /// 发送图标
    public boolean sendImg(Bitmap bitmap){

        // Unlike the custom camera and custom navigation methods below, no size or null check is
        // made on the bitmap here. It is passed to the builder as is.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendImg(bitmap);
    }
    /// 清除图片
    public boolean clearImg(){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.clearImg();
    }

    /// 调节HUD亮度
    public boolean sendLightAdjust(int light){

        // Same pattern used below: the builder only encodes, and the frame is queued here as
        // MSG_REQUEST. A null frame or an encoding error gives false with nothing sent.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            byte[] bytes = dataBuilder.sendLightAdjust(light);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            // True means the frame was handed to the handler's queue. The write itself happens
            // later on that handler, so a failure there is not reflected in this result.
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /// 蓝牙开机状态设置
    public boolean setBTPowerWithState(int onBt){

        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // onBt is forwarded unchanged as the builder's state argument.
            byte[] bytes = dataBuilder.setBTPowerWithState(onBt);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /// 发送自定义数据
    public boolean sendCustomData(String str){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // An encoding failure while turning str into bytes surfaces as
            // UnsupportedEncodingException and ends in false.
            byte[] bytes = dataBuilder.sendCustomData(str);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    // 导航保持
    public boolean sendNavigationHold(){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // Takes no arguments. The frame comes entirely from the builder.
            byte[] bytes = dataBuilder.sendNavigationHold();
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }
    // 取消显示路口图
    public boolean cancelShowRoadImage(){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            byte[] bytes = dataBuilder.cancelShowRoadImage();
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }
    /// 发送路口图
    public boolean sendRoadImageWithPositionX(int positionX, int positionY, Bitmap bitmap){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // positionX, positionY and the bitmap are forwarded without any range or size check
            // here.
            byte[] bytes = dataBuilder.sendRoadImageWithPositionX(positionX, positionY, bitmap);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }
    // 发送取消路口图
    public boolean sendCancleRoadImageWithPositionX(){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // The public method takes no arguments, so the builder gets fixed values 0, 0 and null
            // for position and bitmap.
            byte[] bytes = dataBuilder.sendCancleRoadImageWithPositionX(0, 0, null);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    // 自定义电子眼信息
    public boolean sendCustomeCameraInformationWithType(int meter, int type, int limitSpeed, Bitmap bitmap){
        // The bitmap check runs before the connection check, so a null or oversized bitmap fails
        // even when connected. The limit is 2401 pixels: 49 x 49 = 2401 passes, while 50 x 49 =
        // 2450 returns false.
        if (null == bitmap || bitmap.getWidth() * bitmap.getHeight() > 2401) return false;
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // meter, type and limitSpeed go by position into the builder's dis, cameraType and
            // distance.
            byte[] bytes = dataBuilder.sendCustomeCameraInformationWithType(meter, type, limitSpeed, bitmap);
            L.e(AesUtil.parseByte2HexStr(bytes));
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }
    // 自定义的导航信息
    public boolean sendCustomNavigationInformationWithDirection(int direction, Bitmap bit, int distance, String CurRoadName, String NextRoadName, int remainTime, int remainDistance, int limitSpeed){
        // Same 2401-pixel limit as the custom camera icon. A 49 x 49 direction image is the
        // largest square that passes.
        if (null == bit || bit.getWidth() * bit.getHeight() > 2401) return false;
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        try {
            // All eight arguments are forwarded in order. Road names are only encoded inside the
            // builder, which is where an encoding failure can arise.
            byte[] bytes = dataBuilder.sendCustomNavigationInformationWithDirection(direction, bit, distance, CurRoadName, NextRoadName, remainTime, remainDistance, limitSpeed);
            if (null == bytes) return false;

            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);// 发送信息
            msg.obj = bytes;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }
    /// 发送导航信息
    public boolean sendNavigationInformationWithDirection(int direction, int meter, String currentRoadName, String nextRoadName, int remainTime, int remainDistance, int limitSpeed){

        // There is no bitmap on this path, so there is no pixel check, only the connection and
        // builder checks.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        return dataBuilder.sendNavigationInformationWithDirection(direction, meter, currentRoadName, nextRoadName, remainTime, remainDistance, limitSpeed);
    }


    /**
     * This is the only Sender method that takes a listener. It overwrites the service's shared
     * recevieDataListener, including one a pending Geter request stored, before the builder sends
     * dataSrr.
     */
    public boolean sendDiyData(String dataSrr, OnAbsGetDataListener recevieDataListener){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;

        mChatService.recevieDataListener = recevieDataListener;

        return dataBuilder.sendDiyData(dataSrr);
    }

    /**
     * speedrate goes to the builder unchanged, and the builder's boolean is the result.
     */
    public boolean setSpeedAdj(int speedrate){
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        if (null == dataBuilder) return false;
        return dataBuilder.setSpeedAdj(speedrate);
    }


}
