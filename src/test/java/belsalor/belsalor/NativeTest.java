package belsalor.belsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import standin.MusicServer;

/** hello-jni's natives, as Player declares them. */
public class NativeTest {
    /**
     * One fixed key and nonce serve every test; per-segment keys differ from KEY only in byte 0,
     * as key shows.
     */
    static final byte[] KEY = new byte[256], NONCE = "12345678".getBytes();
    static {
        for (int i = 0; i < 256; i++) KEY[i] = (byte) (i * 7);
    }

    /**
     * Invokes the first declared method of Player with that name, whatever its access, with no
     * receiver, so it must be static; overloads are not told apart, and the arguments must fit its
     * parameters.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Player.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] track(String file) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/standin/media", file));
    }

    /** All PCM the decoder gives after initTrack, feeding nothing more. */
    static byte[] drain() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // A null data buffer asks only for what the decoder still holds, and the loop ends at the
        // first null part.
        for (byte[] part = (byte[]) call("getPCMData", -1, 2000, null, 0, null, null); part != null;
             part = (byte[]) call("getPCMData", -1, 2000, null, 0, null, null))
            pcm.write(part);
        return pcm.toByteArray();
    }

    @Test
    public void kvGivesItsInputBackAndFailsUnderAnotherKey() {
        byte[] data = "segment data that the cache keeps".getBytes();
        byte[] sealed = Player.kv(data, KEY, NONCE);
        assertFalse(Arrays.equals(data, sealed));
        assertArrayEquals(data, Player.kv(sealed, KEY, NONCE));
        byte[] otherKey = KEY.clone();
        otherKey[100]++;
        assertFalse(Arrays.equals(data, Player.kv(sealed, otherKey, NONCE)));
        assertFalse(Arrays.equals(data, Player.kv(sealed, KEY, "87654321".getBytes())));
        // the stand-in server encrypts with the same cipher
        assertArrayEquals(sealed, MusicServer.kv(data, KEY, NONCE, 0));
    }

    @Test
    public void decodesAnEncryptedOggVorbisTrackToItsFullLength() throws Exception {
        byte[] file = track("1001.ogg");
        int[] info = (int[]) call("initTrack", Player.kv(file, KEY, NONCE), KEY, NONCE, 16384, file.length, 300000);
        assertEquals(0, info[0]);
        assertEquals(2, info[1]);
        assertEquals(44100, info[2]);
        assertTrue("duration " + info[3], Math.abs(info[3] - 10000) < 500);
        byte[] pcm = drain();
        // ten seconds of 16-bit stereo, within a packet
        assertTrue("pcm " + pcm.length, Math.abs(pcm.length - 10 * 44100 * 4) <= 2048 * 4);
        assertEquals(file.length, (int) (Integer) call("getOggPos"));
        int loud = 0;
        // Reads each little-endian 16-bit sample; there are pcm.length / 2 samples, so more than
        // pcm.length / 8 loud ones means over a quarter of them.
        for (int i = 0; i < pcm.length; i += 2) if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000) loud++;
        assertTrue("not silence", loud > pcm.length / 8);
    }

    /** Segment n of the file, encrypted under its own key, as the server sends it. */
    static byte[][] segments(byte[] file) {
        // Rounds up: a file of 150000 bytes gives 3 segments, the last one 18928 bytes long.
        byte[][] out = new byte[(file.length + SEGMENT - 1) / SEGMENT][];
        for (int n = 0; n < out.length; n++)
            out[n] = Player.kv(Arrays.copyOfRange(file, n * SEGMENT, Math.min(file.length, (n + 1) * SEGMENT)), key(n), NONCE);
        return out;
    }

    static final int SEGMENT = 65536;

    /**
     * Segment n's key is KEY with byte 0 set to n, which is what both segments and feed use for
     * that segment.
     */
    static byte[] key(int n) {
        byte[] key = KEY.clone();
        key[0] = (byte) n;
        return key;
    }

    /** Feeds segments from..end, the first from offset, and returns all PCM after that. */
    static byte[] feed(byte[][] segments, int from, int offset) throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int n = from; n < segments.length; n++) {
            // Only the first segment fed starts at the given offset, and a null part, meaning no
            // PCM yet, is skipped.
            byte[] part = (byte[]) call("getPCMData", -1, 2000, segments[n], n == from ? offset : 0, key(n), NONCE);
            if (part != null) pcm.write(part);
        }
        pcm.write(drain());
        return pcm.toByteArray();
    }

    @Test
    public void decodesSegmentsFedInPiecesAndFromAnOffsetAfterSetOggPos() throws Exception {
        byte[] file = track("1005.ogg");
        byte[][] segments = segments(file);
        // the first segment arrives in part, the rest of it later from the offset already fed
        int[] info = (int[]) call("initTrack", Arrays.copyOf(segments[0], 61384), key(0), NONCE, 16384, file.length, 300000);
        assertEquals(0, info[0]);
        byte[] whole = feed(segments, 0, 61384);
        assertTrue("pcm " + whole.length, Math.abs(whole.length - 10 * 44100 * 4) <= 2048 * 4);
        assertEquals(file.length, (int) (Integer) call("getOggPos"));

        // a seek: continue at absolute offset p + 16384, resyncing on the next page
        int absolute = 100000;
        call("clearBuffer");
        call("setOggPos", absolute - 16384);
        // With absolute = 100000, feeding starts in segment 1 at offset 34464, and setOggPos gets
        // 83616.
        byte[] tail = feed(segments, absolute / SEGMENT, absolute % SEGMENT);
        assertEquals(file.length, (int) (Integer) call("getOggPos"));
        // The tail should be roughly half the track and, once resynced, identical byte for byte to
        // the end of the full decode.
        assertTrue("tail " + tail.length, tail.length > whole.length * 4 / 10 && tail.length < whole.length * 6 / 10);
        assertArrayEquals(Arrays.copyOfRange(whole, whole.length - tail.length, whole.length), tail);
    }

    @Test
    public void initTrackFailsOnDataUnderTheWrongKey() throws Exception {
        byte[] file = track("1002.ogg");
        byte[] otherKey = KEY.clone();
        otherKey[0]++;
        int[] info = (int[]) call("initTrack", Player.kv(file, KEY, NONCE), otherKey, NONCE, 16384, file.length, 300000);
        // info[0] is 0 on success, as in the tests above, and -1 when the key does not decrypt the
        // data.
        assertEquals(-1, info[0]);
        assertNotNull(info);
    }
}
