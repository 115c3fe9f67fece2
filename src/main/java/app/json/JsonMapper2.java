package app.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Builds the Gson that reads the server's inbox and account JSON. */
public class JsonMapper2 {

    public Gson build() {
        return new GsonBuilder().create();
    }

    public Gson create() {
        return build();
    }

    public Gson getMapper() {
        return build();
    }
}
