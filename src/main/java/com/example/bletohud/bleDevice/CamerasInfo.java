/*
 * Immutable value for one speed camera: the constructor sets the type, speed and distance, and the
 * getters read them back; there are no setters.
 */
package com.example.bletohud.bleDevice;

/**
 * One speed camera for Sender.sendListCameraInformation.
 */
public class CamerasInfo {

    private int cameraType;
    private int cameraSpeed;
    /**
     * JobsTest expects a distance of 300 to go out as the two bytes 01 2C, after the type byte and
     * before the speed byte.
     */
    private int cameraDistance;

    public CamerasInfo(int cameraType, int cameraSpeed, int cameraDistance) {
        this.cameraType = cameraType;
        this.cameraSpeed = cameraSpeed;
        this.cameraDistance = cameraDistance;
    }

    public int getCameraType() {
        return cameraType;
    }

    public int getCameraSpeed() {
        return cameraSpeed;
    }

    public int getCameraDistance() {
        return cameraDistance;
    }
}
