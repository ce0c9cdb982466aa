/*
 * Entry point for channels; both methods pass straight through to ExperitestUsbChannelImpl, either
 * creating a channel for a pin and password or listing pins.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import java.io.IOException;
import java.util.ArrayList;

public class ExperitestUsbChannelFactory {

    public static ExperitestUsbChannel createChannel(final long pin, final String password) throws IOException {
        return new ExperitestUsbChannelImpl(pin, password);
    }

    public static ArrayList<Long> GetPINs() throws IOException {
        return ExperitestUsbChannelImpl.GetPINs();
    }
}
