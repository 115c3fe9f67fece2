/*
 * Answers the quota pages' queries as JSON strings by combining a profile's cached server quota
 * data with the completion and match records stored on the device since the last sync. Every query
 * starts from QuotaManager's shared QuotaSet for the profile. It filters the server's definitions
 * by client, table, family and location, and copies any structure it alters, so the cached data
 * stays unchanged. Cell counts add device matches to server counts, and completion counts add
 * device completions, so the results include unsynced work. The two add methods are the only
 * writers: each appends one record and saves the whole set.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroup;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportProgress;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportResult;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportTargets;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The quota pages' questions, answered as JSON from the profile's quota data of the last sync and
 * the completions and quota matches recorded on the device since.
 */
public class QuotaDataSource {
    /**
     * Used for every POJO-to-JSON conversion; the hand-built answers use JsonObject.toString
     * instead.
     */
    private final Gson gson = new Gson();

    /**
     * Always goes through the manager, so every query and write for a profile works on the same
     * cached QuotaSet instance.
     */
    private static QuotaSet set(String profileId) {
        return QuotaManager.getInstance().getQuotaSet(profileId);
    }

    /**
     * Before the first sync the set has no data; an empty response lets every query return empty
     * results instead of failing on null.
     */
    private static QuotasResponse data(String profileId) {
        QuotasResponse d = set(profileId).data;
        return d == null ? new QuotasResponse() : d;
    }

