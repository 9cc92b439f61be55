package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.model.ResponseBody;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Graph calls on one kind of entity.
 */
public interface Office365Gate<T> {

    T get(GateCriteria criteria);

    /**
     * Every item of every page.
     */
    List<T> list(GateCriteria criteria);

    /**
     * Every page; each is handed to the callback as it comes, and each item that Graph cannot
     * return to the skip callback.
     */
    ResponseBody<List<T>> list(GateCriteria criteria, Consumer<ResponseBody<List<T>>> callback,
                               Consumer<SkipItem> callbackSkip);

    /**
     * The same list, run in the background.
     */
    ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(GateCriteria criteria,
            Consumer<ResponseBody<List<T>>> callback, Consumer<SkipItem> callbackSkip);

    IteratorGate<T> bind(GateCriteria criteria);

    T create(GateCriteria criteria);

    T update(GateCriteria criteria);

    void remove(GateCriteria criteria);
}
