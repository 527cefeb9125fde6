/*
 * Collects constants used across the client: sensitivity limits, the voice command words, ports
 * and timeouts, string keys and the tags of protocol messages. It has only static final fields and
 * no methods.
 */
package com.welvozo.remote.client;

/**
 * Interface of Remote Control
 *
 */
public class Remote {
	/**
	 * The touchpad and gyro-mouse pairs hold equal values, 10 and 60.
	 */
	static final int GYROMOUSE_SENSITIVITY_MIN = 10;
	static final int GYROMOUSE_SENSITIVITY_NORMALFACTOR = 60;
	static final int TOUCHPAD_SENSITIVITY_MIN = 10;
	static final int TOUCHPAD_SENSITIVITY_NORMALFACTOR = 60;
	/**
	 * Fifteen upper-case words, each a single token with no spaces.
	 */
	static final String[] VOICECMDLIST = {"HOME", "TV", "MEDIA", "APPLICATION", "YOUTUBE", "MARKET", "MENU", "BACK", "VOLUMEUP", "VOLUMEDOWN", "NEXT", "PREVIOUS", "PLAY", "PAUSE", "STOP"}; 
	
	static final int SERVER_CONN_PORT = 8880;
	static final int SERVER_CONN_TIMEOUT = 0;
	static final int COMMAND_PORT = 9876;
	/**
	 * RecvTCPPacketThread uses this as its default receive timeout and passes it to setSoTimeout,
	 * so it is in milliseconds and 0 waits without limit.
	 */
	static final int COMMAND_TIMEOUT = 0;
	static final int CLIENT_CONN_PORT = 8881;
	static final int CLIENT_CONN_TIMEOUT = 10000;
	static final int CLIENT_TCPCONN_TIMEOUT = 10000;
	static final int CLIENT_HB_TIMEOUT = 10000;
	static final int SERVER_HB_TIME = 4000;
	static final int SERVER_HB_TIMEOUT = 10000;
	
	static final String SETTINGS = "SETTINGS";
	static final String TOUCHPAD_SENSITIVITY = "TOUCHPAD_SENSITIVITY";
	static final String GYROMOUSE_SENSITIVITY = "GYROMOUSE_SENSITIVITY";
	static final String CAST_CONNECTED = "CAST_CONNECTED";
	static final String EXTRA_CHANNEL_LIST = "EXTRA_CHANNEL_LIST";
	static final String EXTRA_CURRENT_CHANNEL_INFO = "EXTRA_CURRENT_CHANNEL_INFO";
	static final String CAST_CHANNEL_LIST = "CAST_CHANNEL_LIST";
	static final String CAST_CURRENT_CHANNEL_INFO = "CAST_CURRENT_CHANNEL_INFO";
	static final String CAST_AD = "CAST_AD";
	static final String CAST_APP = "CAST_APP";
	static final String CAST_HOME = "CAST_HOME";
	static final String CAST_TV = "CAST_TV";
	static final String CAST_MEDIA = "CAST_MEDIA";
	static final String CAST_YOUTUBE = "CAST_YOUTUBE";
	static final String CAST_MARKET = "CAST_MARKET";
	
	//PROTOCOL
	static final String PROT_VER_DEFAULT = "unknown";
	/**
	 * The constant names shorten AGENT and CLIENT to AGE and CLI, while the values spell them out.
	 */
	static final String PROT_AGE_INFO = "AGENT_INFO";	
	static final String PROT_CLI_INFO = "CLIENT_INFO";	
	static final String PROT_CLI_HEARTBEAT = "CLIENT_HEARTBEAT";	
	static final String PROT_AGE_HEARTBEAT = "AGENT_HEARTBEAT";	
	static final String PROT_CLI_SENDKEY = "CLIENT_SENDKEY";
	static final String PROT_CLI_SENDMOUSEMOVE = "CLIENT_SENDMOUSEMOVE";
	static final String PROT_CLI_SENDMOUSEPRESS = "CLIENT_SENDMOUSEPRESS";
	static final String PROT_CLI_SENDVOICECMD = "CLIENT_SENDVOICECMD";
	/**
	 * Button codes start at 1, so 0 matches no button.
	 */
	static final int PROT_CLI_MOUSE_LEFT_BTN = 1;
	static final int PROT_CLI_MOUSE_RIGHT_BTN = 2;
	static final int PROT_CLI_MOUSE_MIDDLE_BTN = 3;
	
	static final String PROT_AGE_CURRENT_CHANNEL_INFO = "AGENT_CURRENT_CHANNEL_INFO";
	static final String PROT_CLI_CURRENT_CHANNEL_INFO = "CLIENT_CURRENT_CHANNEL_INFO";
	static final String PROT_AGE_CHANNEL_LIST = "AGENT_CHANNEL_LIST";
	static final String PROT_CLI_CHANNEL_LIST = "CLIENT_CHANNEL_LIST";

	static final String PROT_AGE_AD = "AGENT_AD";
	static final String PROT_AGE_WATCH_CURRENT_CHANNEL = "AGENT_WATCH_CURRENT_CHANNEL";
	static final String PROT_CLI_WATCH_CURRENT_CHANNEL = "CLIENT_WATCH_CURRENT_CHANNEL";
	static final String PROT_CLI_SHOW_CHANNEL_NUM = "CLIENT_SHOW_CHANNEL_NUM";

	/**
	 * Same text as PROT_VER_DEFAULT.
	 */
	static final String VER_DEFAULT = "unknown";

}
