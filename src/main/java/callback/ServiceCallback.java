/*
 * Hands each OkHttp WebSocket event to the WebSocketCallback one message later on the main thread,
 * in the order OkHttp raised them. Two paths differ from a plain pass-through: onOpen does not
 * notify the listener but sends a fixed first message, and both onClosing and onClosed report
 * WSOnClose with the same code, so a close seen by both reaches the listener twice.
 */
package callback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvivio.upixarena.Controllers.WebSocketCallback;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * OkHttp calls a WebSocketListener on its reader thread; every callback is posted to the main
 * looper and handed on to the WebSocketCallback.
 */
public final class ServiceCallback extends WebSocketListener {

	public final WebSocketCallback listener;
	/**
	 * Bound to the main looper when the object is built, so the listener may be created on any
	 * thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public ServiceCallback(WebSocketCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onOpen(final WebSocket webSocket, Response response) {
		handler.post(new Runnable() {
			public void run() {
				Log.i("WSListener", "WS open");
				// Sent from the main thread once the post runs, not from OkHttp's reader thread.
				webSocket.send("a12");
			}
		});
	}

	@Override
	public void onMessage(WebSocket webSocket, final String text) {
		handler.post(new Runnable() {
			public void run() {
				listener.WSOnMessage(text);
			}
		});
	}

	@Override
	public void onClosing(WebSocket webSocket, final int code, String reason) {
		handler.post(new Runnable() {
			public void run() {
				listener.WSOnClose(code);
			}
		});
	}

	@Override
	public void onClosed(WebSocket webSocket, final int code, String reason) {
		handler.post(new Runnable() {
			public void run() {
				listener.WSOnClose(code);
			}
		});
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable t, Response response) {
		handler.post(new Runnable() {
			public void run() {
				// The throwable and response are dropped here, so the listener learns only that
				// the socket failed.
				listener.WSOnFailure();
			}
		});
	}
}
