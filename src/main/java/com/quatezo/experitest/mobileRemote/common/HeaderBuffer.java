/*
 * Gathers bytes across calls until enough of a header is present. store drains the given stream
 * and reports whether the total, counting earlier calls, has reached requiredSize. getData returns
 * a copy without clearing the buffer; reset empties it.
 */
package com.quatezo.experitest.mobileRemote.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HeaderBuffer {

    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private int requiredSize;

    public HeaderBuffer(int requiredSize) {
        this.requiredSize = requiredSize;
    }

    public boolean store(InputStream is) throws IOException {
        boolean isEnough = false;

        int b;
        while (true) {
            // Reads until end of stream, so store returns only for streams that end.
            b=is.read();
            if (b==-1) {
                break;
            }
            baos.write(b);
        }

        if (baos.size() >= requiredSize) {
            isEnough=true;
        }

        return isEnough;
    }

    public InputStream getData() {
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public void reset() {
        baos.reset();
    }
}
