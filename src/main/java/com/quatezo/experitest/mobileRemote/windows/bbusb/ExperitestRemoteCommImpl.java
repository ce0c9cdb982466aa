/*
 * Client for the remote protocol over a native channel, opened once in the constructor and
 * released by close. Each command becomes a query-style string, which CommProtocol.Encoder wraps
 * into one packet sent by a single sendData call. The request methods then poll receiveData and
 * feed each non-empty buffer to a new Decoder until a payload is complete. These loops have no
 * timeout; the only other way out is an exception from receiveData.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import com.quatezo.experitest.mobileRemote.common.CommProtocol;
import com.quatezo.experitest.mobileRemote.common.Commands;
import com.quatezo.experitest.mobileRemote.common.ExperitestRemoteComm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ExperitestRemoteCommImpl implements ExperitestRemoteComm {

    /**
     * 1 MiB, passed as the receive size for every reply, including UI dump and locator text.
     */
    final static int PNG_MAX_SIZE=1024*1024;
    /**
     * Milliseconds to sleep between receive polls.
     */
    final static int DEVICE_DELAY_TIME=50;

    ExperitestUsbChannel usbChannel=null;

    /**
     * The channel is opened in its own constructor; a bad handle is reported only when the first
     * send, receive or close runs.
     */
    public ExperitestRemoteCommImpl(long pin, String password) throws IOException {
        usbChannel = ExperitestUsbChannelFactory.createChannel(pin, password);
    }

    @Override
    public void sendCommand(String command, String contentType) throws IOException {


        if (contentType == null) {
            contentType = Commands.ContentTypes.COMMAND_CONTENT_TYPE;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CommProtocol.Encoder protocolEncoder = new CommProtocol.Encoder(baos);
        // Example: sendCommand("uidump", null) sends ###+###, the command content type, $$$,
        // length 6 and the six UTF-8 bytes.
        protocolEncoder.encode(command.getBytes("UTF-8"), contentType);

        baos.flush();
        // The whole packet goes out in one sendData call.
        byte[] data = baos.toByteArray();

        usbChannel.sendData(data,0,data.length);

    }

    /**
     * Time of the previous screenshot poll, kept across calls; -1 lets the first poll of a new
     * object skip the sleep.
     */
    long lastSendScreen = -1;

    @Override
    public byte[] getScreenshot(StringBuffer contentTypeOut) throws IOException {


        byte[] data=null;

        sendCommand(Commands.SEND_SCREENSHOT, Commands.ContentTypes.COMMAND_CONTENT_TYPE);

        boolean isDone=false;

        CommProtocol.Decoder protocolDecoder = new CommProtocol.Decoder();

        while (true) {

            // Sleeps only if the last poll started under a second ago, so every later poll waits
            // 50 ms unless the previous receive took a second or more.
            if (System.currentTimeMillis()-lastSendScreen<1000) {
                try {
                    Thread.sleep(DEVICE_DELAY_TIME);
                } catch (Exception e) {
                    e.printStackTrace(); 
                }
            }

            lastSendScreen = System.currentTimeMillis();

            // ExperitestUsbChannelImpl.receiveData throws IOException on a null buffer, which ends
            // this loop.
            data = usbChannel.receiveData(PNG_MAX_SIZE);

            // Empty buffers are skipped, and polling continues.
            if(data!=null && data.length> 0) {

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // One decoder sees every buffer, because a header or payload may be split across
                // them.
                isDone = protocolDecoder.decode(bais);

                // Overwritten after each decoded buffer. Until the header is parsed,
                // getContentType is null and StringBuffer.append writes the text null.
                if (contentTypeOut != null) {
                    String contentType = protocolDecoder.getContentType();
                    contentTypeOut.delete(0, contentTypeOut.length());
                    contentTypeOut.append(contentType);
                }

                // Stays null until the whole payload has arrived.
                data = protocolDecoder.getData();

                if (data != null) {
                    break;
                }

            }

            if (isDone) {
                break;
            }
        }

        return data;
    }

    /**
     * Builds simulateKey?key=<keyCode>&status=<status>&type=<eventType>; for example, 13, 0 and
     * keydown give simulateKey?key=13&status=0&type=keydown. No reply is read.
     */
    @Override
    public void sendKeyEvent(int keyCode, int status, String eventType) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(Commands.SIMULATE_KEY);
        builder.append("?");
        builder.append(Commands.PropertiesNames.SIMULATE_KEY_KEY);
        builder.append("=");
        builder.append(keyCode);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_STATUS);
        builder.append("=");
        builder.append(status);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_EVENT_TYPE);
        builder.append("=");
        builder.append(eventType);

        sendCommand(builder.toString(), Commands.ContentTypes.COMMAND_CONTENT_TYPE);

    }

    @Override
    public void sendKeyEvent(int keyCode, String eventType) throws IOException {
        // Status defaults to 0.
        sendKeyEvent(keyCode, 0, eventType);
    }

    @Override
    public void sendTouchEvent(TouchEvent[] events) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(Commands.SIMULATE_TOUCHEVENT);
        builder.append("?");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_X);
        builder.append("=");
        builder.append(events[0].getX());
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_Y);
        builder.append("=");
        builder.append(events[0].getY());
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_EVENT_TYPE);
        builder.append("=");
        builder.append(events[0].getEventType());


        sendCommand(builder.toString(), Commands.ContentTypes.COMMAND_CONTENT_TYPE);
    }

    @Override
    public void sendNavigationEvent(String eventType, int dx, int dy, int status) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(Commands.SIMULATE_NAVIGATIONEVENT);
        builder.append("?");
        builder.append(Commands.PropertiesNames.SIMULATE_NAVIGATION_DX);
        builder.append("=");
        builder.append(dx);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_NAVIGATION_DY);
        builder.append("=");
        builder.append(dy);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_EVENT_TYPE);
        builder.append("=");
        builder.append(eventType);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_STATUS);
        builder.append("=");
        builder.append(status);

        sendCommand(builder.toString(), Commands.ContentTypes.COMMAND_CONTENT_TYPE);

    }

    /**
     * Sends simulateTrackwheel?twvalue=<val>&type=<eventType>&status=<status>; no reply is read.
     */
    public void sendTrackwheelEvent(String eventType, int val, int status) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(Commands.SIMULATE_TRACKWHEEL);
        builder.append("?");
        builder.append(Commands.PropertiesNames.SIMULATE_TRACKWHEEL_VALUE);
        builder.append("=");
        builder.append(val);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_EVENT_TYPE);
        builder.append("=");
        builder.append(eventType);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_STATUS);
        builder.append("=");
        builder.append(status);

        sendCommand(builder.toString(), Commands.ContentTypes.COMMAND_CONTENT_TYPE);
    }


    /**
     * The call in main sends simulateSwipe?x=50&y=200&x2=40&y2=20&type=swipe.
     */
    public void sendSwipeEvent(String eventType, int x, int y, int x2, int y2) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(Commands.SIMULATE_SWIPE);
        builder.append("?");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_X);
        builder.append("=");
        builder.append(x);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_Y);
        builder.append("=");
        builder.append(y);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_X2);
        builder.append("=");
        builder.append(x2);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_TOUCHEVENT_Y2);
        builder.append("=");
        builder.append(y2);
        builder.append("&");
        builder.append(Commands.PropertiesNames.SIMULATE_EVENT_TYPE);
        builder.append("=");
        builder.append(eventType);

        sendCommand(builder.toString(), Commands.ContentTypes.COMMAND_CONTENT_TYPE);

    }

    /**
     * Same request-and-poll pattern as getScreenshot, but it sleeps 50 ms before every receive,
     * including the first, and discards the reply's content type.
     */
    public byte[] getUIDump() throws IOException {


        byte[] data=null;

        sendCommand(Commands.UI_DUMP, Commands.ContentTypes.COMMAND_CONTENT_TYPE);

        boolean isDone=false;

        CommProtocol.Decoder protocolDecoder = new CommProtocol.Decoder();

        while(true) {
            try {
                Thread.sleep(DEVICE_DELAY_TIME);
            } catch (Exception e) {
                e.printStackTrace(); 
            }
            data = usbChannel.receiveData(PNG_MAX_SIZE);

            if(data!=null && data.length> 0) {

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                isDone = protocolDecoder.decode(bais);
                data = protocolDecoder.getData();

                if (data != null) {
                    break;
                }

            }

            if (isDone) {
                break;
            }
        }

        return data;
    }

    /**
     * criteria goes straight after locator with no separator (criteria abc sends locatorabc), so
     * any delimiter must come with the argument. The reply is read as in getUIDump.
     */
    public byte[] getLocator(String criteria) throws IOException {
        byte[] data=null;

        sendCommand(Commands.LOCATOR + criteria, Commands.ContentTypes.COMMAND_CONTENT_TYPE);

        boolean isDone=false;

        CommProtocol.Decoder protocolDecoder = new CommProtocol.Decoder();

        while(true) {
            try {
                Thread.sleep(DEVICE_DELAY_TIME);
            } catch (Exception e) {
                e.printStackTrace(); 

            }
            data = usbChannel.receiveData(PNG_MAX_SIZE);

            if(data!=null && data.length> 0) {

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                isDone = protocolDecoder.decode(bais);
                data = protocolDecoder.getData();

                if (data != null) {
                    break;
                }

            }

            if (isDone) {
                break;
            }
        }

        return data;
    }

    @Override
    public void close() {
        if (usbChannel!=null) {
            try {
                usbChannel.closeChannel();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Demonstration run: opens a channel with a pin parsed from hexadecimal text, prints a UI
     * dump, sends a swipe, then fetches a screenshot and writes it again as PNG to filename.png in
     * the working directory.
     */
    public static  void main(String ... args) throws Exception
    {



        long pin= Long.parseLong("2100000A", 16);

        ExperitestRemoteCommImpl remoteComm = new ExperitestRemoteCommImpl(pin, "");
        byte[] data;

        data=remoteComm.getUIDump();
        // new String decodes with the platform default charset.
        System.out.println(new String(data));

        System.out.println("############ Response ##############");

        System.out.println("###### swipe event #####");

        remoteComm.sendSwipeEvent(Commands.PropertiesValues.SIMULATE_SWIPE, 50, 200, 40, 20);

        System.out.println("###### swipe sent #####");

        System.out.println("########## Sending Command ############");

        // getScreenshot replaces this starting value with whatever content type the reply carries.
        StringBuffer contentType = new StringBuffer(Commands.ContentTypes.PNG_CONTENT_TYPE);
        byte[] image = remoteComm.getScreenshot(contentType);

        Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName("PNG");
        ImageWriter imageWriter = imageWriters.next();

        File file = new File("filename.png");
        ImageOutputStream ios = ImageIO.createImageOutputStream(file);
        imageWriter.setOutput(ios);


        InputStream in = new ByteArrayInputStream(image);
        // ImageIO.read picks a decoder from the bytes themselves, not from the returned content
        // type, and returns null when no installed reader accepts them.
        BufferedImage bImageFromConvert = ImageIO.read(in);


        imageWriter.write(bImageFromConvert);



        System.out.println("########## Done ############");


    }
}
