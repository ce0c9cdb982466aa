/*
 * Contract for driving a remote device: sending command strings and input events, and fetching a
 * screenshot whose content type is written into the caller's buffer.
 */
package com.quatezo.experitest.mobileRemote.common;

import java.io.IOException;

public interface ExperitestRemoteComm {

    void sendCommand(String command, String contentType) throws IOException;

    byte[] getScreenshot(StringBuffer contentTypeOut) throws IOException;

    void sendKeyEvent(int keyCode, String type) throws IOException;

    void sendKeyEvent(int keyCode, int status, String type) throws IOException;

    void sendTouchEvent(TouchEvent[] data) throws IOException;

    void sendNavigationEvent(String eventType, int dx, int dy, int status) throws IOException;

    void close();

    public class EventTypes {
        public static final int DOWN = 10;
        public static final int UP = 11;
        public static final int DRAG = 12;

    }

    /**
     * One touch point; the sender reads its x, y and event-type string.
     */
    public static interface TouchEvent {
        public int getX();

        public int getY();

        public String getEventType();
    }

}
