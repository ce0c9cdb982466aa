package com.quatezo.experitest.mobileRemote.common;

import java.io.IOException;
import java.io.InputStream;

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
                    position = 0;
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
