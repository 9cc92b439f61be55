package com.company.core.log;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * How the log shows an object of one class; each such bean is looked up by that class.
 */
public abstract class Log<T> {

    public abstract String toString(T obj);

    public Class<?> getType() {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected String concat(Object... parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }
}
