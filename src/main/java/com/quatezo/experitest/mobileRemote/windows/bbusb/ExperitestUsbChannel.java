/*
 * Byte transport that the command client sends packets through, polls for replies on, and closes.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import java.io.IOException;

public interface ExperitestUsbChannel {


    void sendData(byte[] data, int ofs, int len) throws IOException;
    byte[] receiveData(int maxExpectedSize) throws IOException;
    void closeChannel() throws IOException;
}
