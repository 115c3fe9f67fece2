package json;

import com.google.gson.GsonBuilder;

/** Builds a JsonMapper with type adapters of its own. */
public class JsonMapperBuilder {
    private final GsonBuilder builder = new GsonBuilder();

    public JsonMapperBuilder registerTypeAdapter(java.lang.reflect.Type type, Object adapter) {
        builder.registerTypeAdapter(type, adapter);
        return this;
    }

    public JsonMapper create() {
        return new JsonMapper(builder.create());
    }
}
