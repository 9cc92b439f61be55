package com.company.office365.onedrive.dao.model;

/**
 * Whose drive it is: a user's own, or a group's such as a team's.
 */
public enum DriveRelationship {
    USER,
    GROUP
}
