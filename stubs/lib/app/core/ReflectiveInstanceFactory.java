// Stand-in for two anonymous ObjectConstructors of com.google.gson.internal.ConstructorConstructor
// (out of reach): type 0 calls a no-arg constructor, type 1 makes an empty EnumSet of the
// element type.
package app.core;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

public final class ReflectiveInstanceFactory implements ObjectConstructor {
    private final int type;
    private final Object source;

    public ReflectiveInstanceFactory(int type, Object source) {
        this.type = type;
        this.source = source;
    }

    @Override
    public Object construct() {
        if (type == 1) {
            if (source instanceof ParameterizedType) {
                Type elementType = ((ParameterizedType) source).getActualTypeArguments()[0];
                if (elementType instanceof Class) {
                    return EnumSet.noneOf((Class) elementType);
                }
            }
            throw new JsonIOException("Invalid EnumSet type: " + source);
        }
        try {
            return ((Constructor) source).newInstance();
        } catch (ReflectiveOperationException e) {
            // A throwing constructor gives here a JsonIOException caused by the
            // InvocationTargetException, whereas Gson throws a RuntimeException caused by the
            // constructor's own exception.
            throw new JsonIOException("Failed to invoke " + source + " with no args", e);
        }
    }
}
