package com.company.product.api.plugin.features.job;

public final class JobConstants {

    /**
     * The steps of a job that its counters are reported under.
     */
    public enum EXECUTION_LOGICAL_STEP {
        TEAM_BACKUP_METADATA,
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT
    }

    private JobConstants() {
    }
}
