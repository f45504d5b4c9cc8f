/*
 * Drives BluetoothChatService, its Sender and its Geter against StandInHud, a fake HUD on the
 * Robolectric socket shadow, and checks refusals, link loss, OTA packet splitting, wheel mapping,
 * reply parsing and builder choice by firmware version. Most tests first connect with a prc
 * version string and then call the sender or geter. They then read the frames the fake HUD
 * recorded with awaitFrame. Replies arrive asynchronously, so assertions on listener state wait
 * through idleUntil.
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.example.bletohud.bleDevice.byteBuilder.V000Builder;
import com.example.bletohud.bleDevice.byteBuilder.V221Builder;
import com.example.bletohud.hud.StandInHud;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends HudTestBase {

    @Test
    public void connectFailsWhenBluetoothIsOffOrTheHudRefuses() throws Exception {
        // With the adapter disabled, connect returns false at once and the state never leaves
        // disconnected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service = new BluetoothChatService();
        assertFalse(service.connect(device, connectListener()));
        assertEquals(BluetoothChatService.STATE_DISCONNECTED, service.getState());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hud = new StandInHud(device, "H100", "1.0", "3.1", "2.2.1");
        // A refused link still lets connect return true, because the failure only arrives later as
        // the failed event, and no frame ever reaches the HUD.
        hud.refuse();
        assertTrue(service.connect(device, connectListener()));
        idleUntil(() -> events.contains("failed 连接断开"));
        assertEquals(BluetoothChatService.STATE_DISCONNECTED, service.getState());
        assertTrue(hud.frames().isEmpty());
    }

    @Test
    public void reportsTheLinkLostWhenTheHudGoesAway() throws Exception {
        connect("2.2.1");
        // Stopping the HUD thread makes the service's pending read fail.
        hud.off();
        idleUntil(() -> events.contains("failed 连接断开"));
        assertEquals(BluetoothChatService.STATE_DISCONNECTED, service.getState());
        assertFalse(service.getSender().sendText("lost"));
        // sendText is refused even though the socket still reports connected, so the refusal comes
        // from the service's own state.
        assertTrue(hud.getSocket().isConnected());
    }

    @Test
    public void refusesWhenNotConnectedOrWithoutBuilder() throws Exception {
        BluetoothChatService idle = new BluetoothChatService();
        assertFalse(idle.getSender().sendText("x"));
        assertFalse(idle.getSender().sendLightAdjust(1));
        assertFalse(idle.getGeter().getHUDInfo(replies));
        assertFalse(idle.getGeter().getLightLevel(replies));

        connect("2.2.1");
        BuildByteMethod builder = service.getSender().dataBuilder;
        service.getSender().setDataBuilder(null);
        service.getGeter().setDataBuilder(null);
        assertFalse(service.getSender().sendText("x"));
        assertFalse(service.getSender().sendLightAdjust(1));
        assertFalse(service.getSender().upDateOta(new byte[10]));
        assertFalse(service.getGeter().getTPMSInfo(1, replies));
        service.getSender().setDataBuilder(builder);
        assertNothingSent();
    }

    @Test
    public void refusesACustomIconOver2401PixelsOrNone() throws Exception {
        connect("2.2.1");
        Sender sender = service.getSender();
        // 50×49 is 2450 pixels, over the 2401 (49×49) limit, so it is refused; 49×50 below is
        // refused the same way, and a null image is refused too.
        assertFalse(sender.sendCustomeCameraInformationWithType(100, 1, 60, JobsTest.bitmap(50, 49)));
        assertFalse(sender.sendCustomeCameraInformationWithType(100, 1, 60, null));
        assertFalse(sender.sendCustomNavigationInformationWithDirection(1, JobsTest.bitmap(49, 50), 10, "a", "b", 1, 1, 1));
        assertFalse(sender.sendCustomNavigationInformationWithDirection(1, null, 10, "a", "b", 1, 1, 1));
        assertNothingSent();
    }

    @Test
    public void splitsOtaIntoWholePacketsNumberedFromOne() throws Exception {
        connect("2.2.1");
        // An empty image counts as success but produces no packet.
        assertTrue(service.getSender().upDateOta(new byte[0]));
        assertNothingSent();
        // 8192 bytes become 2 packets; each starts with the packet count (2) and a 1-based index
        // as shorts, then 4096 data bytes and the 16-byte MD5 the HUD checks.
        assertTrue(service.getSender().upDateOta(new byte[2 * 4096]));
        for (int i = 0; i < 2; i++) {
            ByteBuffer packet = ByteBuffer.wrap(payload(hud.awaitFrame(0xF0, i)));
            assertEquals(2, packet.getShort());
            assertEquals(i + 1, packet.getShort());
            assertEquals(4096 + 16, packet.remaining());
        }
    }

    @Test
    public void mapsWheelsOneToFourAndSends255ForAnyOther() throws Exception {
        connect("2.2.1");
        // Wheels 1..4 go out as 0..3, while 0 and 5 both go out as 255.
        int[] wheels = {1, 2, 3, 4, 0, 5};
        for (int wheel : wheels)
            assertTrue(service.getGeter().getTPMSInfo(wheel, replies));
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < wheels.length; i++)
            sent.add(payload(hud.awaitFrame(0x0D, i))[0] & 0xff);
        assertEquals(Arrays.asList(0, 1, 2, 3, 255, 255), sent);
        // the HUD has no wheel 255 in its table, and its short answer is a failed read
        idleUntil(() -> replies.failed.size() == 6);
    }

    @Test
    public void dropsABadHeaderAndReportsShortRepliesAsFailed() throws Exception {
        connect("2.2.1");
        service.recevieDataListener = replies;
        byte[] bad = reply(0x51, (byte) 9);
        // Changing the first header byte makes the library drop this frame, so only the light
        // level 8 from the next reply is recorded.
        bad[0] = 0x5a;
        feed(bad);
        feed(reply(0x51, (byte) 8));
        idleUntil(() -> !replies.lights.isEmpty());
        assertEquals(List.of(8), replies.lights);

        // An info reply without hw, vision and prc fields, and a one-byte tyre reply shorter than
        // the 9-byte record, are both reported as failed, in arrival order.
        feed(reply(0x0E, "model:x".getBytes(StandardCharsets.UTF_8)));
        feed(reply(0x0D, (byte) 1));
        idleUntil(() -> replies.failed.size() == 2);
        assertEquals(Arrays.asList("info", "tpms"), replies.failed);
    }

    @Test
    public void picksV221ForPrc220And221AndV000ForAnyOther() throws Exception {
        connect("2.2.1");
        // 2.2.0 and 2.2.1 select V221Builder, while 2.2.2 and 1.0 fall back to V000Builder. The
        // wait relies on a new builder object being set even when its class is unchanged.
        String[] prcs = {"2.2.0", "2.2.2", "2.2.1", "1.0"};
        Class<?>[] builders = {V221Builder.class, V000Builder.class, V221Builder.class, V000Builder.class};
        for (int i = 0; i < prcs.length; i++) {
            BuildByteMethod before = service.geter.dataBuilder;
            feed(reply(0x0E, ("model:x,hw:y,vision:z,prc:" + prcs[i]).getBytes(StandardCharsets.UTF_8)));
            idleUntil(() -> service.geter.dataBuilder != before);
            assertEquals(builders[i], service.getSender().dataBuilder.getClass());
            assertEquals(builders[i], service.geter.dataBuilder.getClass());
        }
    }

    @Test
    public void oldFirmwareFramesRoadImageCancelTyreAndObdQueries() throws Exception {
        connect("1.0.0");
        assertTrue(service.getSender().cancelShowRoadImage());
        assertArrayEquals(new byte[]{0}, payload(hud.awaitFrame(0x04)));

        hud.setTyre(2, 7, 230, 25, 80);
        // Wheel 3 is sent as index 2, and the HUD's table has wheel 2 filled, so the 9-byte record
        // parses to 230 kPa.
        assertTrue(service.getGeter().getTPMSInfo(3, replies));
        assertArrayEquals(new byte[]{2}, payload(hud.awaitFrame(0x0D)));
        idleUntil(() -> replies.tpms != null);
        assertEquals(230, replies.tpms.getKPA());

        assertTrue(service.getGeter().getOBDInfo(1, "0105", replies));
        assertEquals("0105", new String(payload(hud.awaitFrame(0x0B)), StandardCharsets.UTF_8));
        idleUntil(() -> replies.obd != null);
        // The OBD reply holds the command byte 0x0B followed by "0105" in hex.
        assertTrue(replies.obd.contains("0B30313035"));

        // 4106 bytes split into 4096 and 10; each old-firmware packet adds 20 bytes, 4 leading
        // bytes plus the 16-byte MD5.
        assertTrue(service.getSender().upDateOta(new byte[4096 + 10]));
        assertEquals(4096 + 20, payload(hud.awaitFrame(0xF0)).length);
        assertEquals(10 + 20, payload(hud.awaitFrame(0xF0, 1)).length);
    }
}
