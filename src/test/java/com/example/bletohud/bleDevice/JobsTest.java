/*
 * Exercises each HUD job through the public Sender, Geter and service calls against StandInHud. It
 * checks both the exact bytes the HUD received and what reaches the listeners. Every test begins
 * with connect(prc), which also settles the frame builder. Frames are then fetched with
 * hud.awaitFrame(command, n), where n counts frames with that command from 0, and sliced with
 * payload(), which drops the 13 leading and 8 trailing bytes of a new-format frame. Old-firmware
 * frames have no such wrapping and are compared whole.
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.bletohud.bleDevice.byteBuilder.V000Builder;
import com.example.bletohud.bleDevice.byteBuilder.V221Builder;
import com.example.bletohud.hud.StandInHud;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One test a job of shared/jobs.md, through the library as an app calls it.
 */
public class JobsTest extends HudTestBase {

    /**
     * The first four bytes of any PNG file; tests look for them to confirm a picture went out
     * PNG-encoded at the expected offset.
     */
    static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * The pixels are blank; the tests check only sizes, offsets and encoding.
     */
    static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes bytes from (inclusive) to to (exclusive) as UTF-8.
     */
    static String text(byte[] bytes, int from, int to) {
        return new String(Arrays.copyOfRange(bytes, from, to), StandardCharsets.UTF_8);
    }

    @Test
    public void connectsAndPicksTheBuilderFromTheReportedPrc() throws Exception {
        connect("2.2.1");
        assertEquals(BluetoothChatService.STATE_CONNECTED, service.getState());
        idleUntil(() -> events.size() == 3);
        // The three connect callbacks arrive in this order, the last one carrying the shadow
        // device's name.
        assertEquals(Arrays.asList("connecting", "success " + ADDRESS, "device HUD " + ADDRESS), events);
        // The 0x0E info query is the first frame sent after connecting.
        assertEquals(0x0E, (int) commands().get(0));
        // prc 2.2.1 selects V221Builder; the 1.0.0 HUD below selects V000Builder.
        assertTrue(service.getSender().dataBuilder instanceof V221Builder);

        // connecting again while connected: the replaced thread, once its read fails, leaves the new link up
        Field field = BluetoothChatService.class.getDeclaredField("mConnectedThread");
        // mConnectedThread is private, so reflection fetches the thread the second connect
        // replaces.
        field.setAccessible(true);
        Thread replaced = (Thread) field.get(service);
        // newHud resets the shadow sockets, so the second connect gets a fresh socket and a HUD
        // reporting older firmware.
        newHud("1.0.0");
        assertTrue(service.connect(device, connectListener()));
        // The builder turning into V000Builder shows that the new link's 0x0E reply was handled.
        idleUntil(() -> service.getSender().dataBuilder instanceof V000Builder);
        replaced.join(5000);
        assertFalse(replaced.isAlive());
        // The second connect adds three events, making six, and none of them may be the disconnect
        // failure.
        idleUntil(() -> events.size() == 6);
        assertFalse(events.contains("failed 连接断开"));
        assertEquals(BluetoothChatService.STATE_CONNECTED, service.getState());
    }

    @Test
    public void stopClosesTheSocketAndReportsTheLinkDown() throws Exception {
        connect("2.2.1");
        service.stop();
        // stop() closes the HUD's socket at once.
        assertFalse(hud.getSocket().isConnected());
        // a send before the read fails finds no connection thread; the sender thread lives on
        service.getSender().sentHeart();
        // The disconnect is reported through onConnectFailed with this message once the reader's
        // blocked read fails.
        idleUntil(() -> events.contains("failed 连接断开"));
        assertEquals(BluetoothChatService.STATE_DISCONNECTED, service.getState());
        // Once the state is disconnected, sends return false.
        assertFalse(service.getSender().sendText("after stop"));

        // stopped before its thread has made the socket, the link is not made behind the app's back
        newHud("2.2.1");
        synchronized (ShadowBluetoothDevice.class) {  // the host makes a socket under this lock
            assertTrue(service.connect(device, connectListener()));
            // stop() lands while the connect thread waits on that lock, before any socket exists.
            service.stop();
        }
        // The cancelled connect adds a second disconnect report, and the state stays disconnected.
        idleUntil(() -> Collections.frequency(events, "failed 连接断开") == 2);
        assertEquals(BluetoothChatService.STATE_DISCONNECTED, service.getState());
        newHud("2.2.1");
        assertTrue(service.connect(device, connectListener()));
        hud.awaitFrame(0x0E);  // written by the same sender thread as the send after stop()
    }

