/*
 * Channel backed by the native object. The handle from openChannel is kept in ptr and checked
 * before every send, receive and close, since the constructor does not check it. Negative native
 * status codes become IOException.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import java.io.IOException;
import java.util.ArrayList;

public class ExperitestUsbChannelImpl implements ExperitestUsbChannel {


    private ExperitestUsbChannelJNIObject usbJniObj;
    /**
     * Handle from openChannel; verifyChannelId treats zero or negative as invalid.
     */
    long ptr;
    public long pin;

    public ExperitestUsbChannelImpl(final long pin, final String password) {
        this.pin = pin;
        usbJniObj = new ExperitestUsbChannelJNIObject();
        ptr = usbJniObj.openChannel(pin,password);
    }



    private void throwExceptionOnFailure(int errorCode) throws IOException
    {
        if (errorCode < 0)
        {
            throw new IOException("Error code = "+errorCode);
        }
    }

    private void verifyChannelId(long cnlId) throws IOException
    {
        if (cnlId <= 0)
        {
            throw new IOException("Invalid channel ID ("+cnlId+")");
        }
    }

    @Override
    public void closeChannel() throws IOException {
        verifyChannelId(ptr);
        final int errorCode = usbJniObj.closeChannel(ptr);
        throwExceptionOnFailure(errorCode);
    }

    @Override
    public byte[] receiveData(final int maxExpectedSize) throws IOException {
        verifyChannelId(ptr);
        // maxExpectedSize widens from int to the native method's long parameter.
        final byte[] data = usbJniObj.receiveData(ptr,maxExpectedSize);
        // Only null throws; an empty array is returned, and the callers skip it.
        if (data == null)
        {
            throw new IOException("Received data failed. data buffer = null or its length is zero (data="+data+")."); 
        }
        return data;
    }

    @Override
    public void sendData(final byte[] data, final int ofs, final int len) throws IOException {
        verifyChannelId(ptr);
        final int errorCode = usbJniObj.sendData(ptr, data, ofs, len);
        throwExceptionOnFailure(errorCode);
    }

    /**
     * Uses a new native object with no channel. A null result throws; an empty array gives an
     * empty list.
     */
    public static  ArrayList<Long> GetPINs() throws IOException {
        ExperitestUsbChannelJNIObject usbJniObj = new ExperitestUsbChannelJNIObject();
        ArrayList<Long> pins = new ArrayList<Long>();
        final long[] data = usbJniObj.getPINs();

        if (data == null){
            throw new IOException("Failed to retrieve PINs");
        }
        for (long value : data){
            pins.add(value);
        }
        return pins;
    }


}
