/*
 * Lists the team specializations, each serialized by Jackson as a camel-case id instead of its
 * constant name. Team stores one as its specialization.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TeamSpecialization {
    NONE("none"),
    EDUCATION_STANDARD("educationStandard"),
    EDUCATION_CLASS("educationClass"),
    EDUCATION_PROFESSIONAL_LEARNING_COMMUNITY("educationProfessionalLearningCommunity"),
    EDUCATION_STAFF("educationStaff"),
    HEALTHCARE_STANDARD("healthcareStandard"),
    HEALTHCARE_CARE_COORDINATION("healthcareCareCoordination");

    private String id;

    TeamSpecialization(String id) {
        this.id = id;
    }

    /**
     * For example, HEALTHCARE_CARE_COORDINATION is written as "healthcareCareCoordination". A new
     * constant needs its own id string passed to the constructor.
     */
    @JsonValue
    public String getId() {
        return id;
    }

}
