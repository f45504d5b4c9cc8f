package com.example.bletohud.bleDevice.recevie;

/**
 * The HUD's answer to one OTA packet.
 */
public class OTAInfo {

    private boolean success;

    /**
     * False when the HUD refused the packet. The tests get false when a data bit is flipped after
     * the digest was taken.
     */
    public OTAInfo(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
