package com.company.core.process;

/**
 * What a request brought, together with the item it was made for.
 */
public class ProcessResult<T, I> {

    private final T result;
    private final I inherited;

    public ProcessResult(T result, I inherited) {
        this.result = result;
        this.inherited = inherited;
    }

    public T getResult() {
        return result;
    }

    public I getInherited() {
        return inherited;
    }
}
