/*
 * Gives the UserDao by asking DaoFactory.getInstance for its class.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.DaoFactory;

public class OutlookDaoFactory extends DaoFactory {

    public UserDao getUserDao() {
        return getInstance(UserDao.class);
    }
}
