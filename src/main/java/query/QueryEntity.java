/*
 * Wraps one entity object of a query answer as a FormRow by handing its JSON to the FormRow
 * constructor.
 */
package query;

import com.google.gson.JsonObject;

import app.api.FormRow;

/** An entity of a query answer (the query API's name for a FormRow). */
public class QueryEntity extends FormRow {
    public QueryEntity(JsonObject entity) {
        super(entity);
    }
}
