/*
 * Frames byte payloads as packets and rebuilds them from input that arrives in pieces. A packet is
 * the delimiter ###+###, a content-type string, the marker $$$, a 4-byte big-endian length and
 * then that many payload bytes. Encoder writes one whole packet per call. Decoder keeps its state
 * between decode calls: it gathers header bytes in a HeaderBuffer, uses StreamSync to find the
 * delimiter, parses the header, and appends payload from later calls until the length is reached.
 */
package com.quatezo.experitest.mobileRemote.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CommProtocol {

    private static final String PACKET_DELIMITER = "###+###";
    private static final String DATA_DELIMITER = "$$$";
    /**
     * Once this many bytes are buffered, the decoder starts parsing without checking the header;
     * shorter buffers must pass holdsHeader first.
     */
    private static final int HEADER_BUFFER_SIZE = 64;
    /**
     * Largest single read in readPayload, and the starting size of the payload array.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    public static class Encoder {
        private OutputStream os;


        public Encoder(OutputStream os) {
            this.os = os;
        }

        /**
         * The text header is written as UTF-8 and the length with writeInt, so the length is
         * big-endian. Example: 6 payload bytes under type image/png give ###+###image/png$$$, then
         * bytes 00 00 00 06, then the 6 bytes. Null data writes length 0 and no payload.
         */
        public void encode(byte[] data, String contentType) throws IOException {

            StringBuffer strBuf = new StringBuffer();
            DataOutputStream dataOutputStream = new DataOutputStream(os);

            strBuf.append(PACKET_DELIMITER);
            strBuf.append(contentType);
            strBuf.append(DATA_DELIMITER);
            dataOutputStream.write(strBuf.toString().getBytes("utf-8"));
            if(data!=null) {
                dataOutputStream.writeInt(data.length);
                dataOutputStream.write(data);
            } else {
                dataOutputStream.writeInt(0);
            }
            dataOutputStream.flush();
        }

    }

    /**
     * Holds one packet in progress, so it must be fed the buffers of a single reply in arrival
     * order; ExperitestRemoteCommImpl creates a new one for each request.
     */
    public static class Decoder {
        private byte[] rawData;
        /**
         * Payload being filled; it is handed out through rawData only when position reaches
         * totalLength.
         */
        private byte[] internalRawData;
        private String contentType;
        /**
         * Payload bytes received so far. The state position == totalLength means no packet is in
         * progress; this includes the starting state of 0 == 0.
         */
        private int position;
        private int totalLength;
        StreamSync streamSync;

        public Decoder() {
            rawData = null;
            position = 0;
            totalLength=0;
            streamSync = new StreamSync(PACKET_DELIMITER.getBytes());
            headerBuffer = new HeaderBuffer(HEADER_BUFFER_SIZE);
        }

        // Reads until len bytes are read or the stream ends; returns the number of bytes read.
        int readAll(InputStream is, byte[] data, int pos, int len) throws IOException {
            int totalLenSoFar = 0;
            int tempLen;

            do{
                tempLen = is.read(data, pos + totalLenSoFar, len-totalLenSoFar);
                if (tempLen == -1) {
                    break;
                }
                totalLenSoFar += tempLen;

            }while(totalLenSoFar != len);

            return totalLenSoFar;
        }

        // Reads payload bytes starting at pos, growing internalRawData as data arrives (up to totalLength).
        private int readPayload(InputStream is, int pos) throws IOException {
            byte[] chunk = new byte[READ_CHUNK_SIZE];
            int total = 0;
            while (pos + total < totalLength) {
                int n = is.read(chunk, 0, Math.min(chunk.length, totalLength - pos - total));
                // -1 means this call's input is used up; the next decode call continues at the
                // same offset with the following buffer.
                if (n == -1) {
                    break;
                }
                int needed = pos + total + n;
                if (needed > internalRawData.length) {
                    // Doubling keeps copies few, and the cap makes the final array exactly
                    // totalLength long. Example with totalLength 20000: 8192 grows to 16384 on the
                    // second chunk, then to min(32768, 20000) = 20000 for the last 3616 bytes.
                    int newSize = Math.max(internalRawData.length * 2, needed);
                    internalRawData = Arrays.copyOf(internalRawData, Math.min(totalLength, newSize));
                }
                System.arraycopy(chunk, 0, internalRawData, pos + total, n);
                total += n;
            }
            return total;
        }

        HeaderBuffer headerBuffer;
        /**
         * True from the time the buffered header is handed to the parser until the packet
         * completes; while it is true, decode reads the caller's stream directly.
         */
        boolean wasHeaderRead=false;

        // A reply shorter than HEADER_BUFFER_SIZE is parsed once its whole header (delimiter, content type, "$$$", length) is buffered.
        private boolean holdsHeader() throws IOException {
            InputStream buffered = headerBuffer.getData();
            byte[] bytes = new byte[buffered.available()];
            buffered.read(bytes);
            // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets,
            // even across the binary length bytes.
            String text = new String(bytes, "ISO-8859-1");
            int start = text.indexOf(PACKET_DELIMITER);
            int end = start < 0 ? -1 : text.indexOf(DATA_DELIMITER.charAt(0), start + PACKET_DELIMITER.length());
            // Needs a $ after the delimiter, followed by the rest of the marker and four length
            // bytes. Example: ###+###image/png$$$ plus 4 bytes is 23 long; end is 16, and 16 + 3 +
            // 4 = 23 passes.
            return end >= 0 && text.length() >= end + DATA_DELIMITER.length() + 4;
        }

        public boolean decode(InputStream is) throws IOException {



            if(!wasHeaderRead) {
                // store drains is completely. When neither test passes, the rest of this call sees
                // an empty stream and sync finds nothing, so the bytes wait in the buffer for the
                // next call.
                boolean isEnough = headerBuffer.store(is) || holdsHeader();
                if(isEnough) {
                    // Everything buffered so far, over all calls, is parsed as one stream.
                    is=headerBuffer.getData();
                    headerBuffer.reset();
                    wasHeaderRead=true;
                }
            }

            // Starts a new packet.
            if (position == totalLength) {
                position = 0;
                totalLength=0;

                DataInputStream dataInputStream = new DataInputStream(is);
                rawData = null;
                contentType = null;
                byte[] buf = new byte[PACKET_DELIMITER.length()];
                // sync skips any bytes before the delimiter; if input ends mid-match, the partial
                // match carries into the next call.
                if(streamSync.sync(is)) {
                    try {
                        StringBuffer contentTypeStrBuf=new StringBuffer();
                        int bt = 0;
                        do {
                            bt = dataInputStream.read();

                            // The content type ends at the first $ or at end of input; each byte
                            // is cast to a char on its own.
                            if (bt == DATA_DELIMITER.charAt(0) || bt==-1) {
                                break;
                            }

                            contentTypeStrBuf.append((char) bt);
                        }while (true);

                        // The loop above consumed the first $, so it is put back here and only two
                        // more bytes are read before comparing with $$$.
                        buf[0] = (byte)DATA_DELIMITER.charAt(0);
                        readAll(dataInputStream, buf, 1, DATA_DELIMITER.length()-1);
                        if (DATA_DELIMITER.equals(new String(buf, 0, DATA_DELIMITER.length()))) {
                            int len = 0;
                            // readInt throws EOFException when fewer than 4 bytes remain; it is
                            // caught below, leaving totalLength at 0.
                            totalLength = dataInputStream.readInt();

                            // contentType is set only for a positive length. A zero-length packet
                            // leaves it null, and decode never reports that packet as complete.
                            if (totalLength > 0) {
                                internalRawData = new byte[Math.min(totalLength, READ_CHUNK_SIZE)];

                                len = readPayload(dataInputStream, 0);
                                contentType = contentTypeStrBuf.toString();
                            }
                            position = len;
                        }
                    } catch (EOFException e) {
                    }
                }
            } else {
                // Mid-payload: the new bytes go straight into internalRawData at the current
                // offset.
                int len = readPayload(is, position);
                position+=len;
            }

            boolean isAllData = position == totalLength && totalLength>0;

            if(isAllData) {
                rawData = internalRawData;
                // Clearing this makes the next decode buffer a fresh header for another packet.
                wasHeaderRead = false;
            }

            return isAllData;
        }

        public byte[] getData() {
            return rawData;
        }
        public String getContentType() { return contentType;}

    }

}
