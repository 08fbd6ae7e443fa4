/*
 * Combines roles chosen by an int code: as a Gson ObjectConstructor, construct builds a fresh
 * collection or map for codes 0 to 7 and a ConcurrentSkipListMap for any other, matching the codes
 * TypedHolder.create assigns; as a ViewModelProvider.Factory, create yields a RetainedViewModel
 * for code 13 and an S_2 otherwise. The remaining helpers do not read the code: they set view
 * bounds, walk the parent chain to build view-to-root and root-to-view matrices, read transition
 * alpha by reflection with a tag fallback, build a line path, read package signatures and delete
 * emoji spans around the cursor.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Matrix;
import android.graphics.Path;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputConnection;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import com.syvivio.upixarena.R;

import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.S_2;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import delegate.DelegateHook;
import prefetch.WarmupPool;
import prefetch.WarmupTask;
import retained.RetainedViewModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The type code set by each constructor decides what create and construct return. The
 * constructor arguments other than type are not stored.
 */
public class ViewHelper implements ObjectConstructor, ViewModelProvider.Factory, DelegateHook {

    /**
     * Read by create, construct and the single-int constructor; the view and text helpers ignore
     * it.
     */
    public int type;
    public ViewHelper(int type, boolean transform) {
        this.type = type;
    }

    public ViewHelper(int type, Object owner) {
        this.type = type;
    }

    /**
     * Reflection cache shared by all instances: the fetched flag is set after the first lookup
     * whether or not it succeeded, so a missing method is looked up only once and a null method
     * then means the fallback is used.
     */
    public static Method getTransitionAlphaMethod;
    public static boolean getTransitionAlphaFetched;
    public static Method setTransitionAlphaMethod;
    public static boolean setTransitionAlphaFetched;

    public void setViewBounds(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Builds the matrix mapping this view's local coordinates to the root's. Recursion reaches the
     * topmost View parent first, and each level then subtracts the parent's scroll, adds the
     * view's offset and applies its own matrix. Example: a view at left 10 inside a parent
     * scrolled by 4 is moved by 6 before any higher level applies.
     */
    public void preConcatViewMatrix(View view, Matrix m) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            preConcatViewMatrix(parentView, m);
            m.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        m.preTranslate(view.getLeft(), view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            m.preConcat(vm);
        }
    }