    @Test
    public void readsHudInfo() throws Exception {
        connect("2.2.1");
        // getHUDInfo sends the 0x0E query; the HUD answers with the strings given to newHud.
        assertTrue(service.getGeter().getHUDInfo(replies));
        idleUntil(() -> replies.info != null);
        assertEquals("H100", replies.info.getModel());
        assertEquals("1.0", replies.info.getHw());
        assertEquals("3.1", replies.info.getVision());
        assertEquals("2.2.1", replies.info.getPrc());
    }

    @Test
    public void showsAndClearsText() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sendText("限速 60"));
        byte[] frame = hud.awaitFrame(0x06);
        // The text starts 9 bytes into the payload, after its fixed fields, and runs to the
        // payload's end with no terminator.
        assertEquals("限速 60", text(payload(frame), 9, payload(frame).length));
        assertTrue(service.getSender().cancelShowText());
        // The clear command carries only the 9 fixed bytes.
        assertEquals(9, payload(hud.awaitFrame(0x07)).length);
    }

    @Test
    public void setsTheClock() throws Exception {
        connect("2.2.1");
        // Truncated to whole seconds because the frame has no sub-second field, so the decoded
        // time may equal this value but not precede it.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertTrue(service.getSender().sendTime());
        ByteBuffer date = ByteBuffer.wrap(payload(hud.awaitFrame(0x05)));
        Calendar sent = Calendar.getInstance();
        sent.clear();
        // Calendar months start at 0, hence the -1 on the month byte.
        sent.set(date.getShort(), date.get() - 1, date.get(), date.get(), date.get(), date.get());
        assertTrue(sent.getTimeInMillis() >= before && sent.getTimeInMillis() <= System.currentTimeMillis());
    }

    @Test
    public void sendsAnIncomingCall() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sendPhoneWithName(2, "Alice", "10086"));
        ByteBuffer call = ByteBuffer.wrap(payload(hud.awaitFrame(0x0C)));
        // The payload starts with the call type as a 4-byte int.
        assertEquals(2, call.getInt());
        // With type 2 only the number follows, NUL-terminated and running to the payload's end.
        assertEquals("10086\0", text(call.array(), 4, call.limit()));
        assertTrue(service.getSender().sendPhoneWithName(1, "Alice", ""));
        // The second 0x0C frame: type 1 with an empty number puts "Alice" and a NUL at payload
        // bytes 4 to 9.
        assertEquals("Alice\0", text(payload(hud.awaitFrame(0x0C, 1)), 4, 10));
    }

    @Test
    public void upgradesFirmwareInNumberedPacketsEachAcked() throws Exception {
        connect("2.2.1");
        // 2 * 4096 + 100 bytes splits into three packets of 4096, 4096 and 100 data bytes.
        byte[] image = new byte[2 * 4096 + 100];
        new Random(1).nextBytes(image);
        // upDateOta takes no listener, so acks reach whatever recevieDataListener holds.
        service.recevieDataListener = replies;
        assertTrue(service.getSender().upDateOta(image));
        for (int i = 0; i < 3; i++) {
            ByteBuffer packet = ByteBuffer.wrap(payload(hud.awaitFrame(0xF0, i)));
            // Each packet payload holds the packet count (2 bytes), a 1-based index (2 bytes), the
            // data slice and then that slice's 16-byte MD5.
            assertEquals(3, packet.getShort());
            assertEquals(i + 1, packet.getShort());
            byte[] data = new byte[packet.remaining() - 16];
            packet.get(data);
            assertArrayEquals(Arrays.copyOfRange(image, i * 4096, Math.min(image.length, (i + 1) * 4096)), data);
            byte[] md5 = new byte[16];
            packet.get(md5);
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md5);
        }
        idleUntil(() -> replies.ota.size() == 3);
        assertTrue(replies.ota.stream().allMatch(o -> o.isSuccess()));

        byte[] bad = hud.awaitFrame(0xF0).clone();
        // Index 20 is 12 header bytes + 1 command byte + 4 count and index bytes + 3, so it is
        // data byte 3; flipping one of its bits breaks the MD5 match.
        bad[20] ^= 1;
        // Sends the tampered frame as it is; the HUD's fourth ack must report failure.
        service.write(bad);
        idleUntil(() -> replies.ota.size() == 4);
        assertFalse(replies.ota.get(3).isSuccess());
    }

    @Test
    public void sendsAHeartbeat() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sentHeart());
        // The heartbeat payload is two 0xFF bytes.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xff}, payload(hud.awaitFrame(0x02)));
    }

    @Test
    public void sendsSpeedCameras() throws Exception {
        connect("2.2.1");
        Sender sender = service.getSender();
        assertTrue(sender.sendListCameraInformation(new CamerasInfo[]{new CamerasInfo(1, 60, 300), new CamerasInfo(2, 80, 1200)}));
        // Each camera takes 4 bytes: type, distance as two bytes (300 = 01 2C, 1200 = 04 B0), then
        // speed.
        assertArrayEquals(new byte[]{1, 0x01, 0x2C, 60, 2, 0x04, (byte) 0xB0, 80}, payload(hud.awaitFrame(0x01)));
        assertTrue(sender.sendOneCameraInformation(150, 3, 70));
        // The second 0x01 frame is compared whole with no new-format wrapping: length 9, command
        // 1, then 150 in one byte, 70 in two bytes and 3 in one byte.
        assertArrayEquals(new byte[]{0, 0, 0, 9, 1, (byte) 150, 0, 70, 3}, hud.awaitFrame(0x01, 1));
        assertTrue(sender.sendCustomeCameraInformationWithType(200, 4, 90, bitmap(49, 49)));
        ByteBuffer custom = ByteBuffer.wrap(payload(hud.awaitFrame(0x41)));
        assertEquals((byte) 200, custom.get());
        assertEquals(4, custom.getShort());
        assertEquals(90, custom.get());
        // remaining() is read before getInt() advances, so minus 4 gives the bytes after the int,
        // i.e. the PNG's length.
        assertEquals(custom.remaining() - 4, custom.getInt());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOfRange(custom.array(), 8, 12));
    }

    @Test
    public void showsAPictureCentredAndClearsIt() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sendImg(bitmap(200, 100)));
        ByteBuffer img = ByteBuffer.wrap(payload(hud.awaitFrame(0x08)));
        // 200x100 centred in the 320x160 area: x = (320 - 200) / 2 = 60 and y = (160 - 100) / 2 =
        // 30.
        assertEquals(60, img.getShort());
        assertEquals(30, img.getShort());
        Bitmap png = BitmapFactory.decodeByteArray(img.array(), 4, img.remaining());
        // The picture already fits, so it goes out at its own size.
        assertEquals(200, png.getWidth());
        assertEquals(100, png.getHeight());
        assertTrue(service.getSender().clearImg());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0}, payload(hud.awaitFrame(0x09)));
    }

    @Test
    public void sendsAndCancelsAJunctionImage() throws Exception {
        connect("2.2.1");
        Sender sender = service.getSender();
        assertTrue(sender.sendRoadImageWithPositionX(10, 20, bitmap(100, 80)));
        byte[] road = payload(hud.awaitFrame(0x03));
        // X and Y are two bytes each, followed directly by the PNG.
        assertArrayEquals(new byte[]{0, 10, 0, 20}, Arrays.copyOf(road, 4));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOfRange(road, 4, 8));
        assertTrue(sender.sendCancleRoadImageWithPositionX());
        assertArrayEquals(new byte[]{0, 0, 0, 0}, payload(hud.awaitFrame(0x04)));
        assertTrue(sender.cancelShowRoadImage());
        // Both cancel calls use command 0x04; they differ only in a four-byte versus a one-byte
        // zero payload.
        assertArrayEquals(new byte[]{0}, payload(hud.awaitFrame(0x04, 1)));
    }

    @Test
    public void sendsNavigation() throws Exception {
        connect("2.2.1");
        Sender sender = service.getSender();
        assertTrue(sender.sendNavigationInformationWithDirection(3, 500, "Main St", "2 km", 3725, 2000, 40));
        ByteBuffer nav = ByteBuffer.wrap(payload(hud.awaitFrame(0x00)));
        assertEquals(3, nav.get());
        assertEquals(500, nav.getInt());
        // Strings go out as a length byte followed by UTF-8. Argument order is evaluated left to
        // right, so from is taken before get() moves past the length byte. The fourth argument
        // comes first in the payload.
        assertEquals("2 km", text(nav.array(), nav.position() + 1, nav.position() + 1 + nav.get()));
        // Skips the 4 bytes of "2 km", because get() already moved past the length byte.
        nav.position(nav.position() + 4);
        assertEquals("Main St", text(nav.array(), nav.position() + 1, nav.position() + 1 + nav.get()));
        nav.position(nav.position() + 7);
        // 3725 is split as 1 * 3600 + 2 * 60 + 5: a two-byte 1, then one-byte 2 and 5.
        assertEquals(1, nav.getShort());
        assertEquals(2, nav.get());
        assertEquals(5, nav.get());
        assertEquals(2000, nav.getInt());
        assertEquals(40, nav.getShort());

        assertTrue(sender.sendCustomNavigationInformationWithDirection(7, bitmap(40, 40), 900, "Cur", "Next", 65, 3000, 2));
        ByteBuffer custom = ByteBuffer.wrap(payload(hud.awaitFrame(0x40)));
        assertEquals(7, custom.get());
        int png = custom.getInt();
        // Skips the PNG using the length read just before it.
        custom.position(custom.position() + png);
        assertEquals(900, custom.getInt());
        // As in the plain frame, the fifth argument's string precedes the other one.
        assertEquals("Next", text(custom.array(), custom.position() + 1, custom.position() + 1 + custom.get()));
        assertTrue(sender.sendNavigationHold());
        // sendNavigationHold sends two zero bytes under 0x42.
        assertArrayEquals(new byte[]{0, 0}, payload(hud.awaitFrame(0x42)));
    }

    @Test
    public void setsBrightnessAndReadsItBack() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sendLightAdjust(200));
        hud.awaitFrame(0x11);
        assertTrue(service.getGeter().getLightLevel(replies));
        idleUntil(() -> !replies.lights.isEmpty());
        // The level set under 0x11 comes back unchanged in a single callback.
        assertEquals(List.of(200), replies.lights);
    }

    @Test
    public void setsSpeedRateAndReadsItBack() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().setSpeedAdj(200));
        // The speed rate is set under 0x10 before it is read back.
        hud.awaitFrame(0x10);
        assertTrue(service.getGeter().getSpeedRate(replies));
        idleUntil(() -> replies.rate != null);
        assertEquals(200, (int) replies.rate);
    }

    @Test
    public void setsBluetoothPowerOnState() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().setBTPowerWithState(1));
        // The state goes out as a single byte.
        assertArrayEquals(new byte[]{1}, payload(hud.awaitFrame(0xE0)));
    }

    @Test
    public void sendsCustomData() throws Exception {
        connect("2.2.1");
        assertTrue(service.getSender().sendDiyData("diy", replies));
        idleUntil(() -> replies.diy != null);
        // A non-empty and an empty text each yield a different status string through onGetDiyData.
        assertEquals("发送自定义数据成功", replies.diy);
        replies.diy = null;
        assertTrue(service.getSender().sendDiyData("", replies));
        idleUntil(() -> replies.diy != null);
        assertEquals("发送自定义数据失败", replies.diy);
        assertTrue(service.getSender().sendCustomData("abc"));
        // The third 0xEE frame the HUD received starts with the raw text.
        assertEquals("abc", text(payload(hud.awaitFrame(0xEE, 2)), 0, 3));
    }

    @Test
    public void readsTyrePressure() throws Exception {
        connect("2.2.1");
        // Primes the HUD's reply; each field must come back unchanged, including the full 32-bit
        // ID.
        hud.setTyre(1, 0x12345678, 250, 30, 90);
        assertTrue(service.getGeter().getTPMSInfo(2, replies));
        idleUntil(() -> replies.tpms != null);
        assertEquals(1, replies.tpms.getPOS());
        assertEquals(0x12345678, replies.tpms.getID());
        assertEquals(250, replies.tpms.getKPA());
        assertEquals(30, replies.tpms.getTEMP());
        assertEquals(90, replies.tpms.getVBAT());
    }

    @Test
    public void queriesObd() throws Exception {
        connect("2.2.1");
        assertTrue(service.getGeter().getOBDInfo(5, "010C", replies));
        byte[] query = payload(hud.awaitFrame(0x0B));
        // The query payload is the first argument as one byte, then the command string.
        assertEquals(5, query[0]);
        assertEquals("010C", text(query, 1, query.length));
        idleUntil(() -> replies.obd != null);
        // onGetOBD receives the whole reply frame as upper-case hex, and the HUD's reply carries
        // the query string under 0x0B.
        assertEquals(AesUtil.parseByte2HexStr(reply(0x0B, "010C".getBytes(StandardCharsets.UTF_8))), replies.obd);
    }

    @Test
    public void reassemblesRepliesSplitAcrossReadsOrSharingOne() throws Exception {
        connect("2.2.1");
        // Unrequested frames are delivered to recevieDataListener.
        service.recevieDataListener = replies;
        byte[] three = reply(0x51, (byte) 3);
        // 10 bytes are fewer than the 12-byte header, so the reader must keep them until the rest
        // arrives.
        feed(Arrays.copyOf(three, 10));
        feed(Arrays.copyOfRange(three, 10, three.length));
        idleUntil(() -> replies.lights.size() == 1);
        // Two frames arriving in one write must both be delivered, in order.
        feed(service.byteMerger(reply(0x51, (byte) 4), reply(0x51, (byte) 5)));
        idleUntil(() -> replies.lights.size() == 3);
        assertEquals(List.of(3, 4, 5), replies.lights);
    }

    @Test
    public void oldFirmwareGetsOldBodiesAndLacksNewCommands() throws Exception {
        connect("1.0.0");
        Sender sender = service.getSender();
        assertTrue(sender.dataBuilder instanceof V000Builder);
        assertTrue(sender.sendText("hi"));
        // Old text body: total length 16, command 6, fixed fields, then the raw text, with no
        // header, trailer or terminator.
        assertArrayEquals(new byte[]{0, 0, 0, 16, 6, 0, 60, 0, 20, 3, 0, -1, -1, -1, 'h', 'i'}, hud.awaitFrame(0x06));
        assertTrue(sender.sendTime());
        byte[] clock = hud.awaitFrame(0x05);
        // 4 length bytes + 1 command byte + 7 date bytes = 12.
        assertEquals(12, clock.length);
        // The year sits at offset 5, right after the length and the command.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ByteBuffer.wrap(clock, 5, 2).getShort());
        assertTrue(sender.sendPhoneWithName(1, "Bob", ""));
        byte[] call = hud.awaitFrame(0x0C);
        // Old call frames have a fixed size of 70 bytes, with the name at offset 6.
        assertEquals(70, call.length);
        assertEquals("Bob", text(call, 6, 9));
        assertTrue(sender.sentHeart());
        // Old heartbeat: length 6, command 2 and one zero byte.
        assertArrayEquals(new byte[]{0, 0, 0, 6, 2, 0}, hud.awaitFrame(0x02));
        assertTrue(sender.sendNavigationInformationWithDirection(3, 500, "Main St", "2 km", 3725, 2000, 40));
        byte[] nav = hud.awaitFrame(0x00);
        // Old navigation frames have a fixed size of 180 bytes, with the strings at fixed offsets
        // 10 and 90.
        assertEquals(180, nav.length);
        assertEquals("2 km", text(nav, 10, 14));
        assertEquals("Main St", text(nav, 90, 97));
        assertTrue(sender.sendImg(bitmap(200, 100)));
        byte[] img = hud.awaitFrame(0x08);
        // Same centring as the new format (60, 30), but at offset 5, right after the length and
        // the command.
        assertArrayEquals(new byte[]{0, 60, 0, 30}, Arrays.copyOfRange(img, 5, 9));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOfRange(img, 9, 13));

        // V000Builder has none of these commands: each call returns false and sends nothing.
        assertFalse(sender.sendLightAdjust(3));
        assertFalse(sender.setSpeedAdj(3));
        assertFalse(sender.sendNavigationHold());
        assertFalse(sender.sendDiyData("x", replies));
        assertFalse(service.getGeter().getSpeedRate(replies));
        // Only the 0x0E query and the six accepted sends reached the HUD, in order.
        assertEquals(Arrays.asList(0x0E, 0x06, 0x05, 0x0C, 0x02, 0x00, 0x08), commands());
    }
}
