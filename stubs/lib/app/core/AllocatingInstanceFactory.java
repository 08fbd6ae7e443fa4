// Stand-in for the anonymous ObjectConstructor of
// com.google.gson.internal.ConstructorConstructor.newUnsafeAllocator (out of reach): it allocates
// the raw type without calling a constructor.
package app.core;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Type;

public final class AllocatingInstanceFactory implements ObjectConstructor {
    private final Class rawType;
    private final Type type;

    public AllocatingInstanceFactory(Class rawType, Type type) {
        this.rawType = rawType;
        this.type = type;
    }

    @Override
    public Object construct() {
        try {
            return UnsafeAllocator.INSTANCE.newInstance(rawType);
        } catch (Exception e) {
            throw new JsonIOException("Unable to create instance of " + type, e);
        }
    }
}
