package com.company.office365.onedrive.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Drive items: folders, file content, upload sessions and sharing links.
 */
public class DriveItemGate extends AbstractOffice365Gate<DriveItem> {

    public DriveItemGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * Creates the folder that the body names under the criteria's item.
     */
    public DriveItem createFolder(GateCriteria criteria) {
        return create(criteria.setHttpMethod(HttpMethod.POST));
    }

    public UploadSessionResponse createUploadSession(GateCriteria criteria) {
        return bodyExec(criteria, new ParameterizedTypeReference<UploadSessionResponse>() {
        }).getBody();
    }

    public CreateSharingLinkResponse createSharingLink(GateCriteria criteria) {
        return bodyExec(criteria, new ParameterizedTypeReference<CreateSharingLinkResponse>() {
        }).getBody();
    }

    /**
     * The content of a file.
     */
    public InputStream download(GateCriteria criteria) {
        return bodyExec(criteria, new ParameterizedTypeReference<InputStream>() {
        }).getBody();
    }

    /**
     * Sends one range of a file to an upload session, which needs no token. Returns the ranges the
     * session still expects, "Unauthorized" when it refused the range, or null when the file is
     * complete.
     */
    public String upload(String uploadUrl, long offset, byte[] data, long totalSize) {
        GateCriteria criteria = GateCriteria.create(uploadUrl).setHttpMethod(HttpMethod.PUT)
                .setHeader(HttpHeaders.CONTENT_RANGE,
                        "bytes " + offset + "-" + (offset + data.length - 1) + "/" + totalSize)
                .setBody(data, null);
        ResponseEntity<byte[]> response = sendOnce(criteria);
        if (response.getStatusCode().value() == 401) {
            return "Unauthorized";
        }
        if (response.getStatusCode().isError()) {
            throw toException(criteria, response);
        }
        JsonNode body = this.<JsonNode>parse(response, mapper().constructType(JsonNode.class)).getBody();
        JsonNode ranges = body == null ? null : body.path("nextExpectedRanges");
        return ranges == null || ranges.isEmpty() ? null : ranges.get(0).asText();
    }
}
