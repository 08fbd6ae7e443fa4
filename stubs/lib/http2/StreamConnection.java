// Stand-in for okhttp3.internal.http2.Http2Connection as its ReaderRunnable sees it: the
// Http2Reader.Handler that receives the frames, and close(ErrorCode, ErrorCode, IOException),
// which is Kotlin-internal (close$okhttp).
package http2;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Reader;

public interface StreamConnection extends Http2Reader.Handler {
    void close(ErrorCode connectionCode, ErrorCode streamCode, IOException cause);
}
