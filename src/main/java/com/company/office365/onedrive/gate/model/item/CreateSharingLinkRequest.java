/*
 * Builds a sharing link request body through chained setters. Each enum is serialized as its
 * lowercase id through Jackson's @JsonValue, so the body carries strings such as view and
 * organization rather than the enum constant names.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * The body of a createLink call.
 */
public class CreateSharingLinkRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Type type;
    private Scope scope;

    public CreateSharingLinkRequest setType(Type type) {
        this.type = type;
        return this;
    }

    public CreateSharingLinkRequest setScope(Scope scope) {
        this.scope = scope;
        return this;
    }

    public enum Type {
        VIEW("view");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        /**
         * Jackson writes this string in place of the constant's name.
         */
        @JsonValue
        public String getId() {
            return id;
        }
    }

    public enum Scope {
        ORGANIZATION("organization");

        private final String id;

        Scope(String id) {
            this.id = id;
        }

        @JsonValue
        public String getId() {
            return id;
        }
    }
}
