/*
 * Runs one whole session under Robolectric. It enables the shadow adapter, builds a StandInHud on
 * a named shadow device and connects a BluetoothChatService, then waits for the 0x0E query and the
 * connected state. Next it reads firmware info, sends text, time and brightness, and reads the
 * brightness back. Finally it prints every frame the HUD received and shuts down. Listener
 * callbacks run on the main looper, so each wait idles that looper until a field is set.
 */
package com.example.bletohud.bleDevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.hud.StandInHud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the library against the stand-in HUD as an app would: mvn test -Dtest=HudExample
 */
@RunWith(RobolectricTestRunner.class)
public class HudExample {

    /**
     * -1 means no reply yet; the wait checks light >= 0, so a reported level of 0 still ends it.
     */
    int light = -1;
    /**
     * Stays null until onGetFirmwareInfo fires.
     */
    FirmwareInfo info;

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HUD");
        // The last argument is the prc the HUD reports; 2.2.1 makes the service pick the
        // new-format builder.
        StandInHud hud = new StandInHud(device, "H100", "1.0", "3.1", "2.2.1");

        BluetoothChatService service = new BluetoothChatService();
        service.connect(device, new OnAbsConnectListener() {
            @Override
            public void onConnectting(String address) {
                System.out.println("onConnectting " + address);
            }

            @Override
            public void onConnectSuccess(String address) {
                System.out.println("onConnectSuccess " + address);
            }

            @Override
            public void onConnectSuccessWithDevice(String name, String address) {
                System.out.println("onConnectSuccessWithDevice " + name + " " + address);
            }

            @Override
            public void onConnectFailed(String message) {
                System.out.println("onConnectFailed " + message);
            }
        });
        // The 0x0E query is the first frame after connecting, so its arrival shows the link is
        // working before the state check.
        hud.awaitFrame(0x0E);
        idleUntil(() -> service.getState() == BluetoothChatService.STATE_CONNECTED);
        OnAbsGetDataListener listener = new OnAbsGetDataListener() {
            @Override
            public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {
                info = firmwareInfo;
            }

            @Override
            public void onGetHudLight(int level) {
                light = level;
            }
        };
        service.getGeter().getHUDInfo(listener);
        // Only idling the main looper lets the callback run and set info.
        idleUntil(() -> info != null);
        System.out.println("HUD: model " + info.getModel() + ", hw " + info.getHw() + ", vision "
                + info.getVision() + ", prc " + info.getPrc());

        Sender sender = service.getSender();
        System.out.println("sendText " + sender.sendText("Hello HUD"));
        System.out.println("sendTime " + sender.sendTime());
        System.out.println("sendLightAdjust " + sender.sendLightAdjust(7));
        // Waits until the HUD holds the 0x11 frame, so the read-back follows the set.
        hud.awaitFrame(0x11);
        System.out.println("getLightLevel " + service.getGeter().getLightLevel(listener));
        idleUntil(() -> light >= 0);

        for (byte[] frame : hud.frames())
            System.out.println("HUD got 0x" + Integer.toHexString(StandInHud.command(frame)) + ": "
                    + AesUtil.parseByte2HexStr(frame));
        System.out.println("brightness read back: " + light);
        service.stop();
        hud.off();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds; unlike the HudTestBase version
        // it returns without asserting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
