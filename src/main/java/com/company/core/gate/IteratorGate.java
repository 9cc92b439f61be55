package com.company.core.gate;

import java.util.List;

/**
 * Reads a list page by page; a delta list ends with the link of its next delta.
 */
public interface IteratorGate<T> {

    boolean hasNext();

    List<T> next();

    String getDeltaLink();
}
