/*
 * Builds the byte packets that are sent to a heads-up display over Bluetooth, and queues them for
 * sending. It uses two ways to build a packet. Most byte[]-returning builders make a list of
 * Entity values, encode each entry with setByteDataToEnity, join them with buildCmdData, and frame
 * the result with ToolUtil.getWriteData; these only return the packet, and the caller must send
 * it. The boolean senders instead pack arrays by hand in the private get* helpers and post each
 * framed packet to dataHandler as a MSG_REQUEST Message, so packets go out in the order they are
 * posted. setByteDataToEnity must run before buildCmdData, because the joining step reads the
 * bytes that encoding stores on each entity.
 */
package com.example.bletohud.bleDevice.byteBuilder;

import android.graphics.Bitmap;
import android.os.Message;

import com.example.bletohud.bleDevice.AesUtil;
import com.example.bletohud.bleDevice.BluetoothChatService;
import com.example.bletohud.bleDevice.BuildByteMethod;
import com.example.bletohud.bleDevice.CamerasInfo;
import com.example.bletohud.bleDevice.Md5Util;
import com.example.bletohud.bleDevice.ToolUtil;
import com.example.bletohud.bleDevice.Utils;
import com.example.bletohud.bleDevice.log.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements BuildByteMethod for V221. Each packet starts with one command byte, followed by
 * arguments in a fixed order that the receiver expects.
 */
public class V221Builder implements BuildByteMethod {

    private final String VERSION = "V221";
    /**
     * Every sending method posts its packet to this handler, as the obj of a Message whose what is
     * BluetoothChatService.MSG_REQUEST.
     */
    BluetoothChatService.DataHandler dataHandler;

