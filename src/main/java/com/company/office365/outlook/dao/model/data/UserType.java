/*
 * The roles a user can hold; UserRow stores one in its Type column.
 */
package com.company.office365.outlook.dao.model.data;

public enum UserType {
    OWNER,
    MEMBER
}
