/*
 * Native entry points; the static block loads the named library when the class is initialized, so
 * a missing library fails there.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

public class ExperitestUsbChannelJNIObject {

    static {
        System.loadLibrary("BBExperitestUsbJNIInterface");
    }

    native long openChannel(long pin, String password);
    native int closeChannel(long channelId);
    native int sendData(long channelId, byte[] data, int ofs, int len);
    native byte[] receiveData(long channelId, long maxExpectedSize);
    native String getLibVersion();

    native long[] getPINs();
}
