/*
 * Scans a stream for a byte signature and consumes it. The match position is kept between calls,
 * so a signature split across two streams is still found; the position goes back to 0 after each
 * find.
 */
package com.quatezo.experitest.mobileRemote.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StreamSync {

    private int position=0;
    private byte[] syncSignature;

    public StreamSync(byte[] syncSignature) {
        this.syncSignature = syncSignature;
    }

    public boolean sync(InputStream is) {

        boolean wasFound = false;

        try {

            do {
                int b = is.read();
                if (b==-1) {
                    break;
                }
                if (((byte)b)==syncSignature[position]) {
                    position++;
                    if (position==syncSignature.length) {
                        wasFound=true;
                    }
                } else {
                    // restart at the longest start of the signature that the bytes just read end with
                    int matched = position;
                    position = 0;
                    for (int k = matched; k > 0 && position == 0; k--) {
                        byte[] tail = Arrays.copyOfRange(syncSignature, matched + 1 - k, matched + 1);
                        tail[k - 1] = (byte)b;
                        if (Arrays.equals(tail, Arrays.copyOf(syncSignature, k))) {
                            position = k;
                        }
                    }
                }
            } while (!wasFound);

            if (wasFound) {
                reset();
            }

            return wasFound;

        } catch (IOException e) {
            e.printStackTrace();
            return wasFound;
        }
    }

    public  void reset() {
        position=0;
    }

}
