/*
 * Packs several unrelated callbacks into one class whose behaviour depends on the constructor
 * used: each constructor sets a type code and fills primary and secondary with the objects that a
 * given method later casts them to. The (StreamConnection, Http2Reader) constructor prepares
 * invoke to run an HTTP/2 read loop, the ActionModeHost constructor wraps an ActionMode.Callback,
 * the BoundsCallback constructor feeds findOneViewWithinBounds, the ViewPager constructor serves
 * onApplyWindowInsets, and the Map constructor serves create and toString. A method called on an
 * instance built for another role fails on its first cast or dereference. The type field itself is
 * read only by toString.
 */
package app.core;

import com.google.gson.internal.reflect.ReflectionHelper;

import androidx.appcompat.view.ActionMode;

import bounds.BoundsCallback;
import bounds.BoundFlags;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import delegate.AnimationEndListener;
import delegate.ActionModeHost;

import emoji.EmojiWatcher;
import emoji.SpanEditableFactory;

import okhttp3.internal.connection.Exchange;
import okhttp3.Call;
import okhttp3.internal.ws.RealWebSocket;

import kotlin.jvm.functions.Function0;


import okhttp3.Headers;
import okhttp3.Response;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Reader;
import http2.StreamConnection;

import kotlin.Unit;



import request.FailureRunnable;
import request.FetchResult;
import okhttp3.Request;
import request.SuccessRunnable;

import kotlin.text.StringsKt;

import okhttp3.internal.Util;

import androidx.core.view.ViewCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.WindowInsetsCompat;

import okhttp3.internal.ws.WebSocketExtensions;
import websocket.WebSocketClient;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.google.gson.internal.ObjectConstructor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;

public final class TypedHolder implements OnApplyWindowInsetsListener, ActionMode.Callback, Function0 {
    /**
     * Role-dependent payload that each method casts to what it needs, such as an Http2Reader for
     * invoke, a Rect for onApplyWindowInsets or a WebSocketClient for handleOpen.
     */
    public Object primary;
    /**
     * Second role-dependent payload, such as the ActionModeHost, the shared BoundFlags, the
     * Handler or the Request, depending on the constructor.
     */
    public Object secondary;
    /**
     * Set by every constructor; only toString reads it, and code 0 makes it print the wrapped Map.
     */
    public int type;

    /**
     * Leaves primary and secondary null, so they must be assigned before any method that casts
     * them is called.
     */
    public TypedHolder(int type) {
        this.type = type;
    }

    /**
     * Reads the connection preface, pulls frames until nextFrame returns false, and always closes
     * the stream connection and then the reader. A clean end closes with NO_ERROR for the
     * connection and CANCEL for the streams; an IOException closes both as PROTOCOL_ERROR and
     * hands the exception to close.
     */
    @Override
    public Object invoke() {
        try {
            Http2Reader reader = (Http2Reader) primary;
            StreamConnection stream = (StreamConnection) secondary;

            // These stay INTERNAL_ERROR only when something other than an IOException escapes the
            // loop, for example a RuntimeException from a frame callback; finally then closes with
            // them.
            ErrorCode connectionCode = ErrorCode.INTERNAL_ERROR;
            ErrorCode streamCode = ErrorCode.INTERNAL_ERROR;
            IOException ex = null;

            try {
                reader.readConnectionPreface(stream);
                // The loop body is empty because each frame is handled through callbacks on this
                // connection.
                while (reader.nextFrame(false, stream)) {
                }
                connectionCode = ErrorCode.NO_ERROR;
                streamCode = ErrorCode.CANCEL;
            } catch (IOException e) {
                connectionCode = ErrorCode.PROTOCOL_ERROR;
                streamCode = ErrorCode.PROTOCOL_ERROR;
                ex = e;
            } finally {
                stream.close(connectionCode, streamCode, ex);
                Util.closeQuietly(reader);
            }

            return Unit.INSTANCE;
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked ones included, leave invoke unchanged even
            // though invoke declares no exceptions.
            throw rethrow(t);
        }
    }

