/*
 * Immutable record of the five strings the HUD reports about itself. JobsTest shows prc carrying
 * the firmware version that decides which frame builder the service uses.
 */
package com.example.bletohud.bleDevice.recevie;

/**
 * What the HUD reports of itself in reply to the 0x0E query.
 */
public class FirmwareInfo {

    private String model;
    private String hw;
    private String vision;
    private String prc;
    private String sn;

    public FirmwareInfo(String model, String hw, String vision, String prc, String sn) {
        this.model = model;
        this.hw = hw;
        this.vision = vision;
        this.prc = prc;
        this.sn = sn;
    }

    public String getModel() {
        return model;
    }

    public String getHw() {
        return hw;
    }

    public String getVision() {
        return vision;
    }

    public String getPrc() {
        return prc;
    }

    public String getSn() {
        return sn;
    }
}
