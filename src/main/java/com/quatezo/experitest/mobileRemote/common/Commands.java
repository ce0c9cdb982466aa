/*
 * String constants for command names, query parameter names and values, and packet content types.
 * ExperitestRemoteCommImpl joins them as name?key=value&key=value and sends that text as a packet
 * payload.
 */
package com.quatezo.experitest.mobileRemote.common;

public class Commands {



	/**
	 * Sent alone as the payload; getScreenshot then polls for the reply packet.
	 */
	public static final String SEND_SCREENSHOT = "sendScreenshot";
	public static final String SIMULATE_KEY = "simulateKey";
    public static final String SIMULATE_TOUCHEVENT = "simulateTouchEvent";
    public static final String SIMULATE_NAVIGATIONEVENT = "simulateNavigation";
	public static final String SIMULATE_TRACKWHEEL = "simulateTrackwheel";
	public static final String SIMULATE_SWIPE = "simulateSwipe";
    public static final String COMMAND_STRING = "commandString";
	/**
	 * Sent alone by getUIDump, which reads its reply with the same polling loop as screenshots.
	 */
	public static final String UI_DUMP = "uidump";
	/**
	 * getLocator appends its criteria right after this, with no separator.
	 */
	public static final String LOCATOR = "locator";




	/**
	 * Keys placed after ? in command strings; the values are appended verbatim, without escaping.
	 */
	public static class PropertiesNames
	{

		public static final String SIMULATE_KEY_KEY = "key";
		public static final String SIMULATE_TOUCHEVENT_X = "x";
		public static final String SIMULATE_TOUCHEVENT_Y = "y";
		public static final String SIMULATE_TOUCHEVENT_X2 = "x2";
		public static final String SIMULATE_TOUCHEVENT_Y2 = "y2";

		/**
		 * Shared key: key, touch, navigation, trackwheel and swipe commands all carry their event
		 * type under it.
		 */
		public static final String SIMULATE_EVENT_TYPE = "type";
		public static final String SIMULATE_STATUS = "status";
		public static final String SIMULATE_NAVIGATION_DX = "dx";
		public static final String SIMULATE_NAVIGATION_DY = "dy";
		public static final String SIMULATE_TRACKWHEEL_VALUE = "twvalue";


	}

	/**
	 * Values for the type key. The click and unclick strings are the same for touch, navigation
	 * and trackwheel, so only the command name tells those events apart.
	 */
	public static class PropertiesValues {

		public static final String SIMULATE_KEYEVENT_TYPE_DOWN_VALUE = "keydown";
		public static final String SIMULATE_KEYEVENT_TYPE_UP_VALUE = "keyup";

		public static final String SIMULATE_TOUCHEVENT_TYPE_DOWN_VALUE = "fingerDown";
		public static final String SIMULATE_TOUCHEVENT_TYPE_UP_VALUE = "fingerUp";
		public static final String SIMULATE_TOUCHEVENT_TYPE_CLICK = "click";
		public static final String SIMULATE_TOUCHEVENT_TYPE_UNCLICK = "unclick";

		public static final String SIMULATE_NAVIGATION_TYPE_CLICK = "click";
		public static final String SIMULATE_NAVIGATION_TYPE_UNCLICK = "unclick";
		public static final String SIMULATE_NAVIGATION_TYPE_MOVEMENT = "movement";

		public static final String SIMULATE_TRACKWHEEL_TYPE_DOWN_VALUE = "thumbDown";
		public static final String SIMULATE_TRACKWHEEL_TYPE_UP_VALUE = "thumbUp";
		public static final String SIMULATE_TRACKWHEEL_TYPE_CLICK = "click";
		public static final String SIMULATE_TRACKWHEEL_TYPE_UNCLICK = "unclick";

		public static final String SIMULATE_SWIPE = "swipe";



	}

	/**
	 * Written into each packet header between ###+### and $$$. A $ inside one of these would end
	 * the decoder's content-type read early.
	 */
	public static class ContentTypes {
		public static final String COMMAND_CONTENT_TYPE = "com.quatezo.experitest.mobileRemote.common.Commands";
		public static final String PNG_CONTENT_TYPE = "image/png";
		public static final String EXPERITEST_LIB_COMMAND_CONTENT_TYPE = "com.experitest.bb.lib.usb.common.Commands";
		public static final String JSON_CONTENT_TYPE = "application/json";
	}


}