    /**
     * The action-mode methods forward to the wrapped callback in primary; the destroy and prepare
     * variants also update the ActionModeHost held in secondary.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return ((ActionMode.Callback) primary).onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return ((ActionMode.Callback) primary).onCreateActionMode(mode, menu);
    }

    /**
     * The wrapped callback hears of the end first, then the host is torn down: the pending popup
     * runnable is removed, the mode view fades to alpha 0, the listener is told the mode finished,
     * and actionMode is cleared before insets are re-requested and state refreshed.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((ActionMode.Callback) primary).onDestroyActionMode(mode);

        ActionModeHost host = (ActionModeHost)secondary;
        if (host.popup != null) {
            host.window.getDecorView().removeCallbacks(host.showPopupRunnable);
        }

        if (host.modeView != null) {
            // The earlier fade is cancelled before the new animator is stored in fadeAnimator, so
            // only one fade is tracked for the mode view.
            if (host.fadeAnimator != null) {
                host.fadeAnimator.cancel();
            }

            ViewPropertyAnimatorCompat animator = ViewCompat.animate(host.modeView);
            animator.alpha(0.f);
            host.fadeAnimator = animator;
            animator.setListener(new AnimationEndListener(this));
        }

        if (host.callback != null) {
            // Reports the host's own actionMode, read before the following line sets it to null.
            host.callback.onSupportActionModeFinished(host.actionMode);
        }
        host.actionMode = null;

        // Runs after actionMode is cleared, so the re-requested insets and refreshState both see
        // no active mode.
        ViewCompat.requestApplyInsets(host.contentRoot);
        host.refreshState();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Insets are requested before forwarding, and the wrapped callback's answer is returned
        // unchanged.
        ViewCompat.requestApplyInsets(((ActionModeHost)secondary).contentRoot);
        return ((ActionMode.Callback) primary).onPrepareActionMode(mode, menu);
    }

    /**
     * Walks child indices from fromIndex toward toIndex, excluding toIndex, in either direction,
     * and returns the first child whose bounds match preferredFlags; failing that, the last child
     * that matched acceptableFlags, or null. A zero flag set turns its test off. For example
     * fromIndex 5 and toIndex 1 visit 5, 4, 3 and 2; equal indices visit nothing and return null.
     */
    public View findOneViewWithinBounds(int fromIndex, int toIndex, int preferredFlags, int acceptableFlags) {
        BoundsCallback callback = (BoundsCallback) primary;
        int parentStart = callback.getParentStart();
        int parentEnd = callback.getParentEnd();
        int next = toIndex > fromIndex ? 1 : -1;
        View acceptableMatch = null;
        // The step is exactly plus or minus one, so fromIndex is sure to reach toIndex and end the
        // loop.
        for (; fromIndex != toIndex; fromIndex += next) {
            View child = callback.getChildAt(fromIndex);
            int childStart = callback.getChildStart(child);
            int childEnd = callback.getChildEnd(child);
            // The one BoundFlags is reused, and all its bound fields are overwritten for
            // each child before matching.
            BoundFlags boundFlags = (BoundFlags) secondary;
            boundFlags.parentStart = parentStart;
            boundFlags.parentEnd = parentEnd;
            boundFlags.childStart = childStart;
            boundFlags.childEnd = childEnd;
            // A preferred match returns at once, an acceptable one is kept as fallback
            if (preferredFlags != 0) {
                boundFlags.flags = preferredFlags;
                if (boundFlags.matches()) {
                    return child;
                }
            }
            if (acceptableFlags != 0) {
                boundFlags.flags = acceptableFlags;
                if (boundFlags.matches()) {
                    // Each later acceptable match overwrites the earlier one, so the last one in
                    // walk order is what falls back.
                    acceptableMatch = child;
                }
            }
        }
        return acceptableMatch;
    }

