/*
 * Wraps a list of installed apps in a Serializable object. The list is set once, through the
 * constructor, and the class has no setter.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.List;

public class InstalledAppHolder implements Serializable {

    private List<InstalledApp> installedApps;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getInstalledApps. A null list is stored as is.
     */
    public InstalledAppHolder(List<InstalledApp> installedApps) {
        this.installedApps = installedApps;
    }

    public List<InstalledApp> getInstalledApps() {
        return installedApps;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
