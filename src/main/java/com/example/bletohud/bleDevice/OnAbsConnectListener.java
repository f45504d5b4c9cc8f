package com.example.bletohud.bleDevice;

/**
 * No-op base for the connection callbacks of BluetoothChatService.connect, so a caller overrides
 * only those it waits for.
 */
public class OnAbsConnectListener {

    /**
     * The tests see this first, then onConnectSuccess, then onConnectSuccessWithDevice.
     */
    public void onConnectting(String address) {

    }

    public void onConnectSuccess(String address) {

    }

    public void onConnectSuccessWithDevice(String name, String address) {

    }

    public void onConnectFailed(String message) {

    }
}
