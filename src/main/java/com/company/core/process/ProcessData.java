package com.company.core.process;

import com.company.core.data.GateCriteria;

/**
 * A request waiting in a pipeline, with the item it is made for; its result is set when it is
 * answered.
 */
public class ProcessData<T, I> {

    private final GateCriteria criteria;
    private ProcessResult<T, I> result;

    public ProcessData(GateCriteria criteria, I inherited) {
        this.criteria = criteria;
        this.result = new ProcessResult<>(null, inherited);
    }

    public GateCriteria getCriteria() {
        return criteria;
    }

    public ProcessResult<T, I> getResult() {
        return result;
    }

    public void setResult(T value) {
        this.result = new ProcessResult<>(value, result.getInherited());
    }
}
