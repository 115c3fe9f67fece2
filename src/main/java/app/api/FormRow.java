/*
 * Read-only view over one Gson JsonObject; every getter goes through field, so a missing fields
 * object, a missing name and a JSON null all come back as plain null.
 */
package app.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One entity of the query API: {"uuid":..,"fields":{name: value}}. A field is a plain value or a
 * reference {"uuid":..,"display":..,"code":..}.
 */
public class FormRow {
    private final JsonObject entity;

    public FormRow(JsonObject entity) {
        this.entity = entity;
    }

    /**
     * Requires a uuid member; without it get returns null and getAsString fails.
     */
    public String getId() {
        return entity.get("uuid").getAsString();
    }

    private JsonElement field(String name) {
        JsonObject fields = entity.getAsJsonObject("fields");
        JsonElement e = fields == null ? null : fields.get(name);
        return e == null || e.isJsonNull() ? null : e;
    }

    /**
     * Null unless the field is an object with a non-null member for key, e.g. {"display":"North"}
     * gives "North" for display but null for code.
     */
    private String part(String name, String key) {
        JsonElement e = field(name);
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has(key) || e.getAsJsonObject().get(key).isJsonNull()) {
            return null;
        }
        return e.getAsJsonObject().get(key).getAsString();
    }

    /**
     * A reference object is not a primitive, so it gives null here; numbers and booleans come back
     * as text.
     */
    public String getValue(String name) {
        JsonElement e = field(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    public String getDisplayValue(String name) {
        return part(name, "display");
    }

    public String getReferenceId(String name) {
        return part(name, "uuid");
    }

    public String getCode(String name) {
        return part(name, "code");
    }
}
