package com.nakivo.nbr.controller.remote.protocol;

/**
 * Values of the Java protocol that its messages carry as names or numbers.
 */
public final class JavaProtocolExtender {

    /**
     * The flag of a listed item that is a drive or drive item, whose children a list request
     * reads through the drive.
     */
    private static final int DRIVE_FLAG = 0x1;

    private JavaProtocolExtender() {
    }

    /**
     * The modules that a request can be for.
     */
    public enum EntryType {
        TEAMS
    }

    public static int getDriveFlag() {
        return DRIVE_FLAG;
    }
}
