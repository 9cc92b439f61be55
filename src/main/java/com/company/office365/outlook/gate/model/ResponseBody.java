package com.company.office365.outlook.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a Graph list: its values and the links to the next page or to the next delta.
 */
public class ResponseBody<V> {

    @JsonProperty("value")
    private V values;
    @JsonProperty("@odata.nextLink")
    private String nextLink;
    @JsonProperty("@odata.deltaLink")
    private String deltaLink;

    public V getValues() {
        return values;
    }

    public ResponseBody<V> setValues(V values) {
        this.values = values;
        return this;
    }

    public String getNextLink() {
        return nextLink;
    }

    public String getDeltaLink() {
        return deltaLink;
    }
}
