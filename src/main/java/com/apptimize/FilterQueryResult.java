/*
 * Serializes a filter query as a JSON object. It snapshots the builder's limit, id set and time
 * spans once at construction, and toJSONString writes them.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

public class FilterQueryResult implements JSONString {
    // hidden like the SDK's other keys
    private static final String LIMIT = "";
    private static final String IDS = "";
    private static final String FILTERS = "";
    private final int limit;
    private final Set<Long> ids;
    private final List<TimeSpan> filters;

    public FilterQueryResult(FilterQueryBuilder<?> builder) {
        this.limit = FilterQueryBuilder.getLimit(builder);
        this.ids = FilterQueryBuilder.getIds(builder);
        this.filters = FilterQueryBuilder.getFilters(builder);
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject().put(LIMIT, limit);
        // The limit is always written, but ids and filters only when the builder had them, so a
        // query with neither gives a one-key object.
        if (ids != null) {
            json.put(IDS, new JSONArray(ids));
        }
        if (filters != null) {
            JSONArray spans = new JSONArray();
            for (TimeSpan span : filters) {
                spans.put(span.toJson());
            }
            json.put(FILTERS, spans);
        }
        return json.toString();
    }
}
