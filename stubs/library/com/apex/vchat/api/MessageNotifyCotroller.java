// Stand-in for the video-witness SDK class com.apex.vchat.api.MessageNotifyCotroller (a plain
// stand-in for the remote video-witness service): carries the service's messages to the app's handler.
package com.apex.vchat.api;

import android.os.Handler;

public class MessageNotifyCotroller {

	private final Handler handler;

	public MessageNotifyCotroller(Handler handler) {
		this.handler = handler;
	}

	/** Sends message what with obj (a JSON text) to the handler's thread. */
	void send(int what, String obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
