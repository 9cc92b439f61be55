package com.company.office365.onedrive.gate.model.item;

import java.io.Serializable;

/**
 * Marks a drive item as a folder, with its number of children.
 */
public class Folder implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer childCount;
}
