package com.company.util.resources;

/**
 * Receives what a session shares while it runs, such as its status; a session may have none.
 */
public interface SharedResourcesProducer<T> {

    void produce(T resource);
}
