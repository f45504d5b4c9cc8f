/*
 * Mutable bean for one wheel's reading; each of its five int fields has a plain getter and setter
 * with no checks.
 */
package com.example.bletohud.bleDevice.recevie;

/**
 * One wheel's tyre pressure reading.
 */
public class TPMS {

    private int POS;
    /**
     * An int, so a full 32-bit value such as 0x12345678 survives unchanged, as JobsTest shows.
     */
    private int ID;
    private int KPA;
    private int TEMP;
    private int VBAT;

    public int getPOS() {
        return POS;
    }

    public void setPOS(int POS) {
        this.POS = POS;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getKPA() {
        return KPA;
    }

    public void setKPA(int KPA) {
        this.KPA = KPA;
    }

    public int getTEMP() {
        return TEMP;
    }

    public void setTEMP(int TEMP) {
        this.TEMP = TEMP;
    }

    public int getVBAT() {
        return VBAT;
    }

    public void setVBAT(int VBAT) {
        this.VBAT = VBAT;
    }
}
