package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;
import com.example.bletohud.hud.StandInHud;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Connects a BluetoothChatService, made on the main thread, to the stand-in HUD, and records what
 * comes back to the app's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HudTestBase {

    static final String ADDRESS = "00:11:22:33:44:55";

    BluetoothDevice device;
    StandInHud hud;
    BluetoothChatService service;
    final List<String> events = new ArrayList<>();
    final Replies replies = new Replies();

    @Before
    public void setUpHost() {
        // The adapter is enabled and the device named, so connectListener records "device HUD"
        // plus the address.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("HUD");
    }

    @After
    public void switchHudOff() throws InterruptedException {
        // hud is null in a test that never made one.
        if (hud != null)
            hud.off();
    }

    /** A service connected to a HUD reporting prc, once the builder follows the reply. */
    BluetoothChatService connect(String prc) throws Exception {
        newHud(prc);
        service = new BluetoothChatService();
        // The builder from before the 0x0E reply. The service counts as ready only once this has
        // been replaced.
        BuildByteMethod first = service.geter.dataBuilder;
        assertTrue(service.connect(device, connectListener()));
        // Waiting for the query first makes sure the reply is what changes the builder.
        hud.awaitFrame(0x0E);
        idleUntil(() -> service.geter.dataBuilder != first);
        return service;
    }

    /** A new HUD on a new socket: the host keeps one socket for every device, and once closed it stays so. */
    void newHud(String prc) throws IOException {
        ShadowBluetoothDevice.reset();
        hud = new StandInHud(device, "H100", "1.0", "3.1", prc);
    }

    OnAbsConnectListener connectListener() {
        return new OnAbsConnectListener() {
            @Override
            public void onConnectting(String address) {
                events.add("connecting");
            }

            @Override
            public void onConnectSuccess(String address) {
                events.add("success " + address);
            }

            @Override
            public void onConnectSuccessWithDevice(String name, String address) {
                events.add("device " + name + " " + address);
            }

            @Override
            public void onConnectFailed(String message) {
                events.add("failed " + message);
            }
        };
    }

    /** Idles the main looper until done, for five seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round is a 10 ms sleep plus one idle of the main looper, where replies and
        // connection callbacks are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test, not just the wait, when done never held.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** What follows the command byte of a new frame. */
    static byte[] payload(byte[] frame) {
        // Skips the 12 header bytes, the command at index 12 and the 8 trailing bytes. This fits
        // new frames only, and a 22-byte frame gives 1 byte.
        return Arrays.copyOfRange(frame, 13, frame.length - 8);
    }

    /** The commands of the frames the HUD got, in order. */
    List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : hud.frames())
            commands.add(StandInHud.command(frame));
        return commands;
    }

    /** Sends a heartbeat and checks that the HUD got nothing between the 0x0E query and it. */
    void assertNothingSent() throws InterruptedException {
        // The heartbeat marks a point in the stream, so any frame sent earlier would show up
        // between 0x0E and 0x02.
        assertTrue(service.getSender().sentHeart());
        hud.awaitFrame(0x02);
        assertEquals(Arrays.asList(0x0E, 0x02), commands());
    }

    /** Writes bytes to the library as the link would, and waits until its reader has taken them. */
    void feed(byte[] bytes) throws Exception {
        // These bytes arrive on the socket's input, where the HUD's replies come from.
        shadowOf(hud.getSocket()).getInputStreamFeeder().write(bytes);
        shadowOf(hud.getSocket()).getInputStreamFeeder().flush();
        // available() reaching 0 means the reader took the bytes, not that the listener has run,
        // so callers still use idleUntil.
        while (hud.getSocket().getInputStream().available() > 0)
            Thread.sleep(5);
    }

    /** A new frame from the HUD, as its firmware writes it. */
    byte[] reply(int command, byte... payload) {
        // Uses the same framing as the library, so reply(0x51, (byte) 3) is 22 bytes: 12 header
        // bytes, the command, one payload byte and 8 trailing bytes.
        return ToolUtil.getWriteData(service.byteMerger(new byte[]{(byte) command}, payload));
    }

    /**
     * Single replies keep their last value and repeated ones keep every value, so tests can count
     * OTA acks and light levels.
     */
    static class Replies extends OnAbsGetDataListener {
        FirmwareInfo info;
        final List<OTAInfo> ota = new ArrayList<>();
        TPMS tpms;
        final List<Integer> lights = new ArrayList<>();
        Integer rate;
        String diy, obd;
        final List<String> failed = new ArrayList<>();

        @Override
        public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {
            info = firmwareInfo;
        }

        @Override
        public void onGetOTAInfo(OTAInfo otaInfo) {
            ota.add(otaInfo);
        }

        @Override
        public void onGetTPMS(TPMS t) {
            tpms = t;
        }

        @Override
        public void onGetHudLight(int light) {
            lights.add(light);
        }

        @Override
        public void onGetSpeedRate(int r) {
            rate = r;
        }

        @Override
        public void onGetDiyData(String text) {
            diy = text;
        }

        @Override
        public void onGetOBD(String text) {
            obd = text;
        }

        /**
         * Failures are recorded by name, so a test can tell which query failed.
         */
        @Override
        public void onGetFirmwareInfoFailed() {
            failed.add("info");
        }

        @Override
        public void onGetOTAInfoFailed() {
            failed.add("ota");
        }

        @Override
        public void onGetTPMSFailed() {
            failed.add("tpms");
        }

        @Override
        public void onGetHudLightFailed() {
            failed.add("light");
        }
    }
}
