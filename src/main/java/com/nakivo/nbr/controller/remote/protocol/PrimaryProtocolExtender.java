package com.nakivo.nbr.controller.remote.protocol;

/**
 * Values of the primary protocol that its messages carry as numbers.
 */
public final class PrimaryProtocolExtender {

    private PrimaryProtocolExtender() {
    }

    /**
     * The error ids that a status reports to the controller.
     */
    public enum ErrorCode {
        GENERIC(1),
        OBJECT_NOT_FOUND(2),
        EXTERNAL_OBJECT_NOT_FOUND(3),
        NOT_ENOUGH_PERMISSION(4),
        TEAMS_NOT_LICENSED(5),
        TEAMS_EXCEED_COUNT_CHANNELS(6),
        TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX(7);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