    /**
     * Server lists may be absent from the JSON and left null by Gson; this turns them into an
     * empty list so the loops simply skip them.
     */
    private static <T> List<T> all(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Returns null when nothing has been synced yet, because the empty response from data has no
     * quotaStructures.
     */
    public String getVersion(String profileId) {
        QuotasResponse d = data(profileId);
        return d.quotaStructures == null ? null : d.quotaStructures.lastSynced;
    }

    /** The quota tables (definitions) of a client. */
    private static List<QuotaDefinition> tables(QuotasResponse d, long clientId) {
        List<QuotaDefinition> out = new ArrayList<>();
        // quotaStructures itself may be null, as well as its definitions list, so both levels fall
        // back to an empty list.
        for (QuotaDefinition q : d.quotaStructures == null ? Collections.<QuotaDefinition>emptyList() : all(d.quotaStructures.quotaDefinitions)) {
            if (q.clientId == clientId) {
                out.add(q);
            }
        }
        return out;
    }

    /**
     * Returns the id of the client's first family with exactly this name (case-sensitive), or null
     * when none matches. Callers treat null as "no family filter", so an unknown name widens a
     * query to all families.
     */
    private static Long familyId(QuotasResponse d, long clientId, String familyName) {
        for (QuotaFamilie f : all(d.quotaFamilies)) {
            // The name is compared with equals on f.name, so a family without a name would throw
            // here.
            if (f.clientId == clientId && f.name.equals(familyName)) {
                return f.id;
            }
        }
        return null;
    }

    /** The cells of the tables, each with only the definitions of the family (all when null). */
    private static List<CellStructure> cells(List<QuotaDefinition> tables, Long familyId) {
        // Each cell is copied with a fresh definition list, so the family filter never removes
        // definitions from the cached server data.
        List<CellStructure> out = new ArrayList<>();
        for (QuotaDefinition q : tables) {
            for (CellStructure c : all(q.cellStructures)) {
                CellStructure copy = new CellStructure();
                copy.cellId = c.cellId;
                copy.groupIndex = c.groupIndex;
                copy.name = c.name;
                copy.nameMax = c.nameMax;
                copy.cellDefinitions = new ArrayList<>();
                for (CellDefinition def : all(c.cellDefinitions)) {
                    // A null familyId keeps every definition. Otherwise a definition is kept only
                    // when its family id matches, so a cell may end up with an empty list but is
                    // still returned.
                    if (familyId == null || def.familyId == familyId) {
                        copy.cellDefinitions.add(def);
                    }
                }
                out.add(copy);
            }
        }
        return out;
    }

    /**
     * Parses clientId, so a non-numeric client id throws NumberFormatException. A null line keeps
     * every table; otherwise only the table with that id.
     */
    private List<QuotaDefinition> tables(String profileId, String clientId, Long familyId, Long line) {
        List<QuotaDefinition> out = new ArrayList<>();
        for (QuotaDefinition q : tables(data(profileId), Long.parseLong(clientId))) {
            if (line == null || q.id == line) {
                // A shallow copy of the table that receives the family-filtered cells, again
                // leaving the cached definition untouched.
                QuotaDefinition copy = new QuotaDefinition();
                copy.id = q.id;
                copy.hlq = q.hlq;
                copy.type = q.type;
                copy.clientId = q.clientId;
                // Reuses the cell filter on a one-table list, so each copied table gets only its
                // own cells.
                copy.cellStructures = cells(Collections.singletonList(q), familyId);
                out.add(copy);
            }
        }
        return out;
    }

    public String getQuotaTables(String profileId, String clientId, Long familyId) {
        // A null line selects all of the client's tables.
        return gson.toJson(tables(profileId, clientId, familyId, null));
    }

    public String getQuotaTable(String profileId, String clientId, Long familyId, long line) {
        List<QuotaDefinition> table = tables(profileId, clientId, familyId, line);
        // Ids are unique per table in practice, but only the first match is returned; no match
        // gives null rather than "null" JSON.
        return table.isEmpty() ? null : gson.toJson(table.get(0));
    }

    /**
     * Returns all of the client's families as JSON, sorted by their order index.
     */
    public String getFamilies(String profileId, long clientId) {
        List<QuotaFamilie> out = new ArrayList<>();
        for (QuotaFamilie f : all(data(profileId).quotaFamilies)) {
            if (f.clientId == clientId) {
                out.add(f);
            }
        }
        // Sorts by orderIdx with missing indexes last. For example, orders 2, null, 1 come out as
        // 1, 2, null.
        out.sort(Comparator.comparing((QuotaFamilie f) -> f.orderIdx, Comparator.nullsLast(Comparator.naturalOrder())));
        return gson.toJson(out);
    }

    /** The client's quota level: whether it has high-level quotas, and the types of its tables. */
    public String getQuotaLevel(String profileId, long clientId) {
        // Builds {"hlq": bool, "types": [...]}; with no tables this is hlq false and an empty
        // types array.
        JsonObject level = new JsonObject();
        JsonArray types = new JsonArray();
        boolean hlq = false;
        for (QuotaDefinition q : tables(data(profileId), clientId)) {
            // hlq is true when any one of the client's tables is high-level.
            hlq |= q.hlq;
            // Types are added as strings; String.valueOf turns a null type into "null".
            types.add(String.valueOf(q.type));
        }
        level.addProperty("hlq", hlq);
        level.add("types", types);
        return level.toString();
    }

    /** Matches recorded on the device for a cell: quota matches whose data (the matched cell ids) holds it. */
    private static long localMatches(QuotaSet set, long cellId, Long familyId, Long locationId) {
        long n = 0;
        // Only matches recorded on the device are counted here; server counts are added separately
        // in cellState.
        for (JsonElement e : set.localMatches) {
            JsonObject m = e.getAsJsonObject();
            // Records with matches false are skipped. Family and location are compared as strings,
            // because the add method stores them as strings. A null filter accepts any value.
            if (m.get("matches").getAsBoolean() && (familyId == null || String.valueOf(familyId).equals(m.get("fam_id").getAsString()))
                    && (locationId == null || String.valueOf(locationId).equals(m.get("loc_id").getAsString()))) {
                // The "data" property holds a JSON array text of matched cell ids, so it is parsed
                // afresh for every record.
                for (JsonElement id : JsonParser.parseString(m.get("data").getAsString()).getAsJsonArray()) {
                    // Each occurrence counts. A data of [12,12,7] adds 2 for cell 12 and 1 for
                    // cell 7.
                    n += id.getAsLong() == cellId ? 1 : 0;
                }
            }
        }
        return n;
    }

    /** A cell's targets and count (the server's and the device's) at a location (all when null). */
    private static JsonObject cellState(String profileId, long cellId, Long familyId, Long locationId) {
        // Sums the targets and counts of every server row for the cell that passes the family and
        // location filters, then adds the device's matches.
        QuotasResponse d = data(profileId);
        long min = 0;
        Long max = null;
        // The count starts at the device's unsynced matches, so a cell can become full before the
        // next sync.
        long count = localMatches(set(profileId), cellId, familyId, locationId);
        for (QuotaTargetDefnition t : all(d.quotaTargetsDef)) {
            if (t.cellId == cellId && (familyId == null || t.familyId == familyId) && (locationId == null || t.locationId == locationId)) {
                min += t.targetMin;
                // max stays null until some row has a maximum. Rows with maxima 5, none and 3 give
                // 8, and rows with no maxima at all give null, meaning no upper limit.
                max = t.targetMax == null ? max : (max == null ? 0 : max) + t.targetMax;
            }
        }
        for (QuotaTarget t : all(d.quotaTargets)) {
            if (t.cellId == cellId && (familyId == null || t.familyId == familyId) && (locationId == null || t.locationId == locationId)) {
                // Server counts are added on top of the device matches. For example, 2 local plus
                // 6 from the server gives cnt 8.
                count += t.count;
            }
        }
        JsonObject state = new JsonObject();
        state.addProperty("cell_id", cellId);
        state.addProperty("t_min", min);
        state.addProperty("t_max", max);
        state.addProperty("cnt", count);
        // A cell is full only when it has a maximum and the count has reached it. With max 8 and
        // cnt 8, full is true; with max null it is never full.
        state.addProperty("full", max != null && count >= max);
        return state;
    }

    /**
     * The location is a primitive here, so these states are always filtered to one location and
     * never to "all".
     */
    private static JsonArray cellStates(String profileId, List<CellStructure> cells, Long familyId, long locationId) {
        JsonArray states = new JsonArray();
        for (CellStructure c : cells) {
            JsonObject s = cellState(profileId, c.cellId, familyId, locationId);
            s.addProperty("name", c.name);
            states.add(s);
        }
        return states;
    }

    /**
     * Returns the cell states, at one location, of the client table whose id as text equals table,
     * optionally narrowed to a family given by name.
     */
    public String getQuotaCell(String profileId, long clientId, long locationId, String table, String family) {
        QuotasResponse d = data(profileId);
        // A family name that matches no family gives null here, which means the states cover all
        // families.
        Long familyId = family == null ? null : familyId(d, clientId, family);
        List<QuotaDefinition> tables = new ArrayList<>();
        for (QuotaDefinition q : tables(d, clientId)) {
            // The table id arrives as text and is compared against the id's string form.
            if (String.valueOf(q.id).equals(table)) {
                tables.add(q);
            }
        }
        // When no table id matches, the answer is an empty JSON array.
        return cellStates(profileId, cells(tables, familyId), familyId, locationId).toString();
    }

    /**
     * Counts over all locations, because the location filter is null. The cell id must be numeric
     * text, or parseLong throws.
     */
    public String getQuotaCellStatus(String profileId, String cellId, long familyId) {
        return cellState(profileId, Long.parseLong(cellId), familyId, null).toString();
    }

    /** The cells of all the client's tables at the location, and whether any of them is full. */
    public String getQuotaStatus(String profileId, long clientId, long locationId, long familyId, Long surveyId, String familyName) {
        QuotasResponse d = data(profileId);
        // A given family name takes precedence over familyId. An unknown name gives null and drops
        // the family filter.
        Long family = familyName == null ? familyId : familyId(d, clientId, familyName);
        JsonArray cells = cellStates(profileId, cells(tables(d, clientId), family), family, locationId);
        boolean full = false;
        for (JsonElement c : cells) {
            // Overall full is true as soon as any one cell is full.
            full |= c.getAsJsonObject().get("full").getAsBoolean();
        }
        JsonObject status = new JsonObject();
        status.addProperty("full", full);
        status.add("cells", cells);
        // matched is added only when a survey id is given. It is true if any device match record
        // carries this survey id, whatever its matches flag.
        if (surveyId != null) {
            boolean matched = false;
            for (JsonElement e : set(profileId).localMatches) {
                matched |= String.valueOf(surveyId).equals(e.getAsJsonObject().get("survey_id").getAsString());
            }
            status.addProperty("matched", matched);
        }
        return status.toString();
    }

    /**
     * The completion targets of the client's family at the sample point, or, at the upper level, of
     * the location group that holds it: target, completes (the server's and the device's), reached.
     */
    private JsonArray completion(String profileId, long clientId, long locationId, long familyId, boolean upperLevel) {
        QuotasResponse d = data(profileId);
        JsonArray out = new JsonArray();
        // Produces at most one row per completion target definition of the client and family. The
        // row is taken from the sample point's target, or from the location-group target in
        // upper-level mode.
        for (CompTargetsDef def : all(d.compTargetsDefs)) {
            if (def.clientId != clientId || def.familyId != familyId) {
                continue;
            }
            long local = 0;
            // The device's completions with status true for this client, family and location. The
            // same local count is added to every target definition of the family.
            for (JsonElement e : set(profileId).localCompletions) {
                JsonObject c = e.getAsJsonObject();
                local += c.get("status").getAsBoolean() && String.valueOf(clientId).equals(c.get("client_id").getAsString())
                        && String.valueOf(familyId).equals(c.get("fam_id").getAsString())
                        && String.valueOf(locationId).equals(c.get("loc_id").getAsString()) ? 1 : 0;
            }
            JsonObject row = null;
            if (upperLevel) {
                for (LocationGroup g : all(d.locationGroups)) {
                    // locationCSV is split on commas with any surrounding spaces, so "3, 14 ,15"
                    // yields "3","14","15" and location 14 is found. Groups without this location
                    // are skipped.
                    if (!Arrays.asList(g.locationCSV.split("\\s*,\\s*")).contains(String.valueOf(locationId))) {
                        continue;
                    }
                    for (LocationGroupTarget t : all(d.locationGroupsTargets)) {
                        // Targets are matched to the definition by targetId and to the group by
                        // its idx. When several groups or targets match, the last one found sets
                        // the row.
                        if (t.targetId == def.id && t.idx == g.idx) {
                            row = completionRow(def, t.target, t.completes + local);
                        }
                    }
                }
            } else {
                for (CompletionTarget t : all(d.completionTargets)) {
                    if (t.targetId == def.id && t.locationId == locationId) {
                        // Per-location mode reports the overall completes plus the device's
                        // completions; with target 10, 7 from the server and 3 local, comp is 10
                        // and reached is true.
                        row = completionRow(def, t.target, t.countCompletedOveral + local);
                        // comp_me adds the same local completions to the user's own server count.
                        row.addProperty("comp_me", t.countCompletedMe + local);
                    }
                }
            }
            // A definition without a matching target produces no row at all, rather than a row
            // with zero.
            if (row != null) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Builds one completion row; reached compares completes with target, so a target of 0 is
     * always reached.
     */
    private static JsonObject completionRow(CompTargetsDef def, long target, long completes) {
        JsonObject row = new JsonObject();
        row.addProperty("t_id", def.id);
        row.addProperty("name", def.name);
        row.addProperty("target", target);
        row.addProperty("comp", completes);
        row.addProperty("reached", completes >= target);
        return row;
    }

    public String getSamplePointStatus(String profileId, long clientId, long locationId, long familyId, boolean upperLevel) {
        return completion(profileId, clientId, locationId, familyId, upperLevel).toString();
    }

    public String getUpperLevelStatus(String profileId, long clientId, long locationId, long familyId, boolean upperLevel) {
        return completion(profileId, clientId, locationId, familyId, upperLevel).toString();
    }

    /**
     * Combines optional tables, the cell states at the location and the per-location completion
     * rows into one JSON object for the page.
     */
    public String getQuotaCompleteDefinitionAndProgress(String profileId, long clientId, long locationId, long familyId, boolean quotaTables) {
        QuotasResponse d = data(profileId);
        JsonObject all = new JsonObject();
        if (quotaTables) {
            // The tables use the typed model, so Gson turns them into a tree before they are added
            // to the hand-built object.
            all.add("tables", gson.toJsonTree(tables(profileId, String.valueOf(clientId), familyId, null)));
        }
        // Cells are filtered to the family on every table of the client, regardless of
        // quotaTables.
        all.add("cells", cellStates(profileId, cells(tables(d, clientId), familyId), familyId, locationId));
        all.add("completion", completion(profileId, clientId, locationId, familyId, false));
        return all.toString();
    }

    /**
     * The quota report of a survey's sample point: the client's cells with their targets and counts
     * there. The report holds no dates, so the page's date format is not needed here.
     */
    public String getReportData(String profileId, long surveyServerId, String paneType, String dateFormat) {
        // Finds the survey by its server id in the profile's inbox. The loop does not stop, so
        // with duplicate ids the last survey wins.
        Survey survey = null;
        for (Survey s : InboxStore.getInstance().getInbox(profileId).getSurveys()) {
            if (String.valueOf(surveyServerId).equals(s.getServerID())) {
                survey = s;
            }
        }
        // An unknown survey gives null instead of a report.
        if (survey == null) {
            return null;
        }
        QuotasResponse d = data(profileId);
        // Client and location ids are stored on the survey as text. Non-numeric values throw
        // NumberFormatException here.
        long clientId = Long.parseLong(survey.getClientID());
        long locationId = Long.parseLong(survey.getMystLocationID());
        QuotaReportResult report = new QuotaReportResult();
        report.sp_id = survey.getMystLocationID();
        report.sp_name = survey.getLocation();
        report.project = survey.getClientName();
        report.typeId = paneType;
        // ihl starts false and becomes true if any of the client's tables is high-level.
        report.ihl = false;
        List<QuotaDefinition> tables = tables(d, clientId);
        for (QuotaDefinition q : tables) {
            report.ihl |= q.hlq;
        }
        // The structure holds all families, and each cell's targets and count below are taken
        // across all families at the survey's location.
        report.structure = cells(tables, null);
        report.targets = new ArrayList<>();
        report.progress = new ArrayList<>();
        for (CellStructure c : report.structure) {
            // Reuses cellState so the report shows the same numbers as the quota pages, device
            // matches included.
            JsonObject state = cellState(profileId, c.cellId, null, locationId);
            QuotaReportTargets t = new QuotaReportTargets();
            t.cellId = c.cellId;
            t.targetMin = state.get("t_min").getAsLong();
            // A null t_max in the state, meaning no maximum, is kept as null in the report rather
            // than turned into 0.
            t.targetMax = state.get("t_max").isJsonNull() ? null : state.get("t_max").getAsLong();
            report.targets.add(t);
            QuotaReportProgress p = new QuotaReportProgress();
            p.cellId = c.cellId;
            p.count = state.get("cnt").getAsLong();
            report.progress.add(p);
        }
        return gson.toJson(report);
    }

    /** The client's cells with the answers that make up each, for the family the survey saves under. */
    public String getStructureForSave(String profileId, long clientId, String familyName) {
        // A null or unknown family name gives every family's definitions under each cell.
        QuotasResponse d = data(profileId);
        Long familyId = familyName == null ? null : familyId(d, clientId, familyName);
        return gson.toJson(cells(tables(d, clientId), familyId));
    }

    /**
     * Appends a device completion record. Every value is stored as a string, which is why the
     * readers compare string forms of ids.
     */
    public void addToComplitionTargetsLocal(String profileId, String serverId, String clientId, String familyId, String locationId, boolean status) {
        JsonObject c = new JsonObject();
        c.addProperty("inst_id", serverId);
        c.addProperty("client_id", clientId);
        c.addProperty("fam_id", familyId);
        c.addProperty("loc_id", locationId);
        c.addProperty("status", status);
        QuotaSet set = set(profileId);
        // The add and the save are synchronized on the shared set, so two writers cannot
        // interleave their additions with a file write of half-updated lists.
        synchronized (set) {
            set.localCompletions.add(c);
            set.save();
        }
    }

    /** A survey's quota match; dataJSON is the array of the cell ids it matched. */
    public void addToQuotaMatchesNotSynced(String profileId, String surveyId, String clientId, String familyId, String locationId, boolean matches, String dataJSON) {
        // Keys here must match what localMatches and getQuotaStatus read: matches, fam_id, loc_id,
        // data and survey_id.
        JsonObject m = new JsonObject();
        m.addProperty("survey_id", surveyId);
        m.addProperty("client_id", clientId);
        m.addProperty("fam_id", familyId);
        m.addProperty("loc_id", locationId);
        m.addProperty("matches", matches);
        m.addProperty("data", dataJSON);
        QuotaSet set = set(profileId);
        // save rewrites the whole set file, so each new match persists immediately together with
        // everything recorded earlier.
        synchronized (set) {
            set.localMatches.add(m);
            set.save();
        }
    }
}
