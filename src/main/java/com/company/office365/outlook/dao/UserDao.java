/*
 * A Spring component giving AbstractDao access to UserRow rows, built by passing null to the
 * AbstractDao constructor.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.model.UserRow;

import org.springframework.stereotype.Component;

@Component
public class UserDao extends AbstractDao<UserRow> implements OutlookDao<UserRow> {

    public UserDao() {
        super(null);
    }
}
