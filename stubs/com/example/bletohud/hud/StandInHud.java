package com.example.bletohud.hud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the HUD device, which these machines lack. It sits on the Robolectric shadow of
 * the device's RFCOMM socket: one thread of its own reads what the library writes, splits it into
 * frames (new ones by the A5 5A 37 C3 header and their length, old bodies by their leading 4-byte
 * length), keeps each frame in order and answers the queries in the new frame the library reads.
 */
public class StandInHud {

    private final String model, hw, vision, prc;
    private final BluetoothSocket socket;
    private final List<byte[]> frames = new ArrayList<>();
    private final Map<Integer, byte[]> tyres = new HashMap<>();
    private int light, speedRate;
    /** Whether the app has connected the socket; once it closes it again, the HUD's side ends. */
    private boolean linked;
    private final Thread thread = new Thread(this::run, "hud");

    public StandInHud(BluetoothDevice device, String model, String hw, String vision, String prc) throws IOException {
        this.model = model;
        this.hw = hw;
        this.vision = vision;
        this.prc = prc;
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        thread.start();
    }

    /** Fills the tyre table for wheel 0..3. */
    public synchronized void setTyre(int wheel, int id, int kpa, int temp, int vbat) {
        tyres.put(wheel, ByteBuffer.allocate(9).put((byte) wheel).putInt(id).putShort((short) kpa)
                .put((byte) temp).put((byte) vbat).array());
    }

    /** The link is refused: the app's connect fails (the shadow throws this for a closed socket). */
    public void refuse() throws IOException {
        shadowOf(socket).setConnectException(new IOException("HUD refused the link"));
        socket.close();
    }

    /** Switches the HUD off: its thread ends, and the library's blocked read then fails. */
    public void off() throws InterruptedException {
        thread.interrupt();
        thread.join();
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    /** Every frame received so far, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The command of a frame: byte 12 of a new frame, byte 4 of an old body. */
    public static int command(byte[] frame) {
        return (isNew(frame) ? frame[12] : frame[4]) & 0xff;
    }

    /** Waits up to five seconds for the next frame with this command after the first skip ones. */
    public synchronized byte[] awaitFrame(int command, int skip) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            int seen = 0;
            for (byte[] frame : frames)
                if (command(frame) == command && seen++ == skip)
                    return frame;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new AssertionError("the HUD got no frame 0x" + Integer.toHexString(command));
            wait(left);
        }
    }

    public byte[] awaitFrame(int command) throws InterruptedException {
        return awaitFrame(command, 0);
    }

    private static boolean isNew(byte[] frame) {
        return (frame[0] & 0xff) == 0xa5 && (frame[1] & 0xff) == 0x5a && (frame[2] & 0xff) == 0x37
                && (frame[3] & 0xff) == 0xc3;
    }

    private void run() {
        try {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            while (true) {
                byte[] head = new byte[8];
                readFully(in, head, 0, 4);
                int total;
                if (isNew(head)) {
                    readFully(in, head, 4, 4);
                    total = ByteBuffer.wrap(head, 4, 4).getInt() + 8;
                } else {
                    total = ByteBuffer.wrap(head, 0, 4).getInt();
                }
                byte[] frame = Arrays.copyOf(head, total);
                readFully(in, frame, isNew(head) ? 8 : 4, total - (isNew(head) ? 8 : 4));
                synchronized (this) {
                    frames.add(frame);
                    notifyAll();
                }
                byte[] reply = isNew(frame) ? answer(frame) : null;
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // interrupted by off(), or the app closed the link
        }
    }

    /**
     * Polls the pipe: the library writes without flushing, and a pipe's blocked reader or writer
     * only looks again once a second unless woken. Ends the link once the app has closed its socket.
     */
    private void readFully(InputStream in, byte[] b, int off, int len) throws IOException, InterruptedException {
        while (len > 0) {
            while (in.available() == 0) {
                linked |= socket.isConnected();
                if (linked && !socket.isConnected())
                    throw new IOException("the app closed the link");
                synchronized (in) {
                    in.notifyAll();
                }
                Thread.sleep(2);
            }
            int n = in.read(b, off, len);
            off += n;
            len -= n;
        }
    }

    /** The reply to a new frame, or null for a command that has none. */
    private synchronized byte[] answer(byte[] frame) {
        int command = command(frame);
        byte[] payload = Arrays.copyOfRange(frame, 13, frame.length - 8);
        switch (command) {
            case 0x0E:
                return reply(command, ("model:" + model + ",hw:" + hw + ",vision:" + vision + ",prc:" + prc)
                        .getBytes(StandardCharsets.UTF_8));
            case 0x11:
                light = payload[0] & 0xff;
                return null;
            case 0x10:
                speedRate = payload[0] & 0xff;
                return null;
            case 0x51:
                return reply(command, new byte[]{(byte) light});
            case 0x50:
                return reply(command, new byte[]{(byte) speedRate});
            case 0x0D:
                byte[] tyre = tyres.get(payload[0] & 0xff);
                return reply(command, tyre != null ? tyre : new byte[]{payload[0]});
            case 0x0B:
                // new firmware puts a one-byte run source before the command text
                boolean newFirmware = prc.equals("2.2.1") || prc.equals("2.2.0");
                return reply(command, Arrays.copyOfRange(payload, newFirmware ? 1 : 0, payload.length));
            case 0xEE:
                return reply(command, new byte[]{(byte) (payload.length == 0 ? 0x01 : 0x00)});
            case 0xF0:
                byte[] data = Arrays.copyOfRange(payload, 4, payload.length - 16);
                byte[] md5 = Arrays.copyOfRange(payload, payload.length - 16, payload.length);
                boolean ok;
                try {
                    ok = Arrays.equals(MessageDigest.getInstance("MD5").digest(data), md5);
                } catch (Exception e) {
                    ok = false;
                }
                return reply(command, new byte[]{payload[2], payload[3], (byte) (ok ? 0x00 : 0x01)});
            default:
                return null;
        }
    }

    /** A new frame: header, length, 4 reserved bytes, command, payload, 8 reserved bytes. */
    private static byte[] reply(int command, byte[] payload) {
        return ByteBuffer.allocate(21 + payload.length).putInt(0xa55a37c3).putInt(13 + payload.length)
                .putInt(0).put((byte) command).put(payload).array();
    }
}
