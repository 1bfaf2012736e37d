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
    static final byte[] KEY = new byte[256], NONCE = "12345678".getBytes();
    static {
        for (int i = 0; i < 256; i++) KEY[i] = (byte) (i * 7);
    }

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
        for (int i = 0; i < pcm.length; i += 2) if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000) loud++;
        assertTrue("not silence", loud > pcm.length / 8);
    }

    @Test
    public void initTrackFailsOnDataUnderTheWrongKey() throws Exception {
        byte[] file = track("1002.ogg");
        byte[] otherKey = KEY.clone();
        otherKey[0]++;
        int[] info = (int[]) call("initTrack", Player.kv(file, KEY, NONCE), otherKey, NONCE, 16384, file.length, 300000);
        assertEquals(-1, info[0]);
        assertNotNull(info);
    }
}
