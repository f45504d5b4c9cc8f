/*
 * Keeps one RFCOMM serial link to a HUD device and turns its byte stream into framed messages for
 * listeners. connect starts a ConnectedThread, which opens the socket, marks the service connected
 * and asks for device info through Geter. It then loops: each read is appended to a 256-byte
 * buffer, frames that start with a fixed four-byte header and an int length are cut out, and each
 * frame is dispatched by its command byte. Results and state changes are posted to mHandler, which
 * calls the registered listeners on the thread that built the service. Sender, Geter and the byte
 * builder share DataHandler, whose MSG_REQUEST messages are written to the socket on its own
 * thread.
 */
package com.example.bletohud.bleDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.example.bletohud.bleDevice.byteBuilder.V000Builder;
import com.example.bletohud.bleDevice.byteBuilder.V221Builder;
import com.example.bletohud.bleDevice.log.L;
import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothChatService {

    // 串口服务的uuid
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * mState is written only through setState and read by getState, write and the threads' own
     * checks; all of them hold the service lock.
     */
    public int mState;
    // Constants that indicate the current connection state
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    // Member fields
    private BluetoothAdapter mAdapter;
    /**
     * connect and stop replace this field only under the service lock, so a thread can compare
     * itself to it to learn whether it has been cancelled before it reports any state.
     */
    private ConnectedThread mConnectedThread;

    /**
     * Set by the thread just before STATE_CONNECTED is posted, so onConnectting may still see the
     * previous device's address, or the empty string before any link.
     */
    String connectAddress = "";

    /**
     * Must run on a thread that has a Looper, because mHandler is a field initializer that runs
     * before this body and binds to the current thread's looper. The dataSender HandlerThread
     * keeps socket writes off the caller's thread. V000Builder is the starting builder for both
     * Sender and Geter until a device-info reply replaces it.
     */
    public BluetoothChatService() {
        mState = STATE_DISCONNECTED;
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        HandlerThread dataSenderThread = new HandlerThread("dataSender");
        dataSenderThread.start();

        dataHandler = new DataHandler(this, dataSenderThread.getLooper());
        sender = new Sender(this, dataHandler);
        geter = new Geter(this, dataHandler);

        byteBuilder = new V000Builder(dataHandler);

        sender.setDataBuilder(byteBuilder);
        geter.setDataBuilder(byteBuilder);
    }

    public Sender getSender() {
        return sender;
    }

    public Geter getGeter() {
        return geter;
    }

    /**
     * Filled from the device-info reply in processReceiveData. prc is static, so the last reply's
     * value is shared by every instance; it is trimmed before it is used to pick the builder.
     */
    public String localModel = "";
    public String localVision = "";
    public String localHw = "";
    public static String prc = "";

    /**
     * Every caller shown holds the service lock. A disconnect is posted as CONNECT_FAILED with its
     * text under the TOAST key, so listeners get onConnectFailed with that text; any other state
     * goes out as MESSAGE_STATE_CHANGE with the state in arg1.
     */
    final synchronized void setState(int state) {
        L.e(covernState(mState) + " ---> " + covernState(state));
        mState = state;
        if (mHandler != null)
            if (state == STATE_DISCONNECTED) {
                Message msg = mHandler.obtainMessage(CONNECT_FAILED);
                Bundle bundle = new Bundle();
                bundle.putString(TOAST, "连接断开");
                msg.setData(bundle);
                msg.sendToTarget();
            } else
                mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    Sender sender;
    Geter geter;
    BuildByteMethod byteBuilder;

    /**
     * Gives the label used in setState's log line; a value outside the three constants, such as 1,
     * gets the unknown-state label.
     */
    final String covernState(int state) {
        String str;
        if (state == STATE_DISCONNECTED)
            str = "未连接";
        else if (state == STATE_CONNECTED)
            str = "已连接";
        else if (state == STATE_CONNECTING)
            str = "正在连接...";
        else
            str = "未知状态";
        return str;
    }

    public synchronized int getState() {
        return mState;
    }

    OnAbsConnectListener onAbsConnectListener;

    /**
     * Returns false with no state change when Bluetooth is off, though the listener is still
     * stored. Otherwise it moves to CONNECTING, closes any previous thread's socket and starts a
     * new thread. It returns true before the link exists. The replaced thread finds it is no
     * longer mConnectedThread and so stays silent when its I/O fails.
     */
    public synchronized boolean connect(BluetoothDevice device, OnAbsConnectListener l) {
        L.e("connect");
        onAbsConnectListener = l;
        if (!mAdapter.isEnabled())
            return false;
        setState(STATE_CONNECTING);
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // 开启连接相关功能的线程，并将此bluetoothdevice交过去
        mConnectedThread = new ConnectedThread(BluetoothChatService.this, device);
        mConnectedThread.start();
        return true;
    }

    /**
     * Sets no state itself. Closing the socket makes the thread's pending connect or read fail,
     * and the thread, finding the field null, then reports STATE_DISCONNECTED. With no thread,
     * nothing is reported.
     */
    public synchronized void stop() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

    }

    /**
     * The state and the connection thread are read under the lock, but the write itself runs
     * outside it. Requests from DataHandler therefore never hold the service lock during stream I/O.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED || mConnectedThread == null) return;
            r = mConnectedThread;
        }
        // ConnectedThread.write logs an IOException and drops it, so the caller never learns that
        // a send failed.
        r.write(out);
    }


    /**
     * mHandler reads this field each time a REC_*, DATA_ERROR or UNKNOW_DATA message arrives;
     * while it is null, those results are dropped.
     */
    public OnAbsGetDataListener recevieDataListener;
    public final String Error = "异常=======>>";

    /**
     * Returns a new array of bt1 followed by bt2; for example, 3 and 2 bytes give 5. The read loop
     * uses it to log the previous good read together with the failing one.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    public static final int MESSAGE_STATE_CHANGE = 1;
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final String TOAST = "toast";
    public static final int CONNECT_FAILED = 5;
    /**
     * Has no looper argument, so it runs on the thread that constructed the service and moves
     * every listener callback off the connection thread. Codes 1, 4 and 5 carry connection events.
     * The REC_* family carries results in msg.obj, and each cast below must match what
     * processReceiveData put there.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case STATE_CONNECTED:
                            if (onAbsConnectListener != null)
                                onAbsConnectListener.onConnectSuccess(connectAddress);
                            break;
                        case STATE_CONNECTING:
                            if (onAbsConnectListener != null)
                                onAbsConnectListener.onConnectting(connectAddress);
                            break;
                        case STATE_DISCONNECTED:
                            if (onAbsConnectListener != null)
                                onAbsConnectListener.onConnectFailed(covernState(mState));
                            break;
                    }
                    break;

                case MESSAGE_DEVICE_NAME:
                    if (onAbsConnectListener != null) {
                        String name = msg.getData().getString(DEVICE_NAME);
                        String address = msg.getData().getString(DEVICE_ADDRESS);

                        onAbsConnectListener.onConnectSuccessWithDevice(name, address);
                    }
                    break;
                case CONNECT_FAILED:
                    if (onAbsConnectListener != null) {
                        String message = msg.getData().getString(TOAST);
                        onAbsConnectListener.onConnectFailed(message);
                    }
                    break;
                case REC_DEVICE_INFO:
                    if (recevieDataListener != null) {
                        FirmwareInfo info = (FirmwareInfo) msg.obj;
                        recevieDataListener.onGetFirmwareInfo(info);
                    }
                    break;
                case REC_OTA:
                    if (recevieDataListener != null) {
                        OTAInfo info = (OTAInfo) msg.obj;
                        recevieDataListener.onGetOTAInfo(info);
                    }
                    break;
                case REC_TPMS:
                    if (recevieDataListener != null) {
                        TPMS tpms = (TPMS) msg.obj;
                        recevieDataListener.onGetTPMS(tpms);
                    }
                    break;
                case REC_HUD_LIGHT:
                    if (recevieDataListener != null) {
                        // msg.obj holds a boxed Integer from 0 to 255, which this cast unboxes.
                        int grade = (int) msg.obj;
                        recevieDataListener.onGetHudLight(grade);
                    }
                    break;
                case REC_SPEED_RATE:
                    if (recevieDataListener != null) {
                        int grade = (int) msg.obj;
                        recevieDataListener.onGetSpeedRate(grade);
                    }
                    break;
                case DATA_ERROR:
                    if (recevieDataListener != null) {
                        String data = (String) msg.obj;
                        recevieDataListener.dataError(data);
                    }
                    break;
                case UNKNOW_DATA:
                    if (recevieDataListener != null) {
                        String data = (String) msg.obj;
                        recevieDataListener.unKnowData(data);
                    }
                    break;
                case REC_DIY_DATA:
                    if (recevieDataListener != null) {
                        String data = (String) msg.obj;
                        recevieDataListener.onGetDiyData(data);
                    }
                    break;

                case REC_OBD:
                    if (recevieDataListener != null) {
                        String data = (String) msg.obj;
                        recevieDataListener.onGetOBD(data);
                    }
                    break;

                case REC_DEVICE_INFO_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetFirmwareInfoFailed();
                    break;
                case REC_OTA_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetOTAInfoFailed();
                    break;
                case REC_TPMS_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetTPMSFailed();
                    break;
                case REC_HUD_LIGHT_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetHudLightFailed();
                    break;
                case REC_SPEED_RATE_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetSpeedRateFailed();
                    break;
                case REC_DIY_DATA_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetDiyDataFailed();
                    break;
                case REC_OBD_ERROR:
                    if (recevieDataListener != null)
                        recevieDataListener.onGetOBDFailed();
                    break;
            }
        }
    };

    /**
     * Codes posted by processReceiveData. The first nine carry a result in msg.obj. Each *_ERROR
     * code marks an exception while parsing the matching command; its hex dump in msg.obj is not
     * read by the handler.
     */
    public static final int REC_DEVICE_INFO = 10000;
    public static final int REC_OTA = 10001;
    public static final int REC_TPMS = 10002;
    public static final int REC_HUD_LIGHT = 10003;
    public static final int REC_SPEED_RATE = 10004;
    public static final int DATA_ERROR = 10005;
    public static final int UNKNOW_DATA = 10006;
    public static final int REC_DIY_DATA = 10007;
    public static final int REC_OBD = 10008;

    public static final int REC_DEVICE_INFO_ERROR = 10009;
    public static final int REC_OTA_ERROR = 10010;
    public static final int REC_TPMS_ERROR = 10011;
    public static final int REC_HUD_LIGHT_ERROR = 10012;
    public static final int REC_SPEED_RATE_ERROR = 10013;
    public static final int REC_DIY_DATA_ERROR = 10014;
    public static final int REC_OBD_ERROR = 10015;
    DataHandler dataHandler;

    /**
     * What codes for DataHandler; only MSG_REQUEST is acted on there, with the bytes to send in
     * msg.obj.
     */
    public static final int MSG_REQUEST = 1;
    public static final int MSG_STOP = 0;

    /**
     * One socket attempt, from creation to close. run owns the socket, the streams and all framing
     * state below; write is called from the dataSender thread, and cancel from whoever calls
     * connect or stop.
     */
    class ConnectedThread extends Thread {
        BluetoothDevice device;
        public ConnectedThread(BluetoothChatService service, BluetoothDevice dev) {
            this.service = service;
            this.device = dev;
        }

        final BluetoothChatService service;
        BluetoothSocket mmSocket = null;
        private OutputStream mmOutStream;
        private InputStream mmInStream;
        @Override
        public void run() {
            try {
                // The blocking mmSocket.connect() below waits until the link is made or fails; a
                // close from cancel during that wait makes it throw.
                mmSocket = device.createRfcommSocketToServiceRecord(
                        MY_UUID);
                synchronized (service) {
                    // cancel() may have come before the socket was made; it is closed here then.
                    if (service.mConnectedThread != this)
                        mmSocket.close();
                }
                mmSocket.connect();

                mmInStream = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
                synchronized (service) {
                    // Only the service's current thread reports the link; a cancelled one fails.
                    if (service.mConnectedThread != this)
                        throw new IOException("连接已取消");
                    // The address is stored before setState posts, so the state-change handler
                    // passes this device's address.
                    service.connectAddress = device.getAddress();
                    service.setState(STATE_CONNECTED);
                }

                // Runs on this thread before the read loop starts, and its result decides whether
                // listeners get the device name or a DATA_ERROR. Any device-info reply is parsed
                // by the loop below.
                boolean hudVersion = service.getGeter().getHUDInfo(null);

                if (hudVersion) {
                    Message msg = service.mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
                    Bundle bundle = new Bundle();
                    bundle.putString(DEVICE_NAME, device.getName());
                    bundle.putString(DEVICE_ADDRESS, device.getAddress());
                    msg.setData(bundle);
                    service.mHandler.sendMessage(msg);
                } else {                      //获取版本号出现问题
                    Message msg = service.mHandler.obtainMessage(DATA_ERROR);
                    msg.obj = "获取版本时出现未知异常";
                    msg.sendToTarget();
                }

            } catch (Exception ex) {
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                        L.e(Error + "socket成功断开");
                    }
                } catch (IOException ex1) {
                    L.e(Error + "socket无法关闭");
                }
                setDisconnected();
                return;
            }
            // Each read takes at most 64 bytes. When checkBuffer fails, the previous good read and
            // this one are logged together, and the frame buffer is emptied so that the next read
            // starts fresh. An IOException, which is how cancel's close arrives here, leaves the
            // loop.
            while (true) {
                try {
                    int bytes = mmInStream.read(readBuf);
                    if (bytes > 0) {
                        // legleBuf goes to checkBuffer, while curruntBuffer keeps a separate copy
                        // for the diagnostic log and for lastBuffer.
                        legleBuf = new byte[bytes];
                        curruntBuffer = new byte[bytes];
                        for(int i = 0;i<bytes;i++){
                            legleBuf[i] = readBuf[i];
                            curruntBuffer[i] = readBuf[i];
                        }

                        if(checkBuffer(legleBuf)){              //数据正常
                            lastBuffer = new byte[curruntBuffer.length];
                            for(int i = 0;i<curruntBuffer.length;i++){
                                lastBuffer[i] = curruntBuffer[i];
                            }
                        }else{                                      //不正常，合并上一个缓冲区打印日志，并清空缓冲区
                            byte[] data = lastBuffer == null?curruntBuffer:service.byteMerger(lastBuffer,curruntBuffer);
                            L.e("缓冲区异常====================》》");
                            L.e("最近读取的两个缓冲区数据"+AesUtil.parseByte2HexStr(data));
                            L.e("此时缓冲区数据"+AesUtil.parseByte2HexStr(buffer));
                            singleBagLength = 0;
                            legalSize = 0;
                            clearBuffer();
                        }
                    }
                } catch (IOException e) {
                    L.e(Error + "输入流断开");
                    lastBuffer = null;
                    curruntBuffer = null;
                    legleBuf = null;
                    singleBagLength = -1;
                    clearBuffer();
                    setDisconnected();
                    break;
                }
            }
        }

        /**
         * lastBuffer holds the last read that checkBuffer accepted, and stays null until then.
         */
        byte[] readBuf = new byte[64];
        byte[] legleBuf = null;
        byte[] lastBuffer = null;
        byte[] curruntBuffer = null;
        /**
         * Reached through service.write, which calls it only in STATE_CONNECTED, and run sets
         * mmOutStream before it posts that state.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                L.e(Error + "输出流断开");
            }
        }

        /** Reports disconnection, unless connect() has since replaced this thread with another. */
        private void setDisconnected() {
            // The null case covers stop(), which clears the field before the read fails, so a stop
            // the user requested is still reported.
            synchronized (service) {
                if (service.mConnectedThread == this || service.mConnectedThread == null)
                    service.setState(STATE_DISCONNECTED);
            }
        }

        /**
         * Closing the socket is how run is stopped: a pending connect or read throws. If the
         * socket is not yet created, run closes it itself after the identity check.
         */
        public void cancel() {
            L.e("开始断开socket...");
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                L.e(Error + "ConnectedThread cancel() " +
                        "关闭socket异常");
            }
        }

        /*数据处理的相关方法和变量*/
        byte[] buffer = new byte[256];

        int legalSize;
        int singleBagLength = -1;

        /**
         * Appends buf after the legalSize valid bytes and tries to cut a frame from index 0. A
         * frame is read here as 8 prefix bytes (the header at 0 to 3, the length at 4 to 7)
         * followed by as many bytes as the length says. Returns false on overflow past 256, a
         * missing header or a negative length, and the caller then clears everything. Returns true
         * when a frame was consumed or more bytes are needed. Below 21 bytes it simply waits.
         */
        private boolean checkBuffer(byte[] buf){

            if(legalSize + buf.length > buffer.length){
                L.e("缓冲区溢出");
                return false;
            }
            if (legalSize == 0) {
                addDataToNullBuffer(buf);
                legalSize = buf.length;
            } else {
                addDataToBuffer(buf);
                legalSize += buf.length;
            }


            if (legalSize < 21)
                return true;


            // Example: a length field of 20 means a 28-byte frame. With legalSize 28, that frame
            // is handled and the buffer cleared. With 40, the first 28 are handled and the other
            // 12 move to the front. With 25, neither branch runs and true is returned to wait for
            // more.
            if(  (buffer[0] & 0xff) == 0xa5 && (buffer[1] & 0xff) ==  0x5a &&
                    (buffer[2] & 0xff) == 0x37 && (buffer[3] & 0xff) == 0xc3){

                byte[] by = new byte[4];
                by[0] = buffer[4];
                by[1] = buffer[5];
                by[2] = buffer[6];
                by[3] = buffer[7];

                singleBagLength = ToolUtil.byteArrayToInt(by);
                if(singleBagLength < 0){
                    L.e("包长度异常=" + singleBagLength);
                    return false;
                }
                if(legalSize - 8 == singleBagLength){           //只有一个包，不错，正常处理
                    byte[] legleData = new byte[singleBagLength + 8];
                    for(int i = 0;i < legleData.length;i++){
                        legleData[i] = buffer[i];
                    }
                    // True means checkBag has already handled the frame and kept the tail, so
                    // nothing more is done here.
                    if(checkBag(legleData,legleData.length))
                        return true;
                    processReceiveData(legleData);
                    singleBagLength = 0;
                    legalSize = 0;

                    clearBuffer();

                }else if(legalSize - 8> singleBagLength){               //进入下一个包的丢入，将本包加入解析，将下一包存入缓存区
                    byte[] legleData = new byte[singleBagLength + 8];
                    for(int i = 0;i < legleData.length;i++){
                        legleData[i] = buffer[i];
                    }

                    if(checkBag(legleData,legleData.length))
                        return true;

                    processReceiveData(legleData);                  //本包处理
                    // Moves the bytes after the handled frame to index 0 and checks them at once as
                    // the start of the next frame, so a second frame in the same read is handled.
                    addToNexPack(legleData.length);
                    return checkBuffer(new byte[0]);


                }
            }else{
                // Full data with no header at index 0 cannot hold a frame start, and false makes
                // the loop discard all of it.
                return false;
            }

            return true;
        }

        /**
         * Keeps the bytes from strt up to legalSize: they are copied out, the buffer is zeroed and
         * they are written back at index 0. For example, legalSize 40 and strt 28 leave 12 bytes
         * and set legalSize to 12.
         */
        private void addToNexPack(int strt){
            byte[] last = new byte[legalSize - strt];

            for(int i = 0;i < last.length;i++){
                last[i] = buffer[i + strt];
            }

            L.e("下一个包="+AesUtil.parseByte2HexStr(last));
            clearBuffer();
            addDataToNullBuffer(last);

            legalSize = last.length;
        }

        /**
         * data is copied from buffer index 0, so its indices match the buffer's. If another header
         * starts at index i after the prefix, the whole frame still goes to processReceiveData and
         * the bytes from i are kept as the next frame's start. A frame ending in the header's
         * first three bytes is handled the same way, keeping those three.
         */
        private boolean checkBag(byte[] data,int size){
            for(int i = 8;i < data.length - 3;i ++){
                if(  (data[i] & 0xff) == 0xa5 && (data[i + 1] & 0xff) ==  0x5a &&
                        (data[i + 2] & 0xff) == 0x37 && (data[i + 3] & 0xff) == 0xc3){
                    processReceiveData(data);                  //本包处理
                    addToNexPack(i);
                    return true;
                }
            }


            if(  (data[data.length - 3] & 0xff) == 0xa5 && (data[data.length - 2] & 0xff) ==  0x5a &&
                    (data[data.length - 1] & 0xff) == 0x37) {

                int apx = data.length - 3;
                processReceiveData(data);                  //本包处理
                addToNexPack(apx);
                return true;
            }

            return false;
        }

        /**
         * checkBuffer has already checked that the bytes fit in 256, and raises legalSize after
         * this copy.
         */
        private void addDataToBuffer(byte[] data){
            for(int i = 0;i < data.length;i++){
                buffer[i + legalSize] = data[i];
            }
        }

        private void addDataToNullBuffer(byte[] data){
            for(int i = 0;i < data.length;i++){
                buffer[i] = data[i];
            }
        }

        /**
         * Zeros all 256 bytes; callers reset legalSize themselves.
         */
        private void clearBuffer(){
            for(int i = 0;i < buffer.length;i++){
                buffer[i] = 0;
            }
        }

        /**
         * Dispatches a cut frame by its command byte at index 12. Most branches take the payload
         * as the bytes from index 13 up to the last 8. A 30-byte frame thus gives 9 payload bytes,
         * at indices 13 to 21. A frame under 21 bytes makes that array size negative, which lands
         * in the branch's catch and posts its error code.
         */
        private void processReceiveData(byte[] data){
            if(data.length < 13){
                L.e("数据异常" + AesUtil.parseByte2HexStr(data));
                return;
            }
            //处理接收到的消息数据
            if ((data[12] & 0xff) == 0x0E) {           //查询HUD机器信息
                L.e("接收--->查询HUD机器信息" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }
                    // Uses the platform default charset. The text is split on commas and each
                    // piece on a colon, keeping what follows the colon in the order model,
                    // hardware, version, prc; a:M,b:H,c:V,d:2.2.1 gives prc 2.2.1. Fewer than four
                    // pieces, or a piece with no colon, throws and posts REC_DEVICE_INFO_ERROR.
                    String re = new String(arr);

                    String[] ss = re.split(",");
                    String mode = ss[0].split(":")[1];
                    String hw = ss[1].split(":")[1];
                    String vision = ss[2].split(":")[1];
                    String prcs = ss[3].split(":")[1];

                    FirmwareInfo firmwareInfo = new FirmwareInfo(mode,hw,vision,prcs,"");

                    service.localModel = mode;
                    service.localVision = vision;
                    service.localHw = hw;

                    prc = prcs.trim();

                    Message msg = service.mHandler.obtainMessage(REC_DEVICE_INFO);
                    msg.obj = firmwareInfo;
                    msg.sendToTarget();

                    // The version in this reply picks the builder for all later requests; only
                    // 2.2.1 and 2.2.0 select V221Builder.
                    if(prc.equals("2.2.1") || prc.equals("2.2.0")){
                        service.byteBuilder = new V221Builder(service.dataHandler);
                    }else{
                        service.byteBuilder = new V000Builder(service.dataHandler);
                        L.e("版本->最低版");
                    }
                    service.sender.setDataBuilder(service.byteBuilder);
                    service.geter.setDataBuilder(service.byteBuilder);

                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_DEVICE_INFO_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0xF0) {         //OTA信息
                try {
                    // Reads only data[15], where zero means success. A frame shorter than 16 bytes
                    // throws and posts REC_OTA_ERROR.
                    boolean s = data[15] == 0x00;
                    Message msg = service.mHandler.obtainMessage(REC_OTA);
                    msg.obj = new OTAInfo(s);
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_OTA_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0x0D) {           //胎压
                L.e("接收--->查询胎压信息" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }

                    // The payload is read as: position at 0, a 4-byte id at 1, a 2-byte pressure
                    // at 5, temperature at 7 and battery at 8. The pressure bytes go to indices 2
                    // and 3 of a zeroed 4-byte array before ToolUtil.byteArrayToInt, so indices 0
                    // and 1 stay zero. A payload under 9 bytes throws and posts REC_TPMS_ERROR.
                    byte[] pos = new byte[1];
                    byte[] id = new byte[4];
                    byte[] kpa = new byte[4];
                    byte[] temp = new byte[1];
                    byte[] vbat = new byte[1];
                    System.arraycopy(arr, 0, pos, 0, 1);//数据拷贝
                    System.arraycopy(arr, 1, id, 0, 4);//数据拷贝
                    System.arraycopy(arr, 5, kpa, 2, 2);//数据拷贝
                    System.arraycopy(arr, 7, temp, 0, 1);//数据拷贝
                    System.arraycopy(arr, 8, vbat, 0, 1);//数据拷贝

                    TPMS tpms = new TPMS();
                    tpms.setPOS(pos[0]);
                    tpms.setID(ToolUtil.byteArrayToInt(id));
                    tpms.setKPA(ToolUtil.byteArrayToInt(kpa));
                    tpms.setTEMP(temp[0]);
                    tpms.setVBAT(vbat[0]);
                    Message msg = service.mHandler.obtainMessage(REC_TPMS);
                    msg.obj = tpms;
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_TPMS_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0x51) {            //HUD亮度等级
                L.e("接收--->查询HUD亮度等级" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }
                    // The grade comes from data[13], the first payload byte. A frame under 21
                    // bytes still fails when arr is built and posts REC_HUD_LIGHT_ERROR.
                    byte arrByte = data[13];
                    // The byte is unsigned, 0 to 255.
                    int grade = arrByte & 0xff;
                    Message msg = service.mHandler.obtainMessage(REC_HUD_LIGHT);
                    msg.obj = grade;
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_HUD_LIGHT_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0x50) {            //速度调整比例
                L.e("接收--->查询速度调整比例" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }
                    // Same layout as the brightness reply: data[13] is the value, and a frame
                    // under 21 bytes posts REC_SPEED_RATE_ERROR.
                    byte arrByte = data[13];
                    // The byte is unsigned, 0 to 255.
                    int grade = arrByte & 0xff;
                    Message msg = service.mHandler.obtainMessage(REC_SPEED_RATE);
                    msg.obj = grade;
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_SPEED_RATE_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0x0B) {                   //OBD信息返回数据
                L.e("接收--->obd信息返回数据占未做处理" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }
                    //todo 用户自己解析吧
                    Message msg = service.mHandler.obtainMessage(REC_OBD);
                    // The whole frame, prefix included, is posted as hex, not the payload; a frame
                    // under 21 bytes posts REC_OBD_ERROR instead.
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_OBD_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else if ((data[12] & 0xff) == 0xEE) {               //自定义数据返回数据
                L.e("接收--->自定义数据返回数据" + AesUtil.parseByte2HexStr(data));
                try {

                    // Zero at data[13] posts the success text and any other value the failure
                    // text; a 13-byte frame throws and posts REC_DIY_DATA_ERROR.
                    String value = data[13] == 0x00 ? "发送自定义数据成功" : "发送自定义数据失败";
                    Message msg = service.mHandler.obtainMessage(REC_DIY_DATA);
                    msg.obj = value;
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(REC_DIY_DATA_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            } else {               //其他数据返回数据
                L.e("接收--->其它数据" + AesUtil.parseByte2HexStr(data));
                try {
                    byte[] arr = new byte[data.length - 21];
                    for (int i = 13; i < data.length - 8; i++) {
                        arr[i - 13] = data[i];
                    }
                    //todo 用户自己解析吧
                    Message msg = service.mHandler.obtainMessage(UNKNOW_DATA);
                    // Unknown commands post only the payload as hex under UNKNOW_DATA; a frame too
                    // short for a payload posts DATA_ERROR.
                    msg.obj = data == null ? "" : AesUtil.parseByte2HexStr(arr);
                    msg.sendToTarget();
                } catch (Exception e) {
                    L.e(e);
                    Message msg = service.mHandler.obtainMessage(DATA_ERROR);
                    msg.obj = AesUtil.parseByte2HexStr(data);
                    msg.sendToTarget();
                }
            }
        }

    }

    /**
     * Runs on the dataSender HandlerThread, so service.write and the blocking stream write happen
     * there, one request at a time, in queue order.
     */
    public class DataHandler extends Handler {
        public DataHandler(BluetoothChatService service, Looper looper) {
            super(looper);
            this.service = service;
        }
        final BluetoothChatService service;

        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;
            switch (msg.what) {
                case MSG_REQUEST:
                    byte[] data = (byte[]) msg.obj;
                    service.write(data);
                    break;
            }
        }
    }
}