    /**
     * Lets the ViewPager apply the insets first, then dispatches that result to every child and
     * returns insets cut down to the smallest value any child left on each side, unless the pager
     * already consumed them. Example: the pager leaves top 48, one child returns top 0 and another
     * 48, so the returned top is 0.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(view, insets);

        if (applied.isConsumed()) {
            return applied;
        }

        // The reused Rect holds the running minimum, seeded with the pager's own result; with no
        // children the insets come back unchanged.
        Rect r = (Rect) primary;
        r.left = applied.getSystemWindowInsetLeft();
        r.top = applied.getSystemWindowInsetTop();
        r.right = applied.getSystemWindowInsetRight();
        r.bottom = applied.getSystemWindowInsetBottom();

        final int count = ((ViewPager)secondary).getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child receives the same pager-level insets, not what an earlier child
            // returned.
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(((ViewPager)secondary).getChildAt(i), applied);
            r.left = Math.min(childInsets.getSystemWindowInsetLeft(), r.left);
            r.top = Math.min(childInsets.getSystemWindowInsetTop(), r.top);
            r.right = Math.min(childInsets.getSystemWindowInsetRight(), r.right);
            r.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), r.bottom);
        }

        return applied.replaceSystemWindowInsets(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Parallel arrays: primary holds the values and secondary their positions from 0 to 1, so
     * index i of one belongs to index i of the other.
     */
    public TypedHolder(int startValue, int endValue) {
        type = 11;
        primary = new int[]{startValue, endValue};
        secondary = new float[]{0.0f, 1.0f};
    }