    /**
     * Opposite direction of preConcatViewMatrix, mapping root coordinates into this view: the same
     * walk with the signs flipped and each view matrix inverted; a matrix that cannot be inverted
     * is left out.
     */
    public void postConcatViewMatrix(View view, Matrix m) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            postConcatViewMatrix(parentView, m);
            m.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        m.postTranslate(-view.getLeft(), -view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            Matrix matrix = new Matrix();
            if (vm.invert(matrix)) {
                m.postConcat(matrix);
            }
        }
    }

    /**
     * Calls View.getTransitionAlpha through the cached reflective lookup; when the lookup failed
     * or access is denied, falls back to the saved-alpha ratio. An exception thrown inside the
     * method is rethrown as a RuntimeException carrying its cause.
     */
    public float getTransitionAlpha(View view) {
        if (!getTransitionAlphaFetched) {
            try {
                Method declaredMethod = View.class.getDeclaredMethod("getTransitionAlpha", new Class[0]);
                getTransitionAlphaMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("ViewUtilsApi19", "Failed to retrieve getTransitionAlpha method", e);
            }
            getTransitionAlphaFetched = true;
        }
        if (getTransitionAlphaMethod != null) {
            try {
                return (float) getTransitionAlphaMethod.invoke(view, new Object[0]);
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return getTransitionAlphaFallback(view);
    }

    public float getTransitionAlphaFallback(View view) {
        // With a non-transition alpha saved under this tag, the result is the current alpha
        // divided by it: current 0.25 and saved 0.5 give 0.5. Without the tag the current alpha is
        // returned.
        final Float savedAlpha = (Float) view.getTag(R.id.save_non_transition_alpha);
        if (savedAlpha != null) {
            return view.getAlpha() / savedAlpha.floatValue();
        }
        return view.getAlpha();
    }

    public boolean isEmpty(CharSequence str) {
        return false;
    }

    public static Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * Requests GET_SIGNATURES and returns PackageInfo.signatures as is; an unknown package name
     * throws NameNotFoundException.
     */
    public Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        @SuppressLint("PackageManagerGetSignatures")
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    /**
     * Returns false for a null argument, a negative count, a missing selection or a non-empty
     * selection. The inCodePoints flag counts left and right in code points, and otherwise counts
     * them in chars. Text is deleted only when an EmojiSpan lies in the range, and the range is
     * widened to cover each such span whole.
     */
    public static boolean deleteEmojiAround(InputConnection ic, Editable editable, int left, int right, boolean inCodePoints) {
        if (editable != null && ic != null) {
            if (left < 0 || right < 0) {
                return false;
            }
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            if (selectionStart != -1 && selectionEnd != -1) {
                if (selectionStart != selectionEnd) {
                    return false;
                }
                int min;
                int max;
                if (inCodePoints) {
                    // Step back by code points; a broken surrogate pair gives -1
                    min = selectionStart;
                    int remaining = Math.max(left, 0);
                    int length = editable.length();
                    backward:
                    {
                        // A start outside the text or a negative count skips the walk and yields
                        // -1.
                        if (min >= 0 && length >= min && remaining >= 0) {
                            boolean between = false;
                            while (true) {
                                if (remaining == 0) {
                                    break backward;
                                }
                                min--;
                                // Running past the start clamps min to 0, unless a low surrogate
                                // was still waiting for its high half, which gives -1. Example:
                                // cursor 1 and left 3 over plain text give min 0.
                                if (min < 0) {
                                    if (between) {
                                        break;
                                    }
                                    min = 0;
                                    break backward;
                                }
                                char c = editable.charAt(min);
                                // A low surrogate sets between, and the next char back must be its
                                // high half for the pair to count as one code point; a high
                                // surrogate met on its own gives -1.
                                if (between) {
                                    if (!Character.isHighSurrogate(c)) {
                                        break;
                                    }
                                    remaining--;
                                    between = false;
                                } else if (!Character.isSurrogate(c)) {
                                    remaining--;
                                } else if (Character.isHighSurrogate(c)) {
                                    break;
                                } else {
                                    between = true;
                                }
                            }
                        }
                        min = -1;
                    }
                    // Step forward by code points the same way
                    int end = selectionEnd;
                    remaining = Math.max(right, 0);
                    length = editable.length();
                    forward:
                    {
                        if (end >= 0 && length >= end && remaining >= 0) {
                            boolean between = false;
                            while (true) {
                                if (remaining == 0) {
                                    max = end;
                                    break forward;
                                }
                                // Reaching the end clamps max to the length, unless a high
                                // surrogate is still waiting for its low half, which gives -1.
                                if (end >= length) {
                                    if (between) {
                                        break;
                                    }
                                    max = length;
                                    break forward;
                                }
                                char c = editable.charAt(end);
                                if (between) {
                                    if (!Character.isLowSurrogate(c)) {
                                        break;
                                    }
                                    remaining--;
                                    end++;
                                    between = false;
                                } else if (!Character.isSurrogate(c)) {
                                    remaining--;
                                    end++;
                                } else if (Character.isLowSurrogate(c)) {
                                    break;
                                } else {
                                    end++;
                                    between = true;
                                }
                            }
                        }
                        max = -1;
                    }
                    if (min == -1 || max == -1) {
                        return false;
                    }
                } else {
                    // Char mode only offsets and clamps: cursor 5, left 2 and right 10 in 8 chars
                    // give the range 3 to 8.
                    min = Math.max(selectionStart - left, 0);
                    max = Math.min(selectionEnd + right, editable.length());
                }
                EmojiSpan[] spans = editable.getSpans(min, max, EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        min = Math.min(spanStart, min);
                        max = Math.max(spanEnd, max);
                    }
                    min = Math.max(min, 0);
                    max = Math.min(max, editable.length());
                    // The delete sits inside a batch edit, so the input connection receives it as
                    // one change.
                    ic.beginBatchEdit();
                    editable.delete(min, max);
                    ic.endBatchEdit();
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * For every code other than 20 and 28 the constructor also creates a WarmupTask and a
     * WarmupPool; those two codes return before that.
     */
    public ViewHelper(int type) {
        this.type = type;

        switch (type) {
            default:
                break;
            case 20:
            case 28:
                return;
        }

        new WarmupTask();
        new WarmupPool();
    }

    /**
     * The creation extras are ignored, and the result is that of create(cls).
     */
    @Override
    public ViewModel create(Class cls, CreationExtras creationExtras) {
        return create(cls);
    }

    public static ViewHelper defaultInstance;

    public static ViewHelper fallbackInstance;

    public ViewHelper(boolean activityResultState, int type) {
        this.type = type;
    }

    public ViewHelper(StaggeredGridLayoutManager manager) {
        this.type = 18;
        init();
    }

    public void init() {
    }

    /**
     * Code 13 yields a RetainedViewModel; any other code yields a new S_2 built with true,
     * whatever cls asks for.
     */
    @Override
    public ViewModel create(Class cls) {
        switch (type) {
            case 13:
                return new RetainedViewModel();
            default:
                return new S_2(true);
        }
    }

    /**
     * Codes: 0 ConcurrentHashMap, 1 TreeMap, 2 LinkedHashMap, 3 LinkedTreeMap, 4 TreeSet, 5
     * LinkedHashSet, 6 ArrayDeque, 7 ArrayList; any other code, 8 included, gives a
     * ConcurrentSkipListMap. Each call returns a new empty instance.
     */
    @Override
    public Object construct() {
        switch (type) {
            case 0:
                return new ConcurrentHashMap<>();
            case 1:
                return new TreeMap<>();
            case 2:
                return new LinkedHashMap<>();
            case 3:
                return new LinkedTreeMap();
            case 4:
                return new TreeSet();
            case 5:
                return new LinkedHashSet();
            case 6:
                return new ArrayDeque<>();
            case 7:
                return new ArrayList<>();
            default:
                return new ConcurrentSkipListMap<>();
        }
    }
}
