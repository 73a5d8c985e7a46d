// Not a JieLi class: the wire format on AE01/AE02 that the JieLi SDK stand-ins (RcspAuth, WatchOpImpl,
// BluetoothOTAManager) and the stand-in companion device share. It is this project's own, written from
// what the callers send and expect: a frame is [op][payload length, 2 bytes big-endian][payload], and
// the device answers a request with op | 0x80 and a status byte (0 = done) or the asked-for data.
package com.jieli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInWire {
    public static final int AUTH = 0x01;
    public static final int FILE_BEGIN = 0x02;
    public static final int FILE_DATA = 0x03;
    public static final int FILE_END = 0x04;
    public static final int SELECT_DIAL = 0x05;
    public static final int SELECT_BACKGROUND = 0x06;
    public static final int MESSAGE = 0x07;
    public static final int QUERY_UPDATE = 0x08;
    public static final int ANSWER = 0x80;
    /** The name under which firmware goes to the device. */
    public static final String FIRMWARE = "/firmware.ufw";
    private static final int BLOCK = 4096;

    private StandInWire() {}

    public static byte[] frame(int op, byte[] payload) {
        byte[] out = new byte[3 + payload.length];
        out[0] = (byte) op;
        out[1] = (byte) (payload.length >> 8);
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        return out;
    }

    public static int op(byte[] frame) {
        return frame.length < 3 ? -1 : frame[0] & 0xFF;
    }

    public static byte[] payload(byte[] frame) {
        return frame.length < 3 ? new byte[0] : Arrays.copyOfRange(frame, 3, frame.length);
    }

    /** The status byte of an answer; -1 when it has none. */
    public static int status(byte[] payload) {
        return payload.length == 0 ? -1 : payload[0] & 0xFF;
    }

    /** The file's bytes, or null when it is missing, empty or unreadable. */
    public static byte[] readFile(String path) {
        try {
            File file = new File(path);
            if (!file.isFile() || file.length() == 0) return null;
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public interface Sender { boolean send(byte[] frame); }

    public interface Answer { void onAnswer(byte[] payload); }

    public interface Progress { void onProgress(float percent); }

    /** Requests sent through a Sender, each waiting for the device's answer to its op. */
    public static final class Exchange {
        private final Sender sender;
        private final Map<Integer, Answer> pending = new ConcurrentHashMap<>();

        public Exchange(Sender sender) {
            this.sender = sender;
        }

        /** False when the write is refused; the answer then never comes. */
        public boolean request(int op, byte[] payload, Answer answer) {
            pending.put(op, answer);
            if (sender.send(frame(op, payload))) return true;
            pending.remove(op);
            return false;
        }

        public boolean request(int op, String text, Answer answer) {
            return request(op, text.getBytes(StandardCharsets.UTF_8), answer);
        }

        /** Sends a file as FILE_BEGIN, FILE_DATA blocks and FILE_END; the device answers FILE_END. */
        public boolean sendFile(String name, byte[] data, Progress progress, Answer answer) {
            if (!sender.send(frame(FILE_BEGIN, name.getBytes(StandardCharsets.UTF_8)))) return false;
            for (int start = 0; start < data.length; start += BLOCK) {
                int end = Math.min(start + BLOCK, data.length);
                if (!sender.send(frame(FILE_DATA, Arrays.copyOfRange(data, start, end)))) return false;
                progress.onProgress(end * 100f / data.length);
            }
            return request(FILE_END, new byte[0], answer);
        }

        /** Hands a frame from the device to the request waiting for it. */
        public void receive(byte[] frame) {
            Answer answer = pending.remove(op(frame) & ~ANSWER);
            if (answer != null) answer.onAnswer(payload(frame));
        }
    }
}
