package com.example.bletohud.bleDevice.byteBuilder;

/**
 * One field of a frame: argsType says how args is encoded (see setByteDataToEnity in the
 * builders), argsLength its size for integers, and attachLent the size of an optional length
 * prefix.
 */
public class Entity {

    public int argsType;
    public int argsLength;
    public Object args;

    private byte[] argsBytes;
    private int attachLent;
    private byte[] attachLentBytes;

    /**
     * attachLent starts at 0, and both byte arrays start null until their setters are called.
     */
    public Entity(int argsType, int argsLength, Object args) {
        this.argsType = argsType;
        this.argsLength = argsLength;
        this.args = args;
    }

    public byte[] getArgsBytes() {
        return argsBytes;
    }

    public void setArgsBytes(byte[] argsBytes) {
        this.argsBytes = argsBytes;
    }

    public int getAttachLent() {
        return attachLent;
    }

    public void setAttachLent(int attachLent) {
        this.attachLent = attachLent;
    }

    public byte[] getAttachLentBytes() {
        return attachLentBytes;
    }

    public void setAttachLentBytes(byte[] attachLentBytes) {
        this.attachLentBytes = attachLentBytes;
    }
}
