// Stand-in for okhttp3.internal.ws.RealWebSocket as its connect callback uses it: the private
// fields extensions and messageAndCloseQueue (queue), the Kotlin-internal
// checkUpgradeSuccess$okhttp (checkUpgrade), failWebSocket(e, null) (fail), close(code, reason)
// taken as (reason, code), initReaderAndWriter, send and loopReader.
package websocket;

import java.io.IOException;
import java.util.ArrayDeque;

import okhttp3.Response;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketExtensions;

public abstract class WebSocketClient {
    public WebSocketExtensions extensions;
    public final ArrayDeque<Object> queue = new ArrayDeque<>();

    public abstract void checkUpgrade(Response response, Exchange exchange) throws IOException;

    public abstract void fail(Exception e);

    public abstract boolean close(String reason, int code);

    public abstract void initReaderAndWriter(String name, RealWebSocket.Streams streams) throws IOException;

    public abstract boolean send(String text);

    public abstract void loopReader() throws IOException;
}
