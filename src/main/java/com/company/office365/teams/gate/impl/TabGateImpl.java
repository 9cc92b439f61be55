/*
 * Tab gate on the shared Office 365 base that keeps paging URLs as they are instead of updating a
 * skip parameter.
 */
package com.company.office365.teams.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TabGate;
import com.company.office365.teams.gate.model.Tab;

public class TabGateImpl extends AbstractOffice365Gate<Tab> implements TabGate {

    public TabGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        // Logs a warning and returns the URL untouched; the error argument is ignored.
        getSessionFactory().warn("Update of \"skip\" parameter is not applied for get tabs via ms graph API");
        return url;
    }
}
