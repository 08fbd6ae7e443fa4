package app.core;

import com.google.gson.reflect.TypeToken;

import json.Adapter;
import json.AdapterFactory;
import json.JsonMapper;

import jsonreader.TokenReader;

import java.util.Iterator;
import java.util.List;

/**
 * The delegate adapter is resolved on the first read and cached for later reads.
 */
public final class LazyTypeAdapter extends Adapter {
    public final LazyAdapterFactory excluder;
    public final boolean nullSafe;
    public final JsonMapper context;
    public final TypeToken type;

    public Adapter delegate;

    public LazyTypeAdapter(LazyAdapterFactory finalDelegate, boolean findSuper, boolean registerAsType, JsonMapper context, TypeToken type) {
        this.excluder = finalDelegate;
        this.nullSafe = findSuper;
        this.context = context;
        this.type = type;
    }

    @Override
    public final Object read(TokenReader reader) {
        // When nullSafe is set, the value is skipped and null is returned without consulting any
        // factory.
        if (nullSafe) {
            reader.skipValue();
            return null;
        }

        Adapter delegateInstance = delegate;
        if (delegateInstance == null) {
            List factories = context.factories;
            // When the excluder is not registered, the search starts after the jsonAdapterFactory
            // instead.
            Object skipPast = excluder;
            if (!factories.contains(skipPast)) {
                skipPast = context.jsonAdapterFactory;
            }

            // Use the first factory after skipPast that can handle the type
            boolean skipPastFound = false;
            Iterator iterator = factories.iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                AdapterFactory factory = (AdapterFactory) iterator.next();
                if (!skipPastFound) {
                    if (factory == skipPast) {
                        skipPastFound = true;
                    }
                } else {
                    delegateInstance = factory.create(context, type);
                    if (delegateInstance != null) {
                        break;
                    }
                }
            }

            // Thrown when no factory after skipPast handles the type. No factory is tried when
            // skipPast is absent from the list.
            if (delegateInstance == null) {
                throw new IllegalArgumentException("GSON cannot serialize " + type);
            }

            delegate = delegateInstance;
        }

        return delegateInstance.read(reader);
    }
}
