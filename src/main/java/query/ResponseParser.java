/*
 * Parses a query answer once into its data object, then hands out the entity arrays under it. They
 * come either as a list in answer order or as a map keyed by each entity's id. Only parse creates
 * an instance, because the constructor is private.
 */
package query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads a query answer: {"data":{"Entity":[{...}, ...]}}. */
public class ResponseParser {
    private final JsonObject data;

    private ResponseParser(JsonObject data) {
        this.data = data;
    }

    public static ResponseParser parse(String response) {
        return new ResponseParser(JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("data"));
    }

    public List<QueryEntity> getEntityList(String entity) {
        List<QueryEntity> list = new ArrayList<>();
        // A missing entity name gives an empty list rather than null; every element of the array
        // must be a JSON object.
        if (data.has(entity)) {
            for (JsonElement e : data.getAsJsonArray(entity)) {
                list.add(new QueryEntity(e.getAsJsonObject()));
            }
        }
        return list;
    }

    /** The entities by uuid. */
    public Map<String, QueryEntity> getEntityMap(String entity) {
        // LinkedHashMap keeps the answer's order; a repeated id keeps its first position but takes
        // the later entity as its value.
        Map<String, QueryEntity> map = new LinkedHashMap<>();
        for (QueryEntity e : getEntityList(entity)) {
            map.put(e.getId(), e);
        }
        return map;
    }
}
