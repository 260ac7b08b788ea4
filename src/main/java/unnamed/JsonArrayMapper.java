package unnamed;

import org.json.JSONArray;

/**
 * Maps an index to the string at that position of a {@link JSONArray}.
 */
public final class JsonArrayMapper implements Transformer {
    
    public final Object json;
    public JsonArrayMapper(Object json) { this.json = json; }
    @Override
    public Object apply(Object r) {
        // The input must be an Integer; an index out of range gives an empty string.
        return ((JSONArray) json).optString((Integer) r);
    }
}
