/*
 * Holds a code plus named values and turns them into one flat JSON object. put returns this, so
 * subclasses chain it in their constructors.
 */
package com.eltenix.core.data.metrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every metric: a code and the named values that MetricsWriter writes.
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String code;
    private final LinkedHashMap<String, Serializable> values = new LinkedHashMap<String, Serializable>();

    public Metric(final String code) {
        this.code = code;
    }

    /**
     * Putting a name again replaces its earlier value.
     */
    public final Metric put(final String name, final Serializable value) {
        values.put(name, value);
        return this;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The code goes in first, so a value named code overwrites it in the JSON.
        json.put("code", code);
        for (Map.Entry<String, Serializable> value : values.entrySet()) {
            json.put(value.getKey(), value.getValue());
        }
        return json;
    }
}
