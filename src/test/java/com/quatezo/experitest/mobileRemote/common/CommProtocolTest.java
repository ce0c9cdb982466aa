/*
 * Checks that CommProtocol's Decoder rebuilds a frame written by its Encoder in two cases. In the
 * first, the frame's bytes reach one decoder in three separate calls. In the second, text comes
 * before the frame in the stream. Each test builds the frame with frame(), feeds slices of it
 * through decode(), checks the boolean returned by each call, and then compares the decoded
 * content type and payload.
 */
package com.quatezo.experitest.mobileRemote.common;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommProtocolTest {

    /**
     * Holds 200 bytes with values 0 to 199 cast to byte, so a dropped, repeated or misplaced byte
     * changes the compared array.
     */
    static final byte[] PAYLOAD = new byte[200];

    static {
        for (int i = 0; i < PAYLOAD.length; i++) {
            PAYLOAD[i] = (byte) i;
        }
    }

    static byte[] frame(String prefix) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix.getBytes("UTF-8"));
        new CommProtocol.Encoder(out).encode(PAYLOAD, Commands.ContentTypes.PNG_CONTENT_TYPE);
        return out.toByteArray();
    }

    /**
     * Wraps a copy of data[from, to) in a new stream on each call, so any progress between calls
     * must live in the decoder itself.
     */
    static boolean decode(CommProtocol.Decoder decoder, byte[] data, int from, int to) throws IOException {
        return decoder.decode(new ByteArrayInputStream(Arrays.copyOfRange(data, from, to)));
    }

    @Test
    public void decodesFrameArrivingOverSeveralReads() throws IOException {
        byte[] data = frame("");
        CommProtocol.Decoder decoder = new CommProtocol.Decoder();
        // The frame is split at 10 and 100, and the tests expect only the call that delivers the
        // last bytes to report a complete frame.
        assertFalse(decode(decoder, data, 0, 10));
        assertFalse(decode(decoder, data, 10, 100));
        assertTrue(decode(decoder, data, 100, data.length));
        assertEquals(Commands.ContentTypes.PNG_CONTENT_TYPE, decoder.getContentType());
        assertArrayEquals(PAYLOAD, decoder.getData());
    }

    @Test
    public void skipsStrayBytesBeforeFrame() throws IOException {
        byte[] data = frame("##$$ noise ###");
        CommProtocol.Decoder decoder = new CommProtocol.Decoder();
        assertTrue(decode(decoder, data, 0, data.length));
        assertEquals(Commands.ContentTypes.PNG_CONTENT_TYPE, decoder.getContentType());
        assertArrayEquals(PAYLOAD, decoder.getData());
    }
}
