/*
 * Resolves a Gson TypeAdapter for one type on first use and then forwards every read and write to
 * it. read scans the mapper's factory list for the excluder, or for jsonAdapterFactory when the
 * excluder isn't listed, and asks each later factory in turn, caching the first non-null adapter
 * in delegate. write fills the same delegate through Gson's getDelegateAdapter instead. Because
 * both methods share that one cached field, whichever runs first fixes the adapter the other then
 * reuses.
 */
package app.core;

import com.google.gson.reflect.TypeToken;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Excluder;
import json.JsonMapper;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class LazyTypeAdapter extends TypeAdapter {
    public final Excluder excluder;
    public final boolean skipDeserialize;
    public final JsonMapper context;
    public final TypeToken type;

    /**
     * Null until the first read or write resolves it; after that both methods reuse it without
     * looking again.
     */
    public TypeAdapter delegate;

    public LazyTypeAdapter(Excluder excluder, boolean skipDeserialize, boolean registerAsType, JsonMapper context, TypeToken type) {
        this.excluder = excluder;
        this.skipDeserialize = skipDeserialize;
        this.context = context;
        this.type = type;
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // When skipDeserialize is set, the value is skipped and null is returned without consulting
        // any factory.
        if (skipDeserialize) {
            reader.skipValue();
            return null;
        }

        TypeAdapter delegateInstance = delegate;
        if (delegateInstance == null) {
            List factories = context.factories;
            Object skipPast = excluder;
            // When neither the excluder nor jsonAdapterFactory is in the list, skipPastFound never
            // turns true, no factory is asked, and the exception below is thrown.
            if (!factories.contains(skipPast)) {
                skipPast = context.jsonAdapterFactory;
            }

            // Use the first factory after skipPast that can handle the type
            boolean skipPastFound = false;
            Iterator iterator = factories.iterator();

            while (iterator.hasNext()) {
                TypeAdapterFactory factory = (TypeAdapterFactory) iterator.next();
                if (!skipPastFound) {
                    if (factory == skipPast) {
                        skipPastFound = true;
                    }
                } else {
                    // Only factories after skipPast are asked; the first non-null adapter wins and
                    // the remaining factories are not consulted.
                    delegateInstance = factory.create(context.gson, type);
                    if (delegateInstance != null) {
                        break;
                    }
                }
            }

            if (delegateInstance == null) {
                throw new IllegalArgumentException("GSON cannot serialize " + type);
            }

            delegate = delegateInstance;
        }

        return delegateInstance.read(reader);
    }

    /**
     * Writes through the delegate that read resolves; before any read, it is the adapter that
     * Gson's getDelegateAdapter finds past the excluder.
     */
    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        if (delegate == null) {
            delegate = context.gson.getDelegateAdapter(excluder, type);
        }
        delegate.write(writer, value);
    }
}
