/*
 * Gives the inherited Graph operations of AbstractOffice365Gate for User entities.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.model.item.User;

public class UserGate extends AbstractOffice365Gate<User> {

    public UserGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
