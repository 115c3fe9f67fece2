/*
 * Builds JSON query bodies for the server's /api/v2/query endpoint, posts them with a bearer token
 * and parses the replies into QueryEntity maps or lists. UUID lookups go through buildQuery, which
 * ORs one Equals constraint per UUID. Work allocations instead filter on the profile's username,
 * and both paths end in postQuery. Callers supply the token, for example from requestToken, and
 * the base URL. The query* methods only re-type the fetched results as FormRow collections.
 */
package app.sync;

import auth.AccessTokenProvider;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.Profile;

import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretPost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import app.api.FormRow;
import query.QueryEntity;
import query.ResponseParser;

import util.HttpClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiQueries
{
    /**
     * Client authentication that sends the client secret as a POST body parameter; requestToken
     * hands it to the token provider.
     */
    public static ClientAuthentication createApiKey()
    {
        return new ClientSecretPost("YOUR_CLIENT_SECRET");
    }

    public static String buildQuery(String token, String apiUrl, String entity, String[] uuids)
    {
        // Each UUID becomes one Equals-on-uuid object placed under an OR, so any match counts. For
        // {a, b} the filter holds two Equals objects, and an empty array gives an empty OR.
        JsonArray filter = new JsonArray();
        for (String uuid: uuids)
        {
            JsonObject constraint = new JsonObject();
            constraint.addProperty("uuid", uuid);
            JsonObject equalsConstraint = new JsonObject();
            equalsConstraint.add("Equals", constraint);
            filter.add(equalsConstraint);
        }
        // JsonPrimitive adds quotes and escaping, so the entity name can be spliced into the JSON
        // text.
        String entityJson = new JsonPrimitive(entity).toString();
        String filterJson = filter.toString();
        String query = "{\"entity\": " + entityJson + ", filter: [ {\"OR\": " + filterJson + " }]}";
        return postQuery(token, apiUrl, query);
    }

    public static Map<String, QueryEntity> queryEntities(String token, String apiUrl, String entity, String[] uuids)
    {
        String response = buildQuery(token, apiUrl, entity, uuids);
        return ResponseParser.parse(response).getEntityMap(entity);
    }

    public static String fetchFormFields(String token, Profile profile, String formUuid)
    {
        String response = buildQuery(token, profile.getUrl(), "Forms", new String[] { formUuid });
        // Walks data, then Forms[0], then fields and returns its JSON string; an empty Forms array
        // or any missing level throws instead of returning null.
        return JsonParser.parseString(response).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("Forms").get(0).getAsJsonObject()
                .getAsJsonObject("fields").getAsJsonPrimitive("JSON").getAsString();
    }

    /** The access token of a profile's OAuth configuration (the token the queries carry). */
    public static String requestToken(String code)
    {
        // The stored AppAuth configuration is looked up by this code and then used, with
        // createApiKey's authentication, to obtain the token.
        net.openid.appauth.AuthorizationServiceConfiguration configuration = AppContext.getInstance().getAuthRepository().find(code);
        return new AccessTokenProvider(AppContext.getContext(), configuration, createApiKey()).getAccessToken();
    }

    public static Map<String, QueryEntity> fetchLocations(String token, Profile profile, String[] locationUuids)
    {
        String response = buildQuery(token, profile.getUrl(), "Locations", locationUuids);
        return ResponseParser.parse(response).getEntityMap("Locations");
    }

    public static Map<String, QueryEntity> fetchSurveyForms(String token, Profile profile,
                                                    String[] surveyFormUuids)
    {
        String response = buildQuery(token, profile.getUrl(), "SurveyForms", surveyFormUuids);
        return ResponseParser.parse(response).getEntityMap("SurveyForms");
    }

    public static List<QueryEntity> fetchWorkAllocations(String token, Profile profile)
    {
        // Quoted and escaped the same way as entity names, so a username containing quotes still
        // yields valid JSON.
        String nameQuery = new JsonPrimitive(profile.getUsername()).toString();
        String query = "{\"entity\": \"WorkAllocations\", filter: [{ \"Contains\": { \"AssignedTo\": " + nameQuery + " } }]}";
        String response = postQuery(token, profile.getUrl(), query);
        return ResponseParser.parse(response).getEntityList("WorkAllocations");
    }

    private static String postQuery(String token, String apiUrl, String query)
    {
        HttpClient client = new HttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", "Bearer " + token);
        // The endpoint is the base URL with /api/v2/query appended; Locale.US keeps formatting
        // independent of the device locale.
        client.setUrl(String.format(Locale.US, "%s/api/v2/query", apiUrl));
        client.setBody(query);
        return client.post();
    }

    public static List<FormRow> querySurveys(String token, Profile profile)
    {
        // Only the element type changes; this compiles because QueryEntity is a FormRow, and the
        // list order is kept.
        return new ArrayList<FormRow>(fetchWorkAllocations(token, profile));
    }

    public static Map<String, FormRow> queryForms(String token, Profile profile, String[] surveyFormUuids)
    {
        // LinkedHashMap keeps the parser map's iteration order while re-typing the values as
        // FormRow.
        return new LinkedHashMap<String, FormRow>(fetchSurveyForms(token, profile, surveyFormUuids));
    }

    public static Map<String, FormRow> queryLocations(String token, Profile profile, String[] locationUuids)
    {
        return new LinkedHashMap<String, FormRow>(fetchLocations(token, profile, locationUuids));
    }
}