    /**
     * Three values, with the middle one placed at position 0.5.
     */
    public TypedHolder(int startValue, int centerValue, int endValue) {
        type = 11;
        primary = new int[]{startValue, centerValue, endValue};
        secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * positions needs at least as many entries as values, or get throws. Extra entries
     * are ignored, and a null element throws on unboxing.
     */
    public TypedHolder(ArrayList<Integer> values, ArrayList<Float> positions) {
        type = 11;
        // The array length comes from values alone; positions only has to supply that many
        // entries.
        int n = values.size();
        primary = new int[n];
        secondary = new float[n];
        for (int i = 0; i < n; i++) {
            ((int[])primary)[i] = values.get(i);
            ((float[])secondary)[i] = positions.get(i);
        }
    }

    /**
     * The reader goes into primary and the stream connection into secondary, the reverse of the
     * argument order, as invoke expects.
     */
    public TypedHolder(StreamConnection stream, Http2Reader reader) {
        type = 8;
        secondary = stream;
        primary = reader;
    }

    /**
     * Wraps the map that create reads and that toString prints for type 0.
     */
    public TypedHolder(Map map) {
        type = 0;
        // secondary stays null: Gson 2.10.1 has no accessor object (ReflectionHelper is static).
        primary = map;
    }

    /**
     * Pairs the host, used by the destroy and prepare callbacks, with the callback that all four
     * action-mode methods forward to.
     */
    public TypedHolder(ActionModeHost host, ActionMode.Callback callback) {
        type = 7;
        secondary = host;
        primary = callback;
    }

    /**
     * The fresh BoundFlags is overwritten by every search, so a single holder's searches share one
     * mutable object.
     */
    public TypedHolder(BoundsCallback callback) {
        type = 4;
        primary = callback;
        secondary = new BoundFlags();
    }

    /**
     * Posts the outcome to the Handler in secondary rather than calling the FontRequestCallback
     * directly, so the callback runs on that handler's thread. Code 0 posts a success with
     * message.value; any other code, negative ones included, posts a failure carrying that code.
     */
    public void dispatchMessage(FetchResult message) {
        int code = message.code;
        switch (code) {
            case 0:
                ((Handler)secondary).post(new SuccessRunnable((FontRequestCallback) primary, message.value));
                return;
            default:
                ((Handler)secondary).post(new FailureRunnable((FontRequestCallback) primary, code));
                break;
        }
    }

    /**
     * General form for roles without a dedicated constructor: handleOpen expects a WebSocketClient
     * in primary and the Request in secondary, and dispatchMessage expects a FontRequestCallback
     * and a Handler.
     */
    public TypedHolder(Object primary, int type, Object secondary) {
        this.type = type;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Attaches an EmojiWatcher to the field and installs the shared SpanEditableFactory, creating
     * that factory on first need.
     */
    public TypedHolder(EditText editText) {
        type = 2;
        primary = editText;
        secondary = new EmojiWatcher(editText);
        editText.addTextChangedListener((EmojiWatcher) secondary);

        // The second null check inside the lock stops two threads that both saw null from each
        // creating a factory.
        if (SpanEditableFactory.instance == null) {
            synchronized (SpanEditableFactory.LOCK) {
                if (SpanEditableFactory.instance == null) {
                    SpanEditableFactory.instance = new SpanEditableFactory();
                }
            }
        }

        // Every field set up this way receives the same factory instance.
        editText.setEditableFactory(SpanEditableFactory.instance);
    }

    /**
     * primary gets the Rect that onApplyWindowInsets reuses on each call.
     */
    public TypedHolder(ViewPager view) {
        type = 5;
        secondary = view;
        primary = new Rect();
    }

    /**
     * Type 0 prints the wrapped map; every other type falls back to Object's identity string.
     */
    @Override
    public String toString() {
        switch (type) {
            case 0:
                return ((Map)primary).toString();
            default:
                return super.toString();
        }
    }

    /**
     * Chooses how Gson will build the raw type: a declared no-argument constructor wins and is
     * made accessible when needed; otherwise a Collection or Map type gets a ViewHelper whose
     * construct supplies a default implementation, EnumSet gets its own factory, and any other
     * type goes to AllocatingInstanceFactory.
     */
    public ObjectConstructor create(TypeToken typeToken) {
        Type type = typeToken.getType();
        Class rawType = typeToken.getRawType();
        Map map = (Map)primary;

        ReflectiveInstanceFactory constructor = null;
        map.get(type);
        map.get(rawType);

        ObjectConstructor defaultImplementation = null;

        try {
            // getDeclaredConstructor also finds private constructors; when none without arguments
            // exists it throws NoSuchMethodException, which leaves constructor null.
            Constructor noArgsConstructor = rawType.getDeclaredConstructor(new Class[0]);
            if (!noArgsConstructor.isAccessible()) {
                ReflectionHelper.makeAccessible(noArgsConstructor);
            }
            constructor = new ReflectiveInstanceFactory(0, noArgsConstructor);
        } catch (NoSuchMethodException e) {
        }
        if (constructor != null) {
            return constructor;
        } else if (Collection.class.isAssignableFrom(rawType)) {
            // More specific interfaces are tested first: a field declared as SortedSet has no
            // constructor and gets code 4, a TreeSet, instead of code 5, a LinkedHashSet.
            if (SortedSet.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(4, false);
            } else if (EnumSet.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ReflectiveInstanceFactory(1, type);
            } else if (Set.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(5, false);
            } else if (Queue.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(6, false);
            } else {
                // Any other Collection, such as a List, gets code 7, an ArrayList.
                defaultImplementation = new ViewHelper(7, false);
            }
        } else if (Map.class.isAssignableFrom(rawType)) {
            // ConcurrentNavigableMap is tested before ConcurrentMap, which it extends, so it gets
            // code 8, the default branch of construct that builds a ConcurrentSkipListMap, rather
            // than code 0.
            if (ConcurrentNavigableMap.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(8, false);
            } else if (ConcurrentMap.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(0, false);
            } else if (SortedMap.class.isAssignableFrom(rawType)) {
                defaultImplementation = new ViewHelper(1, false);
            } else if (type instanceof ParameterizedType && !String.class.isAssignableFrom(TypeToken.get(((ParameterizedType) type).getActualTypeArguments()[0]).getRawType())) {
                defaultImplementation = new ViewHelper(2, false);
            } else {
                defaultImplementation = new ViewHelper(3, false);
            }
        }

        if (defaultImplementation != null) {
            return defaultImplementation;
        }

        // Reached for types that have no no-argument constructor and are neither a Collection nor
        // a Map, such as a class whose constructors all take arguments.
        return new AllocatingInstanceFactory(rawType, type);
    }

    /**
     * Completes a WebSocket handshake from the HTTP response: checks the upgrade, takes the
     * exchange's streams, parses Sec-WebSocket-Extensions into WebSocketExtensions, closes with
     * 1010 when they are not acceptable, then sets up the reader and writer, sends a first message
     * and enters loopReader. A failed upgrade check fails the socket and closes the response; a
     * later exception also fails the socket.
     */
    public void handleOpen(Call call, Response response) {
        Exchange exchangeHandle = response.exchange();
        RealWebSocket.Streams streams;
        try {
            ((WebSocketClient)primary).checkUpgrade(response, exchangeHandle);
            streams = exchangeHandle.newWebSocketStreams();
        } catch (IOException ex) {
            // The null check allows a response without an exchange; the socket is still failed and
            // the response closed either way.
            if (exchangeHandle != null) {
                exchangeHandle.webSocketUpgradeFailed();
            }

            WebSocketClient webSocket = (WebSocketClient)primary;
            webSocket.fail(ex);
            Util.closeQuietly(response);
            return;
        }

        // Read the permessage-deflate parameters from the extension headers
        Headers headers = response.headers();
        int size = headers.size();
        boolean perMessageDeflate = false;
        boolean clientNoContextTakeover = false;
        boolean serverNoContextTakeover = false;
        Integer clientMaxWindowBits = null;
        Integer serverMaxWindowBits = null;
        boolean unexpectedValues = false;

        // Every header with this name, matched case-insensitively, is parsed, so extensions spread
        // over several headers add up.
        for (int i = 0; i < size; i++) {
            if (StringsKt.equals(headers.name(i), "Sec-WebSocket-Extensions", true)) {
                String value = headers.value(i);
                int pos = 0;

                // Splits each comma-separated extension into its name and its semicolon-separated
                // parameters. Example: permessage-deflate; client_max_window_bits=10 yields the
                // name permessage-deflate and one parameter whose value is 10.
                while (pos < value.length()) {
                    int extensionEnd = Util.delimiterOffset(value, ',', pos, value.length());
                    int extensionTokenEnd = Util.delimiterOffset(value, ';', pos, extensionEnd);
                    String extensionName = Util.trimSubstring(value, pos, extensionTokenEnd);
                    // pos moves past the semicolon after the name; a name without parameters puts
                    // pos at extensionEnd + 1, just past the comma, so the parameter loop is
                    // skipped.
                    pos = extensionTokenEnd + 1;
                    if (extensionName.equalsIgnoreCase("permessage-deflate")) {
                        // A second permessage-deflate entry is marked unexpected, while its
                        // parameters are still parsed into the same variables.
                        if (perMessageDeflate) {
                            unexpectedValues = true;
                        }

                        while (pos < extensionEnd) {
                            int parameterEnd = Util.delimiterOffset(value, ';', pos, extensionEnd);
                            int equalsIndex = Util.delimiterOffset(value, '=', pos, parameterEnd);
                            String name = Util.trimSubstring(value, pos, equalsIndex);
                            String parameterValue;
                            if (equalsIndex < parameterEnd) {
                                parameterValue = Util.trimSubstring(value, equalsIndex + 1, parameterEnd);
                                // A value in double quotes of at least two chars is unquoted, so a
                                // quoted 12 parses like a bare 12.
                                if (parameterValue.length() >= 2 && StringsKt.startsWith(parameterValue, "\"", false) && parameterValue.endsWith("\"")) {
                                    parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
                                }
                            } else {
                                parameterValue = null;
                            }

                            pos = parameterEnd + 1;
                            if (name.equalsIgnoreCase("client_max_window_bits")) {
                                if (clientMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }

                                // A missing or non-numeric value leaves null and counts as
                                // unexpected; repeating the parameter counts as well.
                                if (parameterValue == null) {
                                    clientMaxWindowBits = null;
                                } else {
                                    clientMaxWindowBits = StringsKt.toIntOrNull(parameterValue);
                                }

                                if (clientMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (name.equalsIgnoreCase("client_no_context_takeover")) {
                                if (clientNoContextTakeover) {
                                    unexpectedValues = true;
                                }

                                // The no_context_takeover flags take no value; giving one, or
                                // repeating the flag, counts as unexpected.
                                if (parameterValue != null) {
                                    unexpectedValues = true;
                                }

                                clientNoContextTakeover = true;
                            } else if (name.equalsIgnoreCase("server_max_window_bits")) {
                                if (serverMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }

                                if (parameterValue == null) {
                                    serverMaxWindowBits = null;
                                } else {
                                    serverMaxWindowBits = StringsKt.toIntOrNull(parameterValue);
                                }

                                if (serverMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (name.equalsIgnoreCase("server_no_context_takeover")) {
                                if (serverNoContextTakeover) {
                                    unexpectedValues = true;
                                }

                                if (parameterValue != null) {
                                    unexpectedValues = true;
                                }

                                serverNoContextTakeover = true;
                            } else {
                                // Any other parameter name counts as unexpected.
                                unexpectedValues = true;
                            }
                        }

                        perMessageDeflate = true;
                    } else {
                        // Any extension other than permessage-deflate counts as unexpected.
                        unexpectedValues = true;
                    }
                }
            }
        }

        // The parsed result is stored on the client before validation, so it is set even when the
        // socket is closed below.
        WebSocketExtensions result = new WebSocketExtensions(perMessageDeflate, clientMaxWindowBits, clientNoContextTakeover, serverMaxWindowBits, serverNoContextTakeover, unexpectedValues);
        ((WebSocketClient)primary).extensions = result;
        validate: {
            // Passes only with no unexpected entries, no client_max_window_bits and a
            // server_max_window_bits that is absent or in range; a server value of 16, or any
            // client value, falls through to the close.
            if (!unexpectedValues && clientMaxWindowBits == null) {
                if (serverMaxWindowBits == null) {
                    break validate;
                }

                // Accepted values are 8 to 15.
                if (8 <= serverMaxWindowBits && serverMaxWindowBits <= 15) {
                    break validate;
                }
            }

            WebSocketClient webSocket = (WebSocketClient)primary;
            // Under the client's lock its queue is cleared before close is called with status 1010
            // and the reason text.
            synchronized (webSocket) {
                webSocket.queue.clear();
                webSocket.close("unexpected Sec-WebSocket-Extensions in response header", 1010);
            }
        }

        // Runs on both paths, including after the close above.
        try {
            // The name joins the user agent, the word WebSocket and the request URL in its
            // redacted form.
            String name = Util.userAgent + " WebSocket " + ((Request) secondary).url().redact();
            ((WebSocketClient)primary).initReaderAndWriter(name, streams);
            WebSocketClient webSocket = (WebSocketClient)primary;
            Log.i("WSListener", "WS open");
            // Any exception from setup, this first send or loopReader is passed to fail.
            webSocket.send("a12");
            ((WebSocketClient)primary).loopReader();
        } catch (Exception ex) {
            ((WebSocketClient)primary).fail(ex);
        }

    }

    /**
     * Casting to the type parameter T makes the compiler treat the throw as unchecked, so any
     * Throwable leaves as is; the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
