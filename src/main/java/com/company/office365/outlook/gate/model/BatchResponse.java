package com.company.office365.outlook.gate.model;

import java.util.List;

/**
 * The answer to a $batch call: one response per request, matched by id.
 */
public class BatchResponse<T> {

    private List<Response<T>> responses;

    public List<Response<T>> getResponses() {
        return responses;
    }

    public static class Response<T> {
        private String id;
        private int status;
        private T body;

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public T getBody() {
            return body;
        }
    }
}