    public V221Builder(BluetoothChatService.DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    public byte[] sendCustomNavigationInformationWithDirection(int directionIcon, Bitmap directionImg, int distanceToNextDirection, String currentRoadName, String nextRoadName, int remainTimeInSeconds, int distanceToDestination, int curDirection) throws UnsupportedEncodingException {

        // The list order is the wire order. The type-7 command entity goes first, and buildCmdData
        // writes it without any length prefix.
        Entity command = new Entity(7,1,0x40);
        Entity entityDirectionIcon = new Entity(1,1,directionIcon);
        // The type-8 image is encoded with no resizing. setAttachLent(4) puts a 4-byte byte count
        // in front of its bytes.
        Entity entityDirection = new Entity(8,0,directionImg);
        entityDirection.setAttachLent(4);
        Entity bufferDistanceToNextDirection = new Entity(1,4,distanceToNextDirection);
        // Road names are UTF-8 with a 1-byte length prefix that keeps only the low 8 bits. The
        // next road's name is written before the current road's name.
        Entity bufferNextRoadName = new Entity(2,0,nextRoadName);
        bufferNextRoadName.setAttachLent(1);
        Entity bufferCurrentRoadName = new Entity(2,0,currentRoadName);
        bufferCurrentRoadName.setAttachLent(1);
        // The same remainTimeInSeconds is passed to three entities, and types 3, 4 and 5 split it
        // up during encoding. For example, 3725 s becomes 1 hour (2 bytes), 2 minutes and 5
        // seconds.
        Entity entityRemainTimeHour = new Entity(3,2,remainTimeInSeconds);
        Entity bufferRemainTimeMinute = new Entity(4,1,remainTimeInSeconds);
        Entity bufferRemainTimeSecond = new Entity(5,1,remainTimeInSeconds);
        Entity bufferRemainDistanceToDestination = new Entity(1,4,distanceToDestination);
        Entity entityCurDirection = new Entity(1,2,curDirection);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(entityDirectionIcon);
        list.add(entityDirection);
        list.add(bufferDistanceToNextDirection);
        list.add(bufferNextRoadName);
        list.add(bufferCurrentRoadName);
        list.add(entityRemainTimeHour);
        list.add(bufferRemainTimeMinute);
        list.add(bufferRemainTimeSecond);
        list.add(bufferRemainDistanceToDestination);
        list.add(entityCurDirection);
        setByteDataToEnity(list);

        // The framed packet is returned and not posted. The caller decides when to send it.
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendCustomeCameraInformationWithType(int cameraDistance, int cameraSpeed, int cameraType, Bitmap cameraImg) throws UnsupportedEncodingException {

        // Camera distance and type are one byte each, and the speed is 2 bytes. The image is sent
        // as-is, with a 4-byte length prefix.
        Entity command = new Entity(7,1,0x41);
        Entity entityCameraDistance = new Entity(1,1,cameraDistance);
        Entity entityCameraSpeed = new Entity(1,2,cameraSpeed);
        Entity entityCameraType = new Entity(1,1,cameraType);
        Entity entityCameraImg = new Entity(8,0,cameraImg);
        entityCameraImg.setAttachLent(4);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(entityCameraDistance);
        list.add(entityCameraSpeed);
        list.add(entityCameraType);
        list.add(entityCameraImg);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendNavigationHold() throws UnsupportedEncodingException {

        // Two zero bytes follow the command byte, because a type-1 entity of length 2 is built
        // from the value 0.
        Entity command = new Entity(7,1,0x42);
        Entity bufferCameraType = new Entity(1,2,0);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(bufferCameraType);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendRoadImageWithPositionX(int startx, int starty, Bitmap roadImg) throws UnsupportedEncodingException {

        // Command 0x03 places an image at (startx, starty), each a 2-byte value. The type-6 image
        // is resized by ToolUtil.getNewBitmap before it is converted, and no setAttachLent is
        // called for it here.
        Entity command = new Entity(7,1,0x03);
        Entity entityX = new Entity(1,2,startx);
        Entity entityY = new Entity(1,2,starty);
        Entity entityImg = new Entity(6,0,roadImg);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(entityX);
        list.add(entityY);
        list.add(entityImg);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendCancleRoadImageWithPositionX(int startx, int starty, Bitmap roadImg) throws UnsupportedEncodingException {

        // This uses the same command byte as cancelShowRoadImage. When roadImg is null, the packet
        // holds only the command byte and the two coordinates.
        Entity command = new Entity(7,1,0x04);
        Entity entityX = new Entity(1,2,startx);
        Entity entityY = new Entity(1,2,starty);
        Entity entityImg = null;
        if (roadImg != null)
           entityImg = new Entity(6,0,roadImg);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(entityX);
        list.add(entityY);
        // The null image entity is left out of the list, because setByteDataToEnity would cast and
        // read its args.
        if (roadImg != null)
            list.add(entityImg);

        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] cancelShowRoadImage() throws UnsupportedEncodingException {

        // Sends command 0x04 with a single zero byte, which is a different argument layout from
        // the coordinate form above.
        Entity command = new Entity(7,1,0x04);
        Entity bufferImgId = new Entity(1,1,0);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(bufferImgId);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] clearText() throws UnsupportedEncodingException {

        // Command 0x47 is followed by two zero bytes.
        Entity command = new Entity(7,1,0x47);
        Entity bufferTime = new Entity(1,2,0);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(bufferTime);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getOBDInfoData(String obdCmd,int sendTime) throws UnsupportedEncodingException {

        // sendTime goes out as a single byte, so only its low 8 bits are kept. The OBD command
        // string follows as raw UTF-8 with no length prefix, so it runs to the end of the packet.
        Entity command = new Entity(7,1,0x0b);
        Entity bufferTime = new Entity(1,1,sendTime);
        Entity obdCmdBuffer = new Entity(2,0,obdCmd);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(bufferTime);
        list.add(obdCmdBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getTPMSInfoData(int type) throws UnsupportedEncodingException {

        Entity command = new Entity(7,1,0x0d);
        // Maps type 1..4 to 0x00..0x03; any other value sends 0xff. For example, type 3 becomes
        // 0x02.
        int TPMSType = 0xff;
        if (type == 1)
            TPMSType = 0x00;
        else if (type == 2)
            TPMSType = 0x01;
        else if (type == 3)
            TPMSType = 0x02;
        else if (type == 4)
            TPMSType = 0x03;
        Entity TMPSTypeBuffer = new Entity(1,1,TPMSType);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(TMPSTypeBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getSpeedRateData() throws UnsupportedEncodingException {

        // This is a fixed query, command 0x50 with a single zero argument byte.
        Entity command = new Entity(7,1,0x50);
        Entity argBuffer = new Entity(1,1,0x00);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getSetSpeedADJ(int Num) throws UnsupportedEncodingException {

        Entity command = new Entity(7,1,0x10);
        // Num is cut to one byte by setByteDataToEnity, so 256 would be sent as 0.
        Entity argBuffer = new Entity(1,1,Num);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getLightLevelData() throws UnsupportedEncodingException {

        Entity command = new Entity(7,1,0x51);
        // The argument byte is always 0x05 for this query.
        Entity argBuffer = new Entity(1,1,0x05);
        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendLightAdjust(int adjustNum) throws UnsupportedEncodingException {

        Entity command = new Entity(7,1,0x11);
        Entity argBuffer = new Entity(1,1,adjustNum);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getUSR_DATA(String value) throws UnsupportedEncodingException {

        // This builds the same bytes as sendCustomData: command 0xee followed by the UTF-8 value,
        // with no length prefix.
        Entity command = new Entity(7,1,0xee);
        Entity argBuffer = new Entity(2,0,value);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    /**
     * 拼装数据包
     * @param list
     */
    private byte[] buildCmdData(List<Entity> list)
    {
        // An empty list returns null here.
        byte[] data = null;

        for (int i=0;i<list.size();i++)
        {
            // The first entry is the command byte. Any length prefix set on it is not used.
            if (i == 0)
            {
                data = list.get(i).getArgsBytes();
            }
            else
            {
                // A length prefix, if encoding set one, goes directly before its entity's bytes.
                // For example, a 5-byte road name becomes 0x05 followed by the 5 bytes.
                if (list.get(i).getAttachLentBytes() != null)
                    data = byteMerger(data, list.get(i).getAttachLentBytes());

                data = byteMerger(data, list.get(i).getArgsBytes());
            }
        }

        return data;
    }
    
    /**
     * Turns each entity's args into wire bytes, using argsType, and stores them with setArgsBytes.
     * For strings and bitmaps it also stores a length prefix sized by getAttachLent (1, 2 or 4
     * bytes).
     */
    private void setByteDataToEnity(List<Entity> list) throws UnsupportedEncodingException {

        for (Entity entity:list) {
 
            byte[] buffer = null;

            // For type 1, argsLength chooses a 1-, 2- or 4-byte integer. Any other length leaves
            // buffer null, so no bytes are stored for that entity.
            if (entity.argsType == 1)
            {
                switch (entity.argsLength)
                {
                    case 1:
                        buffer = new byte[]{(byte) (int) entity.args};
                        break;
                    case 2:
                        buffer = ToolUtil.intToByteArray16((int) entity.args);
                        break;
                    case 4:
                        buffer = ToolUtil.intToByteArray32((int) entity.args);
                        break;
                }
            }
            else if(entity.argsType == 7)
               buffer = new byte[]{(byte) (int) entity.args};
            else if(entity.argsType == 3)
               buffer = ToolUtil.intToByteArray16((int) entity.args/3600);
            else if(entity.argsType == 4)
            {
                // Gives the minutes left after whole hours are removed. For 3725 s: hour = 1, then
                // 62 − 60 = 2.
                int hour = (int) entity.args/3600;
                int min = (int) entity.args/60 - (hour*60);
                buffer = new byte[]{(byte) min};
            }
            else if(entity.argsType == 5)
            {
                // Gives the seconds left after whole minutes. For 3725 s, this is 5.
                int seconds = (int) entity.args%60;
                buffer = new byte[]{(byte) seconds};
            }
            else if(entity.argsType == 2)
            {
                // A null String throws a NullPointerException here, and this method does not catch
                // it.
                buffer = ((String)(entity.args)).getBytes("UTF-8");
                // A 1-byte prefix keeps only the low 8 bits of the length, so a 300-byte string
                // would be prefixed with 44.
                if (entity.getAttachLent() == 1)
                  entity.setAttachLentBytes(new byte[]{(byte) (buffer.length & 0xff)});
                else
                if (entity.getAttachLent() == 4)
                  entity.setAttachLentBytes(ToolUtil.intToByteArray32(buffer.length));
            }

            else if(entity.argsType == 6)
            {
                // Type 6 resizes the bitmap with getNewBitmap before it is converted. The prefix
                // counts the bytes after that conversion.
                buffer = ToolUtil.Bitmap2Bytes(ToolUtil.getNewBitmap((Bitmap) (entity.args)));
                if (entity.getAttachLent() == 2)
                    entity.setAttachLentBytes(ToolUtil.intToByteArray16(buffer.length));
                else
                if (entity.getAttachLent() == 4)
                    entity.setAttachLentBytes(ToolUtil.intToByteArray32(buffer.length));
            }
            else if(entity.argsType == 8)
            {
                // Type 8 converts the bitmap as given, with no resizing first.
                buffer = ToolUtil.Bitmap2Bytes((Bitmap) (entity.args));
                if (entity.getAttachLent() == 2)
                    entity.setAttachLentBytes(ToolUtil.intToByteArray16(buffer.length));
                else
                if (entity.getAttachLent() == 4)
                {
                    L.e("位图大小="+buffer.length);
                    entity.setAttachLentBytes(ToolUtil.intToByteArray32(buffer.length));
                }
            }

            // Entities with no matching type or length keep whatever args bytes they already had.
            if (buffer != null)
                entity.setArgsBytes(buffer);
        }
    }

    /**
     * Returns a new array holding bt1 followed by bt2. A null input throws a NullPointerException.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    @Override
    public boolean sendTime() {
        // Only a null buffer skips the send, and returns false.
        Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
        // The date bytes come from Utils.getNewDateByte.
        byte[] writeData = getDateByte();
        if(writeData == null){
            return false;
        }
        L.e("V221发送时间="+AesUtil.parseByte2HexStr(writeData));
        msg1.obj = writeData;
        msg1.sendToTarget();
        return true;
    }

    @Override
    public boolean sendText(String msg) {
        // The plain-text overload always uses type byte 0x06.
        return sendText((byte) 0x06,msg);
    }

    /**
     * Packs the text with getNewTextInfo and posts it. A null msg makes getBytes throw, which is
     * caught here and returns false.
     */
    public boolean sendText(byte type, String msg) {
        try {
            byte[] writeData = getNewTextInfo(type,msg);
            if(writeData != null){
                L.e("V221发送文本指令="+AesUtil.parseByte2HexStr(writeData));
                Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg1.obj = writeData;
                msg1.sendToTarget();
            }
            // This returns true even when no packet was built, so true does not mean anything was
            // sent.
            return true;
        }catch (Exception e){
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean cancelShowText() {
        // Type 0x07 with an empty string gives a packet of only the 10-byte header.
        return sendText((byte) 0x07,"");
    }

    @Override
    public boolean sendPhoneWithName(int callType,String name, String phone) {
        try {
            byte[] buffer = getNewPhoneInfo(callType,name,phone);
            if (buffer != null) {
                L.e("V221发送电话=" + AesUtil.parseByte2HexStr(buffer));
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = buffer;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean upDateOta(byte[] data) {
        // Splits the image into 4096-byte chunks, rounding the count up. For example, 10000 bytes
        // gives 3 chunks: two full ones and a last one of 1808 bytes. Empty data gives 0 chunks,
        // so nothing is sent and the method returns true.
        int total = 0;
        if (data.length%4096 == 0)
            total = data.length/4096;
        else
            total = data.length/4096+1;

        for (int i =0;i<total;i++)
        {
            // Chunks are posted in order, and the loop stops at the first chunk that fails. True
            // only means each chunk was queued; no reply from the device is checked.
            boolean draw = upDateOta(i,total,data);
            if (!draw)
                return false;
        }

        return true;
    }

    @Override
    public boolean sentHeart() {
        try {
            // The heartbeat is a fixed 3-byte body, 0x02 0xff 0xff, before framing.
            byte[] writeData = getNewHeartData();
            if (writeData != null) {
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = writeData;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean sendListCameraInformation(CamerasInfo[] camerasInfos) {
        // Each camera takes 4 bytes, in the order type, 2-byte distance, 1-byte speed. For
        // example, 3 cameras give 12 bytes, and a 0x01 prefix makes 13. An empty array sends only
        // the prefix.
        byte[] data = new byte[camerasInfos.length * 4];
        for (int i = 0; i < camerasInfos.length; i++) {
            int type = camerasInfos[i].getCameraType();
            int speed = camerasInfos[i].getCameraSpeed();
            int distance = camerasInfos[i].getCameraDistance();

            // getCameraData's parameters are (type, distance, speed), matching this call order.
            byte[] value = getCameraData(type, distance, speed);

            for (int j = 0; j < 4; j++) {
                data[j + i * 4] = value[j];
            }
        }
        try {
            byte[] writeData = getNewCameraInfo(data);
            if (writeData != null) {
                L.e("V221发送多摄像头信息=" + AesUtil.parseByte2HexStr(writeData));
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = writeData;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean sendOneCameraInformation(int CameraDistance, int CameraType, int CameraSpeed) {
        try {
            // The arguments are passed as (distance, speed, type) to match getOldCameraInfo's
            // parameter order.
            byte[] writeData = getOldCameraInfo(CameraDistance, CameraSpeed, CameraType);
            if (writeData != null) {
                L.e("V221发送单个摄像头信息=" + AesUtil.parseByte2HexStr(writeData));
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = writeData;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean sendImg(Bitmap bitmap) {
        // Returns false only when no packet was built. Otherwise the centred image packet is
        // queued.
        byte[] writeData = getNewImgByte(bitmap);
        if(writeData != null){
            L.e("V221发送图片="+AesUtil.parseByte2HexStr(writeData));
            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = writeData;
            msg.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public boolean clearImg() {
        // getNewCancelImg sends only the first byte of this array.
        byte[] writeData = getNewCancelImg(new byte[]{0x00});//0x00清除图片
        if(writeData != null){
            L.e("V221发送取消图片="+AesUtil.parseByte2HexStr(writeData));
            Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = writeData;
            msg.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public boolean sendNavigationInformationWithDirection(int directionIcon, int distanceToNextDirection, String currentRoadName, String nextRoadName, int remainTimeInSeconds, int distanceToDestination, int curDirection) {
        try {
            // Only UnsupportedEncodingException is caught, so a null road name throws a
            // NullPointerException to the caller instead of returning false.
            byte[] buffer = getNewValueUTF8(directionIcon,distanceToNextDirection,currentRoadName,nextRoadName,remainTimeInSeconds,distanceToDestination,curDirection);
            if(buffer != null){
                L.e("发送导航信息给HUD="+AesUtil.parseByte2HexStr(buffer));
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = buffer;
                msg.sendToTarget();
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public byte[] setBTPowerWithState(int state) throws UnsupportedEncodingException {

        // The state is cut to a single byte after command 0xe0. The packet is returned for the
        // caller to send.
        Entity command = new Entity(7,1,0xe0);
        Entity cmd = new Entity(1,1, state);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(cmd);

        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] sendCustomData(String buffer) throws UnsupportedEncodingException {

        // The UTF-8 payload has no length prefix, so the receiver must take the rest of the packet
        // as the payload.
        Entity command = new Entity(7,1,0xee);
        Entity cmd = new Entity(2,0, buffer);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(cmd);
        setByteDataToEnity(list);

        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public boolean getLightLevel() {
        try {
            // The packet is built with getLightLevelData, and the null check covers a null result
            // from ToolUtil.getWriteData.
            byte[] buffer = getLightLevelData();
            if(buffer == null){
                return false;
            }
            L.e("V221发送查询HUD亮度等级="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getSpeedRate() {
        try {
            // This follows the same pattern as getLightLevel, using the fixed speed-rate query
            // packet.
            byte[] buffer = getSpeedRateData();
            if(buffer == null){
                return false;
            }
            L.e("V221发送查询速度调整比例="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean setSpeedAdj(int i) {
        try {
            // i goes through getSetSpeedADJ, so only its low 8 bits reach the device.
            byte[] buffer = getSetSpeedADJ(i);
            if(buffer == null){
                return false;
            }
            L.e("V221发送调整速度比例="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getTPMSInfo(int index) {
        try {
            // index uses the 1..4 mapping in getTPMSInfoData; any other value sends 0xff.
            byte[] buffer = getTPMSInfoData(index);
            if(buffer == null){
                return false;
            }
            L.e("V221发送查询胎压信息="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getOBDInfo(String cmd, int seconds) {
        try {
            // sendTime in getOBDInfoData is one byte, so seconds above 255 wrap around.
            byte[] buffer = getOBDInfoData(cmd,seconds);
            if(buffer == null){
                return false;
            }
            L.e("V221发送查询OBD信息="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean sendDiyData(String data) {
        try {
            // A null data string makes getBytes throw inside setByteDataToEnity, and the catch
            // below returns false.
            byte[] buffer = getUSR_DATA(data);
            if(buffer == null){
                return false;
            }
            L.e("V221发送自定义信息="+AesUtil.parseByte2HexStr(buffer));
            Message msg1 = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg1.obj = buffer;
            msg1.sendToTarget();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * This method does not post anything; sendTime uses it and posts the result.
     */
    public byte[] getDateByte(){
        return Utils.getNewDateByte();
    }

    /**
     * The layout is: type byte, x = 60 and y = 20 as 2 bytes each, a fixed 0x03, 4 fixed colour
     * bytes, then the UTF-8 text. For example, "hello" gives a 15-byte body.
     */
    private byte[] getNewTextInfo(byte type,String msg) throws UnsupportedEncodingException {
        byte[] text = msg.getBytes("UTF-8");
        byte[] data = new byte[10 + text.length];
        int startx = 60;
        int starty = 20;
        byte[] xData = ToolUtil.intToByteArray16(startx);
        byte[] yData = ToolUtil.intToByteArray16(starty);

        // The four bytes are 0x00, 0xff, 0xff and 0xff, and they are copied into positions 6–9 of
        // the body in that order.
        byte[] color = new byte[]{0x00, (byte) 255, (byte) 255, (byte) 255};
        for (int i = 0; i < data.length; i++) {
            if (i == 0) {
                data[i] = type;
            } else if (i > 0 && i < 3) {
                data[i] = xData[i - 1];
            } else if (i >= 3 && i < 5) {
                data[i] = yData[i - 3];
            } else if (i == 5) {
                data[i] = 0x03;
            } else if (i >= 6 && i < 10) {
                data[i] = color[i - 6];
            } else {
                data[i] = text[i - 10];
            }
        }
        return ToolUtil.getWriteData(data);
    }
    
    private byte[] getNewPhoneInfo(int callType,String name, String phone) throws UnsupportedEncodingException {
        // With no phone number, the name is shown instead. If both are null, getBytes throws, and
        // sendPhoneWithName catches it and returns false.
        if(phone == null||"".equals(phone)){
            phone = name;
        }
        byte[] message = phone.getBytes("UTF-8");
        // Layout: 0x0c, callType as 4 bytes, the UTF-8 number, then a trailing 0x00.
        byte[] data = new byte[1+1+4+message.length];
        byte[] callTypeData = ToolUtil.intToByteArray32(callType);
        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = 0x0c;
            }else if(i > 0 && i < 5){
                data[i] = callTypeData[i-1];
            }else if(i >= 5 && i < data.length-1){
                data[i] = message[i-5];
            }else if(i == data.length-1){
                data[i] = 0x00;
            }
        }
        byte[] writeData = ToolUtil.getWriteData(data);
        L.e("writeData:"+AesUtil.parseByte2HexStr(writeData));
        return writeData;
    }

    /**
     * num is 0-based. Only the last chunk can be shorter, and that happens only when the length is
     * not a multiple of 4096. For data of exactly 8192 bytes, both chunks are a full 4096 bytes.
     */
    public boolean upDateOta(int num,int total,byte[] data){
        byte[] buffer = null;
        // The last chunk copies only data.length % 4096 bytes, so it never reads past the end of
        // data.
        if ((num == total-1) && (data.length%4096 != 0))
        {
            buffer = new byte[data.length%4096];
            for (int i=0;i<data.length%4096;i++)
                buffer[i] = data[num*4096+i];
        }
        else
        {
            buffer = new byte[4096];
            for (int i=0;i<4096;i++)
                buffer[i] = data[num*4096+i];
        }

        try {
            L.e("total:"+total+",num:"+num);
            // The chunk number sent to the device is 1-based (num + 1), and total is sent
            // alongside it so the receiver can tell when all chunks have arrived.
            byte[] writeData = getOtaInfo(total,num+1,buffer);
            if(writeData != null){
                Message msg = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = writeData;
                msg.sendToTarget();
            }
            return true;
        }catch (Exception e){
            L.e(e);
            return false;
        }
    }

    /**
     * The layout is: 0xf0, 2-byte total, 2-byte chunk number, the chunk, then the 16-byte MD5 of
     * the chunk. A full 4096-byte chunk gives a 4117-byte body.
     */
    private byte[] getOtaInfo(int total,int num,byte[] buffer){
        byte[] data = new byte[1+2+2+buffer.length+16];
        byte[] total_data = ToolUtil.intToByteArray16(total);
        byte[] num_data = ToolUtil.intToByteArray16(num);
        // The MD5 hex string is turned back into its 16 raw bytes, which fill the last 16 slots of
        // data.
        byte[] md5 = AesUtil.parseHexStr2Byte(Md5Util.getMD5String(buffer));
        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = (byte) 0xf0;
            }else if(i > 0 && i < 3){
                data[i] = total_data[i-1];
            }else if(i >= 3 && i < 5){
                data[i] = num_data[i-3];
            }else if(i >= 5 && i < buffer.length+5){
                data[i] = buffer[i-5];
            }else if(i >= buffer.length+5 && i < data.length){
                data[i] = md5[i-(buffer.length+5)];
            }
        }
        return ToolUtil.getWriteData(data);
    }
   
    /**
     * The second and third bytes are both 0xff.
     */
    private byte[] getNewHeartData(){
        byte[] data = new byte[3];
        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] =  0x02;
            }else if(i == 1){
                data[i] =  (byte)0xff;
            }else{
                data[i] =  (byte)0xff;
            }
        }
        return ToolUtil.getWriteData(data);
    }

    /**
     * Packs one camera into 4 bytes: x as 1 byte, y as 2 bytes from intToByteArray16, and value as
     * 1 byte.
     */
    private byte[] getCameraData(int x,int y,int value){
        byte[] data = new byte[4];
        byte typeByte = (byte)x;
        byte[] yData = ToolUtil.intToByteArray16(y);
        byte valueByte = (byte) value;
        for (int i = 0; i < 4; i++) {
            if(i == 0){
                data[0] =  typeByte;
            }else if(i < 3){
                data[i] = yData[i-1];
            }else{
                data[3] = valueByte;
            }
        }
        return data;
    }

    /**
     * Adds 0x01 in front of the packed camera records, then frames the result.
     */
    private byte[] getNewCameraInfo(byte[] buffer){
        byte[] data = new byte[1+buffer.length];
        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = 0x01;
            }else{
                data[i] = buffer[i-1];
            }
        }
        return ToolUtil.getWriteData(data);
    }

    private byte[] getOldCameraInfo(int CameraDistance,int CameraSpeed,int CameraType){
        // This framing is different from the others. It starts with a 4-byte length of 9, then
        // 0x01, distance as one byte, 2-byte speed, and type. It is framed by getOldWriteData
        // rather than getWriteData.
        byte[] data = new byte[9];
        byte[] length = ToolUtil.intToByteArray32(9);
        byte CameraDistanceByte = (byte)CameraDistance;
        byte[] CameraSpeedByte = ToolUtil.intToByteArray16(CameraSpeed);
        byte CameraTypeByte = (byte) CameraType;
        for (int i = 0; i < data.length; i++) {
            if(i < 4){
                data[i] = length[i];
            }else if(i == 4){
                data[i] = 0x01;
            }else if(i == 5){
                data[i] = CameraDistanceByte;
            }else if(i >= 6 && i < 8){
                data[i] = CameraSpeedByte[i-6];
            }else if(i == 8){
                data[i] = CameraTypeByte;
            }
        }
        return ToolUtil.getOldWriteData(data);
    }
   
    /**
     * Centres the resized bitmap in a 320 × 160 area. Any dimension at or above the area's size
     * starts at 0.
     */
    private byte[] getNewImgByte(Bitmap bitmap){
        bitmap = ToolUtil.getNewBitmap(bitmap);

        // For example, a 200-pixel-wide bitmap gives startX = 120, which is halved to 60.
        int startX = 320-bitmap.getWidth();
        int startXF = 0;
        if(startX <=0){
            startXF =0;
        }else{
            startXF = startX/2;
        }

        // The area is 80 × 2 = 160 pixels high. For example, a height of 200 makes startY
        // negative, so startYF is 0.
        int startY = 80*2-bitmap.getHeight();
        int startYF = 0;
        if(startY <=0){
            startYF =0;
        }else{
            startYF = startY/2;
        }

        // The body is 0x08, the 2-byte x, the 2-byte y, then the image bytes.
        byte[] message = ToolUtil.Bitmap2Bytes(bitmap);//图片转byte
        byte[] data = new byte[5 + message.length];
        byte[] xData = ToolUtil.intToByteArray16(startXF);
        byte[] yData = ToolUtil.intToByteArray16(startYF);

        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = 0x08;
            }else if(i > 0 && i < 3){
                data[i] = xData[i-1];
            }else if(i >= 3 && i < 5){
                data[i] = yData[i-3];
            }else{
                data[i] = message[i-5];
            }
        }
        return ToolUtil.getWriteData(data);
    }
  
    /**
     * The body is 6 bytes: 0x09, x = 0, y = 0 (2 bytes each), and b[0]. b must have at least one
     * byte.
     */
    private byte[] getNewCancelImg(byte[] b){
        byte[] data = new byte[6];
        int startX = 0;
        byte[] xData = ToolUtil.intToByteArray16(startX);
        int startY = 0;
        byte[] yData = ToolUtil.intToByteArray16(startY);

        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = 0x09;
            }else if(i > 0 && i < 3){
                data[i] = xData[i-1];
            }else if(i >= 3 && i < 5){
                data[i] = yData[i-3];
            }else{
                data[i] = b[i-5];
            }
        }
        return ToolUtil.getWriteData(data);
    }
    
    /**
     * Lays out navigation data in the same field order as
     * sendCustomNavigationInformationWithDirection, but by hand. The body starts with 0x00, and
     * the direction image is left out.
     */
    private byte[] getNewValueUTF8(int directionIcon,int distanceToNextDirection,String currentRoadName,String nextRoadName,int remainTimeInSeconds,int distanceToDestination,int curDirection)throws UnsupportedEncodingException{
        byte directionCodeByte = (byte) directionIcon;
        byte[] distanceToNextDirectionByte = ToolUtil.intToByteArray32(distanceToNextDirection);
        byte[] nextRoadNameByte = nextRoadName.getBytes("UTF-8");
        byte[] currentRoadNameByte = currentRoadName.getBytes("UTF-8");
        // The size is 18 plus the bytes of both road names. For example, names of 6 and 9 UTF-8
        // bytes give a 33-byte body.
        byte[] data = new byte[1+1+4+1+nextRoadNameByte.length+1+currentRoadNameByte.length+2+1+1+4+2];
        // Remaining time is split as 2-byte hours, 1-byte minutes and 1-byte seconds. For example,
        // 3725 s gives 1, 2 and 5.
        int hour = remainTimeInSeconds/3600;
        int min = (remainTimeInSeconds/60 - (hour*60));
        int seconds = remainTimeInSeconds%60;
        byte[] hourByte = ToolUtil.intToByteArray16(hour);
        byte minByte = (byte) min;
        byte secondsByte = (byte)seconds;
        // The length bytes keep only the low 8 bits, the same as the 1-byte prefixes in
        // setByteDataToEnity.
        byte nextRoadNameByteLength = (byte) (nextRoadNameByte.length & 0xff);
        byte currentRoadNameByteLength = (byte) (currentRoadNameByte.length & 0xff);
        byte[] distanceToDestinationByte = ToolUtil.intToByteArray32(distanceToDestination);
        byte[] values = ToolUtil.intToByteArray16(curDirection);

        // Each branch computes offsets from the next road name's length first, then the current
        // road name's length. The final 2 bytes hold curDirection.
        for (int i = 0; i < data.length; i++) {
            if(i == 0){
                data[i] = 0x00;
            }else if(i == 1){
                data[i] = directionCodeByte;
            }else if(i >= 2 && i <6){
                data[i] = distanceToNextDirectionByte[i-2];
            }else if(i == 6){
                data[i] = nextRoadNameByteLength;
            }else if(i >= 7 && i < nextRoadNameByte.length+7){
                data[i] = nextRoadNameByte[i-7];
            }else if(i == nextRoadNameByte.length+7){
                data[i] = currentRoadNameByteLength;
            }else if(i >= nextRoadNameByte.length+8 && i < nextRoadNameByte.length+8+currentRoadNameByte.length){
                data[i] = currentRoadNameByte[i-(nextRoadNameByte.length+8)];
            }else if(i >= nextRoadNameByte.length + 8 + currentRoadNameByte.length && i < nextRoadNameByte.length+10+currentRoadNameByte.length){
                data[i] = hourByte[i-(nextRoadNameByte.length+8+currentRoadNameByte.length)];
            }else if(i == (nextRoadNameByte.length+10+currentRoadNameByte.length)){
                data[i] = minByte;
            }else if(i == (nextRoadNameByte.length+11+currentRoadNameByte.length)){
                data[i] = secondsByte;
            }else if(i >= (nextRoadNameByte.length+currentRoadNameByte.length+12) && i <(nextRoadNameByte.length+currentRoadNameByte.length+16)){
                data[i] = distanceToDestinationByte[i-(nextRoadNameByte.length+currentRoadNameByte.length+12)];
            }else if(i >= (nextRoadNameByte.length+currentRoadNameByte.length+16) && i <(nextRoadNameByte.length+currentRoadNameByte.length+18)){
                data[i] = values[i-(nextRoadNameByte.length+currentRoadNameByte.length+16)];
            }
        }
        return ToolUtil.getWriteData(data);
    }
}
