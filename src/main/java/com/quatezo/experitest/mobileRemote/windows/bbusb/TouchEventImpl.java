/*
 * Value object for one touch point: an event-type string and coordinates, set only in the
 * constructor and read back through the TouchEvent interface.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import com.quatezo.experitest.mobileRemote.common.ExperitestRemoteComm;

public class TouchEventImpl implements ExperitestRemoteComm.TouchEvent {

    private String event;
    private int x;
    private int y;


    public TouchEventImpl(String eventType, int x, int y) {
        event=eventType;
        this.x=x;
        this.y=y;
    }

    @Override
    public String getEventType() {
        return event;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }
}
