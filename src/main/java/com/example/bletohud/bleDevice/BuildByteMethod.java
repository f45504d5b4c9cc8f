/*
 * Defines the encoder contract that Sender and Geter delegate to. Methods that return byte[] only
 * build a frame, and Sender then queues that frame itself. Methods that return boolean hand back
 * their result as is, and Sender and Geter return it unchanged without queuing anything. Declared
 * UnsupportedEncodingException comes from the byte[] builders. Sender catches it and returns
 * false.
 */
package com.example.bletohud.bleDevice;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

/**
 * An implementation is installed through setDataBuilder on Sender and Geter. Until one is set,
 * every Sender method and every Geter method except getHUDInfo returns false.
 */
public interface BuildByteMethod {

	// 自定义的导航信息
	byte[] sendCustomNavigationInformationWithDirection(int direction, Bitmap bit, int distance, String CurRoadName, String NextRoadName, int remainTime, int remainDistance, int limitSpeed) throws UnsupportedEncodingException;
	// 自定义电子眼信息
	byte[] sendCustomeCameraInformationWithType(int dis, int cameraType, int distance, Bitmap bitmap) throws UnsupportedEncodingException;
	// 导航保持
	byte[] sendNavigationHold() throws UnsupportedEncodingException;
	/// 发送路口图
	byte[] sendRoadImageWithPositionX(int positionX, int positionY, Bitmap bitmap) throws UnsupportedEncodingException;
	// 发送取消路口图
	byte[] sendCancleRoadImageWithPositionX(int positionX, int positionY, Bitmap bitmap) throws UnsupportedEncodingException;
	/**
	 * Sender.cancelShowRoadImage queues this frame. The separate sendCancleRoadImageWithPositionX
	 * above is what Sender calls, with 0, 0 and null, for its cancel-road-image command.
	 */
	byte[] cancelShowRoadImage() throws UnsupportedEncodingException;
	byte[] clearText() throws UnsupportedEncodingException;
	/// 读取HUD亮度
	boolean getLightLevel();
	// 调节HUD亮度
	byte[] sendLightAdjust(int lightLevel) throws UnsupportedEncodingException;
	// 蓝牙开机状态设置
	byte[] setBTPowerWithState(int state) throws UnsupportedEncodingException;
	// 发送自定义数据
	byte[] sendCustomData(String dataStr) throws UnsupportedEncodingException;
	/// 发送时钟
	boolean sendTime();
	/// 发送文字
	boolean sendText(String str);
      // 取消显示文字
    boolean cancelShowText();
	/// 发送来电
	boolean sendPhoneWithName(int type, String Name, String phoneNum);
	/// 发送OTA 升级数据包
	boolean upDateOta(byte[] buf);
	// 发送心跳
	boolean sentHeart();
	/// 发送电子眼图标加列表
	boolean sendListCameraInformation(CamerasInfo[] arrayOfCameras);
	/// 发送电子眼数据
	boolean sendOneCameraInformation(int index, int level, int meter);
	/// 发送图标
	boolean sendImg(Bitmap bitmap);
	/// 清除图片
	boolean clearImg();
	/// 发送导航信息
	boolean sendNavigationInformationWithDirection(int direction, int meter, String currentRoadName, String nextRoadName, int remainTime, int remainDistance, int limitSpeed);
	/// 读取车速比率
	boolean getSpeedRate();
	//设置车速校准
	boolean setSpeedAdj(int speedrate);
	//  读取胎压值
	boolean getTPMSInfo(int index);
	///OBD 指令
	boolean getOBDInfo(String cmd, int runSource);
	// 发送 DIY 指令
	boolean sendDiyData(String dataSrr);




}
