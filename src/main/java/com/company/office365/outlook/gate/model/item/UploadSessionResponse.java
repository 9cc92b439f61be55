package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * An upload session: where the content of a new file goes, in ranges.
 */
public class UploadSessionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uploadUrl;

    public String getUploadUrl() {
        return uploadUrl;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
