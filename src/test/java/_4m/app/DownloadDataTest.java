package _4m.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** DownloadData's readers, which DownloadTrack uses on one stream: lines, then raw key bytes. */
public class DownloadDataTest {
    static InputStream failing(byte[] first) {
        return new InputStream() {
            int i = 0;
            public int read() throws IOException {
                if (i < first.length) return first[i++] & 0xff;
                throw new IOException("connection reset");
            }
        };
    }

    @Test
    public void linesThenRawBytesFromOneStream() {
        InputStream in = new ByteArrayInputStream("url\r\nid\n\u0001\u0002\u0003".getBytes());
        assertEquals("url", DownloadData.readLine(in));
        assertEquals("id", DownloadData.readLine(in));
        assertArrayEquals(new byte[] {1, 2}, DownloadData.readFully(in, 2, 0));
        assertArrayEquals(new byte[] {3}, DownloadData.readFully(in, 256, 0));
        assertNull(DownloadData.readFully(in, 8, 0));
        assertNull(DownloadData.readLine(in));
    }

    @Test
    public void aLastLineWithoutNewlineAndTheEndOfTheStream() {
        InputStream in = new ByteArrayInputStream("last".getBytes());
        assertEquals("last", DownloadData.readLine(in));
        assertNull(DownloadData.readLine(in));
        assertNull(DownloadData.readBytes(in, 10));
    }

    @Test
    public void readBytesGivesWhatIsThereUpToMax() {
        InputStream in = new ByteArrayInputStream(new byte[] {9, 8, 7, 6, 5});
        assertArrayEquals(new byte[] {9, 8, 7}, DownloadData.readBytes(in, 3));
        assertArrayEquals(new byte[] {6, 5}, DownloadData.readBytes(in, 3));
        assertNull(DownloadData.readBytes(in, 3));
    }

    @Test
    public void aFailingStreamGivesNull() {
        assertNull(DownloadData.readFully(failing(new byte[] {1, 2}), 4, 0));
        assertNull(DownloadData.readBytes(failing(new byte[0]), 4));
        assertNull(DownloadData.readLine(failing("par".getBytes())));
    }
}
