/*
 * Hosted content attached to a message: the base response fields plus a temporary id, the content
 * bytes held as a String and the content type, with chained setters and a reflective toString.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TeamworkHostedContent extends BaseResponse {

    @JsonProperty("@microsoft.graph.temporaryId")
    private String temporaryId;
    private String contentBytes;
    private String contentType;

    public String getTemporaryId() {
        return temporaryId;
    }

    public TeamworkHostedContent setTemporaryId(String temporaryId) {
        this.temporaryId = temporaryId;
        return this;
    }

    public String getContentBytes() {
        return contentBytes;
    }

    public TeamworkHostedContent setContentBytes(String contentBytes) {
        this.contentBytes = contentBytes;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public TeamworkHostedContent setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
