// Stand-in for the Piwik analytics SDK: logs what it gets, sends nothing.
package org.piwik.sdk;

import java.util.EnumMap;
import java.util.Map;

public class TrackMe {
    private final Map<QueryParams, String> values = new EnumMap<>(QueryParams.class);

    public TrackMe set(QueryParams key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
