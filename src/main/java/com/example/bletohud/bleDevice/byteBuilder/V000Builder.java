/*
 * Turns HUD display requests (text, phone calls, navigation, camera warnings, images, time,
 * heartbeat, firmware chunks and status queries) into byte arrays and posts each finished array to
 * the shared dataHandler as a MSG_REQUEST message. Two frame styles are built. Fixed-offset
 * buffers start with a 4-byte total length and are wrapped by ToolUtil.getOldWriteData. Entity
 * lists, the firmware-chunk buffer and the multi-camera buffer are wrapped by
 * ToolUtil.getWriteData instead. For an entity list, setByteDataToEnity must fill every entity's
 * bytes before buildCmdData joins them. Most public boolean methods follow the same pattern:
 * build, log the hex, attach the array to msg.obj and call sendToTarget.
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
 * Builds the byte frames for the "V221" HUD protocol and hands finished frames to the DataHandler
 * as MSG_REQUEST. Methods that return null or false send nothing.
 */
public class V000Builder implements BuildByteMethod
{
    /**
     * Used only as a prefix in the log lines written before a frame is queued.
     */
    private final String VERSION = "V221";
    /**
     * Set once in the constructor and shared by every send method; each queued frame becomes the
     * obj of a MSG_REQUEST message obtained from it.
     */
    BluetoothChatService.DataHandler dataHandler;
    public V000Builder(BluetoothChatService.DataHandler dataHandler)
    {

        this.dataHandler = dataHandler;
    }

    /**
     * The custom navigation, custom camera, hold, road image and cancel-road-image builders below
     * have no body beyond returning null.
     */
    @Override
    public byte[] sendCustomNavigationInformationWithDirection(int direction, Bitmap bitmap, int distance, String name,
            String message, int remainTime, int remainDistance, int speedLimit) {
        return null;
    }

    @Override
    public byte[] sendCustomeCameraInformationWithType(int cameraType, int speedLimit, int unit, Bitmap bitmap) {
        return null;
    }

    @Override
    public byte[] sendNavigationHold()
    {
        return null;
    }

    @Override
    public byte[] sendRoadImageWithPositionX(int PositionX, int PositionY, Bitmap bitmap) {
        return null;
    }

    @Override
    public byte[] sendCancleRoadImageWithPositionX(int PositionX, int PositionY, Bitmap bitmap) {
        return null;
    }

    /**
     * Frame: the command entity (7,1,4) followed by one byte 0, framed by ToolUtil.getWriteData.
     */
    @Override
    public byte[] cancelShowRoadImage() throws UnsupportedEncodingException
    {
        Entity command = new Entity(7,1,4);
        Entity argBuffer = new Entity(1,1,0);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);

        // Must run before buildCmdData, because buildCmdData reads getArgsBytes and
        // getAttachLentBytes, which are set in setByteDataToEnity.
        setByteDataToEnity(list);

