// Stand-in for com.google.gson.Gson as its Excluder's lazy adapter sees it: the package-private
// field factories and the private field jsonAdapterFactory (out of reach from app.core).
// gson is the Gson they belong to, handed to each factory.
package json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapterFactory;

import java.util.List;

public final class JsonMapper {
    public Gson gson;
    public List<TypeAdapterFactory> factories;
    public TypeAdapterFactory jsonAdapterFactory;
}