        // buildCmdData emits the command entity's bytes first, then the argument entity's optional
        // length prefix and bytes.
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    @Override
    public byte[] clearText() throws UnsupportedEncodingException
    {
        //清除文字提示
        Entity command = new Entity(7,1,71);
        // Same two-entity pattern as cancelShowRoadImage, with command value 71 and a different
        // argument entity.
        Entity argBuffer = new Entity(1,2,0);
        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));
    }

    public byte[] getOBDInfoData(String OBDINFO) throws UnsupportedEncodingException
    {
        //7,1,11
        Entity command = new Entity(7,1,11);
        // The caller's string goes into the argument entity unchanged. getOBDInfo's runSource
        // parameter never reaches this method.
        Entity argBuffer = new Entity(2,0,OBDINFO);
        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));


    }
    public byte[] getTPMSInfoData(int indexWheel) throws UnsupportedEncodingException
    {
        //7,1,13
        Entity command = new Entity(7,1,13);
        // Wheel indexes 1 to 4 map to 0 to 3. Any other index, such as 0 or 5, keeps the default
        // 255.
        int wheelType = 255;
        if (indexWheel==1){
            wheelType = 0;
        }
        else if (indexWheel==2){
            wheelType = 1;
        }
        else if (indexWheel==3){
            wheelType = 2;
        }
        else if (indexWheel==4){
            wheelType = 3;
        }

        Entity argBuffer = new Entity(1,1,wheelType);

        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));


    }
    public byte[] getSpeedRateData()
    {
        return null;
    }

    @Override
    public byte[] sendLightAdjust(int level)
    {
        return null;
    }

    @Override
    public byte[] setBTPowerWithState(int power)
    {
        return null;
    }

    @Override
    public byte[] sendCustomData(String data)
    {
        return null;
    }

    /**
     * Queues the date frame when there is one, and returns whether it was queued.
     */
    @Override
    public boolean sendTime()
    {
        Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
        // Utils.getOldDateByte supplies the frame. A null result returns false without sending the
        // message obtained above.
        byte[] dateByte = getDateByte();
        if(dateByte == null)
        {
            return false;
        }
        L.e(VERSION+"发送时间="+AesUtil.parseByte2HexStr(dateByte));
        msg.obj = dateByte;
        msg.sendToTarget();
        return true;
    }

    @Override
    public boolean sendText(String text)
    {
        // Plain text uses type byte 6. cancelShowText uses type 7 with an empty string, which
        // gives a frame that is only the 14-byte header.
        return sendText((byte)6,text);
    }

    /**
     *  发送文字到HUD头显
     * @param type byte参数
     * @param text 发送HUD的文字
     * @return 发送成功：true 发送失败：false
     */
    public boolean sendText(byte type,String text)
    {
        try {
            byte[] bytes1 = getOldTextInfo(type, text);
            if(bytes1 != null)
            {
                L.e(VERSION+"发送文本指令="+AesUtil.parseByte2HexStr(bytes1));
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = bytes1;
                msg.sendToTarget();
            }
            // Returns true whenever getOldTextInfo throws nothing, even if it returned null. A
            // null text makes getBytes throw, which is logged and yields false.
            return true;
        } catch (Exception e)
        {
            L.e(e);
        }
        return false;
    }

    //取消显示文字
    @Override
    public boolean cancelShowText()
    {
        return sendText((byte)7,"");
    }

    //发送电话号码
    @Override
    public boolean sendPhoneWithName(int callID, String Name, String Number)
    {
        try {
            // The name is used only when the number is null or empty. If both name and number are
            // null, the resulting exception is caught and false is returned.
            byte[] bytes = getOldPhoneInfo(callID,Name,Number);
            if(bytes != null)
            {
                L.e(VERSION+"发送电话="+AesUtil.parseByte2HexStr(bytes));
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = bytes;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e)
        {
            L.e(e);
        }
        return false;
    }

    @Override
    public boolean upDateOta(byte[] otaData)
    {
        // Firmware is cut into 4096-byte chunks, and the chunk count rounds up. For example, 10000
        // bytes gives 10000/4096 = 2 plus a remainder, so num is 3. An empty array gives num 0 and
        // returns true without sending anything.
        int lenthMax = 4*1024;

        int num = otaData.length/lenthMax;
        if(otaData.length%lenthMax != 0)
        {
            num = num + 1;
        }
        for(int i = 0 ; i < num; i++)
        {
            // Chunks are queued in index order, and the loop stops at the first chunk whose
            // upDateOta call returns false.
            if(!upDateOta(i,num,otaData))return false;
        }
        return true;
    }

    @Override
    public boolean sentHeart()
    {
        try {
            // getOldHeartData never returns null, so a message is queued on each call.
            byte[] data = getOldHeartData();
            if(data != null)
            {
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = data;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception e)
        {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean sendListCameraInformation(CamerasInfo[] ca)
    {
        // Each camera takes exactly 4 bytes, at offset i*4. An empty array yields a frame holding
        // only the leading 0x01. A null array throws here, outside the try block.
        byte[] data = new byte[4*ca.length];
        for(int i = 0; i < ca.length; i++)
        {
            int type = ca[i].getCameraType();
            int speed = ca[i].getCameraSpeed();
            int distance = ca[i].getCameraDistance();

            // Passes distance before speed, matching getCameraData's parameter order rather than
            // the getter order above.
            byte[] value = getCameraData(type, distance, speed);

            for(int j = 0;j < 4;j++)
            {
                data[i*4 + j] = value[j];
            }
        }

        try {
            byte[] writeData = getNewCameraInfo(data);
            if(writeData != null)
            {
                L.e(VERSION+"发送多摄像头信息="+AesUtil.parseByte2HexStr(writeData));
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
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
    public boolean sendOneCameraInformation(int cameraType, int cSpeed, int cameraDistance)
    {
        try {
            // Note the argument order: distance comes before speed, while this method receives
            // them as speed then distance.
            byte[] datas = getOldCameraInfo(cameraType, cameraDistance, cSpeed);

            if(datas != null)
            {
                L.e(VERSION+"发送单个摄像头信息="+AesUtil.parseByte2HexStr(datas));
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = datas;
                msg.sendToTarget();
            }
            return true;

        } catch (Exception e) {
            L.e(e);
        }
        return false;
    }

    //发送图片到HUD头显
    @Override
    public boolean sendImg(Bitmap bitmap)
    {
        // getOldImgByte never returns null as written, so the false branch below is reached only
        // if ToolUtil.getOldWriteData returns null.
        byte[] bs = getOldImgByte(bitmap);
        if(bs != null)
        {
            L.e(VERSION+"发送图片="+AesUtil.parseByte2HexStr(bs));
            Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = bs;
            msg.sendToTarget();
            return true;
        }
        return false;
    }

    //发送取消图片到HUD头显
    @Override
    public boolean clearImg()
    {
        // Clears the image with id byte 0, the only id this class ever sends.
        byte[] bs = getOldCancelImg(new byte[]{0});
        if(bs != null)
        {
            L.e(VERSION+"发送取消图片="+AesUtil.parseByte2HexStr(bs));
            Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = bs;
            msg.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public boolean sendNavigationInformationWithDirection(int direction, int distance, String name, String message,
            int remainTime, int remainDistance, int speedLimit)
    {
        try {
            // Only UnsupportedEncodingException is caught here. A null name or message throws
            // NullPointerException inside getOldValueUTF8 and propagates to the caller.
            byte[] bytes = getOldValueUTF8(direction, distance, name, message, remainTime, remainDistance, speedLimit);
            if(bytes != null)
            {
                L.e("发送导航信息给HUD="+AesUtil.parseByte2HexStr(bytes));
                Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                msg.obj = bytes;
                msg.sendToTarget();
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getLightLevel()
    {
        try {
            byte[] data = getLightLevelData();
            if(data == null)
            {
                return false;
            }
            L.e(VERSION+"发送查询HUD亮度等级="+AesUtil.parseByte2HexStr(data));
            Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = data;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getSpeedRate()
    {
        return false;
    }

    @Override
    public boolean setSpeedAdj(int speed)
    {
        return false;
    }

    @Override
    public boolean getTPMSInfo(int indexWheel)
    {
        try {
            // getTPMSInfoData does not return null on the code paths shown, so the null check
            // guards only against ToolUtil.getWriteData returning null.
            byte[] data = getTPMSInfoData(indexWheel);
            if(data == null)
            {
                return false;
            }
            L.e(VERSION+"发送查询胎压信息="+AesUtil.parseByte2HexStr(data));
            Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = data;
            msg.sendToTarget();
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean getOBDInfo(String OBDINFO, int runSource)
    {
        try {
            byte[] data = getOBDInfoData(OBDINFO);
            if(data == null)
            {
                return false;
            }
            L.e(VERSION+"发送查询OBD信息="+AesUtil.parseByte2HexStr(data));
            Message msg=dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
            msg.obj = data;
            msg.sendToTarget();
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    @Override
    public boolean sendDiyData(String data)
    {
        return false;
    }

    /**
     * Joins entity bytes in list order. The first entity contributes only its args bytes. Each
     * later entity contributes its length prefix, if one was set, followed by its args bytes.
     * Example: a 1-byte command plus a string entity with a 1-byte prefix and 3 bytes gives 1+1+3
     * = 5 bytes. An empty list returns null.
     */
    private byte[] buildCmdData(List<Entity> list)
    {
        byte[] data = null;
        for(int i2 = 0; i2 < list.size();i2++)
        {
            if(i2 == 0)
            {
                data = list.get(i2).getArgsBytes();
            }else
            {
                if(list.get(i2).getAttachLentBytes() != null)
                {
                    data = byteMerger(data, list.get(i2).getAttachLentBytes());
                }
                data = byteMerger(data, list.get(i2).getArgsBytes());
            }
        }
        return data;
    }

    /**
     * Encodes each entity's args according to argsType. An entity whose argsType or length matches
     * no branch gets no new args bytes, because data stays null and setArgsBytes is skipped.
     */
    private void setByteDataToEnity(List<Entity> list) throws UnsupportedEncodingException
    {
        for(Entity entity2 : list)
        {
            byte[] data = null;
            if(entity2.argsType == 1)
            {
                if(entity2.argsLength == 1)
                {
                    // The boxed int is truncated to its low 8 bits, so 300 becomes 44.
                    data = new byte[]{ (byte)(int)entity2.args };
                }else
                {
                    if(entity2.argsLength == 2)
                    {
                        data = ToolUtil.intToByteArray16((int)entity2.args);
                    }
                    // Lengths other than 1, 2 or 4 leave data null for argsType 1.
                    if(entity2.argsLength == 4)
                    {
                        data = ToolUtil.intToByteArray32((int)entity2.args);
                    }
                }
            }else if(entity2.argsType == 7)
            {
                data = new byte[]{ (byte)(int)entity2.args };
            }else if(entity2.argsType == 3)
            {
                //俩字节
                int hours = (int)entity2.args / 3600;
                data = ToolUtil.intToByteArray16(hours);
            }else if(entity2.argsType == 4)
            {
                int minutes = (int)entity2.args / 60;
                int hours = (int)entity2.args / 3600;
                minutes = minutes - (hours*60);
                data = new byte[]{ (byte)minutes };
            }else if(entity2.argsType == 5)
            {
                int seconds = ((int)entity2.args) % 60;
                data = new byte[]{  (byte)seconds  };
            }
            else if(entity2.argsType == 2)
            {
                // Strings are encoded as UTF-8. A 1-byte length prefix is masked to 8 bits, so a
                // 300-byte string records 44. Attach-length values other than 1 or 4 add no
                // prefix.
                data = ((String)entity2.args).getBytes("UTF-8");
                if(entity2.getAttachLent() == 1)
                {
                    entity2.setAttachLentBytes(new byte[]{(byte)(data.length & 0xff)});
                }
                else if(entity2.getAttachLent() == 4)
                {
                    entity2.setAttachLentBytes(ToolUtil.intToByteArray32(data.length));
                }
            }else if(entity2.argsType == 6)
            {
                // Type 6 passes the bitmap through ToolUtil.getNewBitmap before conversion. Type
                // 8, below, converts the bitmap as given. Both can add a 2- or 4-byte length
                // prefix.
                data = ToolUtil.Bitmap2Bytes(ToolUtil.getNewBitmap((Bitmap)entity2.args));
                if(entity2.getAttachLent() == 2)
                {
                    entity2.setAttachLentBytes(ToolUtil.intToByteArray16(data.length));
                }else if(entity2.getAttachLent() == 4)
                {
                    entity2.setAttachLentBytes(ToolUtil.intToByteArray32(data.length));
                }
            }else if(entity2.argsType == 8)
            {
                data = ToolUtil.Bitmap2Bytes((Bitmap)entity2.args);

                if(entity2.getAttachLent() == 2)
                {
                    entity2.setAttachLentBytes(ToolUtil.intToByteArray16(data.length));
                }else if(entity2.getAttachLent() == 4)
                {
                    L.e("位图大小="+data.length);
                    entity2.setAttachLentBytes(ToolUtil.intToByteArray32(data.length));
                }
            }

            // When no branch produced bytes, any args bytes already on the entity are left as they
            // were.
            if(data != null)
                entity2.setArgsBytes(data);
        }

    }

    /**
     * Returns a new array holding bt1 followed by bt2; neither input is modified. A null argument
     * throws NullPointerException.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy( bt1, 0, bt3, 0, bt1.length);
        System.arraycopy( bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }


    public byte[] getDateByte() {
        return Utils.getOldDateByte();
    }

    private byte[] getOldTextInfo(byte type, String text) throws UnsupportedEncodingException
    {
        // Layout: bytes 0-3 hold the total length, byte 4 the type, bytes 5-6 the value 60, bytes
        // 7-8 the value 20, byte 9 the constant 3, bytes 10-13 the four bytesColor bytes, and the
        // UTF-8 text from byte 14 on. Example: "Hi" gives 14 + 2 = 16 bytes.
        byte[] bytesMessage = text.getBytes("UTF-8");
        // The length counts the whole buffer, header included, and is written into its own first
        // four bytes.
        int length = 4+1+2+2+1+4+bytesMessage.length;
        byte[] bs = new byte[length];
        byte[] bytesLength = ToolUtil.intToByteArray32(length);
        byte[] bytesResidenceTime = ToolUtil.intToByteArray16(60);
        byte[] bytesUnixTime = ToolUtil.intToByteArray16(20);
        byte[] bytesColor = new byte[]{0, (byte) 255, (byte) 255, (byte) 255};
        for(int i = 0; i < length; i++)
        {
            if(i < 4)
            {
                bs[i] = bytesLength[i];
                continue;
            }
            if(i == 4)
            {
                bs[i] = type;
                continue;
            }
            if(i >= 5 && i < 7)
            {
                bs[i] = bytesResidenceTime[i - 5];
                continue;
            }
            if(i >= 7 && i < 9)
            {
                bs[i] = bytesUnixTime[i - 7];
                continue;
            }
            if(i == 9)
            {
                bs[i] = 3;
                continue;
            }
            if(i >= 10 && i < 14)
            {
                bs[i] = bytesColor[i - 10];
                continue;
            }
            // Reached only for i >= 14, so the text fills the rest exactly, with no padding and no
            // limit.
            bs[i] = bytesMessage[i - 14];
        }
        return ToolUtil.getOldWriteData(bs);
    }

    private byte[] getOldPhoneInfo(int callID, String Name, String Number) throws UnsupportedEncodingException
    {
        // Fixed 70-byte frame: 4 length bytes, type 12, the call id, then 64 bytes of text.
        int length = 4+1+1+64;
        byte[] data = new byte[length];
        byte[] bytesLength = ToolUtil.intToByteArray32(length);
        // Only the low 8 bits of callID are kept.
        byte byteCallId = (byte) callID;
        byte byteType = 12;
        byte[] bytes;
        if(Number == null || "".equals(Number))
        {
            bytes = Name.getBytes("UTF-8");
        }else
        {
            bytes = Number.getBytes("UTF-8");
        }
        for(int i = 0; i < data.length; i++)
        {
            if(i < 4)
            {
                data[i] = bytesLength[i];
                continue;
            }
            if(i == 4)
            {
                data[i] = byteType;
                continue;
            }
            if(i == 5)
            {
                data[i] = byteCallId;
                continue;
            }
            // Text longer than 64 bytes is cut at 64, which can split a multi-byte UTF-8
            // character. Shorter text is zero-padded.
            if(i >= 6 && i < data.length)
            {
                if((i-6) < bytes.length)
                {
                    data[i] = bytes[i-6];
                    continue;
                }else
                {
                    data[i] = 0;
                }
            }
        }
        return ToolUtil.getOldWriteData(data);
    }

    /**
     * index is 0-based, and the chunk number written into the frame is index + 1. A chunk is a
     * full 4096 bytes unless it is the last one and the length is not an exact multiple. Example:
     * 10000 bytes, index 2 of 3 copies 10000 % 4096 = 1808 bytes starting at offset 8192.
     */
    public boolean upDateOta(int index,int maxSize,byte[] otaData)
    {
        byte[] sendByte;
        //每包4k，最后一包不足4k时按剩余长度截取
        if(!(index == maxSize-1) || (otaData.length%(4*1024)) == 0)
        {
            // The copy runs outside the try block, so an index beyond the data throws
            // ArrayIndexOutOfBoundsException to the caller instead of returning false.
            sendByte = new byte[4*1024];
            for (int i =0;i<4*1024;i++)
            {
                sendByte[i] = otaData[index*(4*1024) + i];
            }
        }else
        {
            sendByte = new byte[otaData.length%(4*1024)];
            for (int i = 0;i<otaData.length%(4*1024);i++)
            {
                sendByte[i] = otaData[index*(4*1024) + i];
            }
        }
        try {
            L.e("total:"+maxSize+",num:"+index);
            byte[] data;

            if((data = getOtaInfo(maxSize,index + 1,sendByte)) != null)
            {
                Message obtain = dataHandler.obtainMessage(BluetoothChatService.MSG_REQUEST);
                obtain.obj = data;
                obtain.sendToTarget();
            }
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }

    /**
     * Layout: byte 0 is 0xF0, bytes 1-2 hold total, bytes 3-4 hold the 1-based chunk number, then
     * the chunk, then 16 trailing bytes taken from the md5 array. The 21 in the size is the 5
     * header bytes plus those 16.
     */
    private byte[] getOtaInfo(int total,int num,byte[] ota)
    {
        byte[] data = new byte[21+ota.length];
        byte[] totalByte = ToolUtil.intToByteArray16(total);
        byte[] numByte = ToolUtil.intToByteArray16(num);
        // Computed over this chunk only, not over the whole firmware image.
        byte[] md5 = AesUtil.parseHexStr2Byte(Md5Util.getMD5String(ota));
        for(int i = 0; i<data.length; i++)
        {
            if(i == 0)
            {
                data[i] = (byte)0xF0;
                continue;
            }
            if(i>0 && i < 3)
            {
                data[i] = totalByte[i-1];
                continue;
            }
            if(i >= 3 && i < 5)
            {
                data[i] = numByte[i-3];
                continue;
            }
            if(i >= 5 && i < 5+ota.length)
            {
                data[i] = ota[i-5];
                continue;
            }
            if((i >= 5+ota.length) && (i < data.length))
            {
                data[i] = md5[i-(5+ota.length)];
            }

        }
        return ToolUtil.getWriteData(data);
    }

    /**
     * Fixed 6-byte frame: length 6, type 0x02, then a zero byte.
     */
    private byte[] getOldHeartData() {
        byte[] data = new byte[6];
        byte[] m = ToolUtil.intToByteArray32(6);
        for(int i = 0;i < 6; i++)
        {
            if(i < 4)
            {
                data[i] = m[i];
                continue;
            }
            if(i == 4)
            {
                data[i] = 0x02;
                continue;
            }
            if(i == 5)
            {
                data[i] = 0x00;
            }
        }
        return ToolUtil.getOldWriteData(data);
    }

    /**
     * One 4-byte camera record: the type's low byte, 2 bytes of distance, then the speed's low
     * byte. sendListCameraInformation concatenates these records.
     */
    private byte[] getCameraData(int cameraType, int cameraTo, int staticSpeedCameraSpeed)
    {
        byte[] data = new byte[4];
        byte byteType = (byte)cameraType;
        byte[] bytesDistance = ToolUtil.intToByteArray16(cameraTo);
        byte byteSpeed = (byte)staticSpeedCameraSpeed;
        for(int i =0;i<4;i++)
        {
            if(i == 0)
            {
                data[0] = byteType;
                continue;
            }
            if(i < 3)
            {
                data[i] = bytesDistance[i-1];
                continue;
            }
            data[3] = byteSpeed;
        }
        return data;
    }



    private byte[] getNewCameraInfo( byte[] camera)
    {
        // One leading 0x01 byte followed by the camera records. Unlike the older frames, this has
        // no length field of its own.
        byte[] data = new byte[1+camera.length];
        for(int i2 = 0; i2 < data.length; i2++)
        {
            if(i2 == 0)
            {
                data[i2] = 0x01;
                continue;
            }
            data[i2] = camera[i2-1];
        }
        return ToolUtil.getWriteData(data);
    }

    /**
     * Fixed 9-byte frame: length 9, type 0x01, camera type, 2-byte distance and a speed byte.
     * Values are truncated to 8 or 16 bits.
     */
    private byte[] getOldCameraInfo(int cameraType, int cameraDistance, int cSpeed)
    {
        byte[] data = new byte[9];
        byte[] bytesLength = ToolUtil.intToByteArray32(9);
        byte byteType = (byte)cameraType;
        byte[] bytesCDistance = ToolUtil.intToByteArray16(cameraDistance);
        byte byteSpeed = (byte)cSpeed;

        for(int i2 = 0; i2 < data.length; i2++)
        {
            if(i2 < 4)
            {
                data[i2] = bytesLength[i2];
                continue;
            }
            if(i2 == 4)
            {
                data[i2] = 0x01;
                continue;
            }
            if(i2 == 5)
            {
                data[i2] = byteType;
                continue;
            }
            if(i2 >= 6 && i2 < 8)
            {
                data[i2] = bytesCDistance[i2 - 6];
                continue;
            }
            if(i2 == 8)
            {
                data[i2] = byteSpeed;
                continue;
            }
        }

        return ToolUtil.getOldWriteData(data);
    }

    private byte[] getOldImgByte(Bitmap bitmap1)
    {
         // The resized bitmap from ToolUtil.getNewBitmap replaces the argument, so both the
         // centring and the pixel bytes use the resized image.
         bitmap1 = ToolUtil.getNewBitmap(bitmap1);
        //在320x160区域内居中
        int mTop_y = 160 - bitmap1.getHeight();
        int mLeft_x = 320 - bitmap1.getWidth();

        // Offsets centre the image in a 320x160 area. Example: a 200x100 image gives left
        // (320-200)/2 = 60 and top (160-100)/2 = 30. Any side at or above the limit gets offset 0,
        // and an odd gap rounds down (119/2 = 59).
        if(mTop_y <= 0)
        {
            mTop_y = 0;
        }else
        {
            mTop_y = mTop_y /2;
        }
        if(mLeft_x <= 0)
        {
            mLeft_x = 0;
        }else
        {
            mLeft_x = mLeft_x /2;
        }

        byte[] byteBitMap = ToolUtil.Bitmap2Bytes(bitmap1);

        // 9 header bytes: length, type 8, 2-byte left and 2-byte top offsets, followed by the
        // converted bitmap bytes.
        int length = 9 + byteBitMap.length;
        byte[] bs = new byte[length];
        byte[] bytesLength = ToolUtil.intToByteArray32(length);
        byte byteType = 8;
        byte[] bytes_left_x = ToolUtil.intToByteArray16(mLeft_x);
        byte[] bytes_top_y = ToolUtil.intToByteArray16(mTop_y);

        for(int i2 = 0; i2 < bs.length; i2++)
        {
            if(i2 < 4)
            {
                bs[i2] = bytesLength[i2];
                continue;
            }
            if(i2 == 4)
            {
                bs[i2] = byteType;
                continue;
            }
            if(i2 >= 5 && i2 < 7)
            {
                bs[i2] = bytes_left_x[i2 - 5];
                continue;
            }
            if(i2 >= 7 && i2 < 9)
            {
                bs[i2] = bytes_top_y[i2 - 7];
                continue;
            }
            bs[i2] = byteBitMap[i2 - 9];
        }
        return ToolUtil.getOldWriteData(bs);
    }
    /**
     * 10 bytes: length, type 9, two 2-byte zero fields, then imgId[0]. The array must hold at
     * least one byte.
     */
    private byte[] getOldCancelImg(byte[] imgId)
    {
        byte[] data = new byte[10];
        byte[] bytesLength = ToolUtil.intToByteArray32(10);
        byte byteType = 9;
        byte[] bytes_left_x = ToolUtil.intToByteArray16(0);
        byte[] bytes_top_y = ToolUtil.intToByteArray16(0);

        for(int i2 = 0; i2 < data.length; i2++)
        {
            if(i2 < 4)
            {
                data[i2] = bytesLength[i2];
                continue;
            }
            if(i2 == 4)
            {
                data[i2] = byteType;
                continue;
            }
            if(i2 >= 5 && i2 < 7)
            {
                data[i2] = bytes_left_x[i2 - 5];
                continue;
            }
            if(i2 >= 7 && i2 < 9)
            {
                data[i2] = bytes_top_y[i2 - 7];
                continue;
            }
            // Only index 9 reaches this line, so just imgId[0] is read.
            data[i2] = imgId[i2 - 9];
        }

        return ToolUtil.getOldWriteData(data);
    }

    public byte[] getLightLevelData() throws UnsupportedEncodingException
    {
        // Same two-entity pattern as the other queries, with command value 81 and a fixed argument
        // value of 5.
        Entity command = new Entity(7,1,81);
        Entity argBuffer = new Entity(1,1,5);
        List<Entity> list = new ArrayList<>();
        list.add(command);
        list.add(argBuffer);
        setByteDataToEnity(list);
        return ToolUtil.getWriteData(buildCmdData(list));


    }

    //固定180字节：长度、类型、方向、距离、内容(80)、名称(80)、时分秒、两个附加数值
    private byte[] getOldValueUTF8(int direction, int distance, String name, String message,
            int remainTime, int remainDistance, int speedLimit) throws UnsupportedEncodingException
    {
        // Offsets: 0-3 length 180, 4 type 0, 5 direction byte, 6-9 distance, 10-89 message, 90-169
        // name, 170-171 hours, 172 minutes, 173 seconds, 174-177 remaining distance, 178-179 speed
        // limit.
        byte[] data = new byte[180];
        byte[] bytesLength = ToolUtil.intToByteArray32(180);
        byte byteDirection = (byte)direction;
        byte[] bytesDistance = ToolUtil.intToByteArray32(distance);
        byte[] bytesMessage = message.getBytes("UTF-8");
        byte[] bytesName = name.getBytes("UTF-8");
        // Example: remainTime 3725 gives hours 1, minutes 62 - 60 = 2, seconds 5.
        int hours = remainTime / 3600;
        int minutes = remainTime / 60 - 60 * hours;
        int seconds = remainTime % 60;
        byte[] bytesHours = ToolUtil.intToByteArray16(hours);
        byte byteMinutes = (byte)minutes;
        byte byteSeconds = (byte)seconds;
        byte[] bytesRemainDistance = ToolUtil.intToByteArray32(remainDistance);
        byte[] bytesSpeedLimit = ToolUtil.intToByteArray16(speedLimit);
        for(int i = 0; i < 180; i++)
        {
            if(i < 4)
            {
                data[i] = bytesLength[i];
                continue;
            }
            if(i == 4)
            {
                data[i] = 0;
                continue;
            }
            if(i == 5)
            {
                data[i] = byteDirection;
                continue;
            }
            if(i >= 6 && i < 10)
            {
                data[i] = bytesDistance[i - 6];
                continue;
            }
            // The message comes before the name, although the parameters list name first. Each is
            // cut at 80 bytes and zero-padded when shorter.
            if(i >= 10 && i < 90)
            {
                if((i-10) < bytesMessage.length)
                {
                    data[i] = bytesMessage[i-10];
                }else
                {
                    data[i] = 0;
                }
                continue;
            }
            if(i >= 90 && i < 170)
            {
                if((i-90) < bytesName.length)
                {
                    data[i] = bytesName[i-90];
                }else
                {
                    data[i] = 0;
                }
                continue;
            }
            if(i >= 170 && i < 172)
            {
                data[i] = bytesHours[i - 170];
                continue;
            }
            if(i == 172)
            {
                data[i] = byteMinutes;
                continue;
            }
            if(i == 173)
            {
                data[i] = byteSeconds;
                continue;
            }
            if(i >= 174 && i < 178)
            {
                data[i] = bytesRemainDistance[i - 174];
                continue;
            }
            if(i >= 178 && i < 180)
            {
                data[i] = bytesSpeedLimit[i - 178];
            }
        }
        return ToolUtil.getOldWriteData(data);
    }
}
