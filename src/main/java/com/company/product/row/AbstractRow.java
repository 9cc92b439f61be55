package com.company.product.row;

import com.company.core.data.SessionFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A row backed by one value per column. A null value is "not set"; {@link Row#NULL_VALUE} is a set
 * value that filters with IS NULL.
 */
public abstract class AbstractRow implements Row, Serializable {

    private static final long serialVersionUID = 1L;

    private static final AtomicLong LAST_ID = new AtomicLong();

    private final Object[] values;

    protected AbstractRow(Object[] values) {
        this.values = values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getGenericColumnValue(int index) {
        Object value = values[index];
        return value == NULL_VALUE ? null : (V) value;
    }

    @Override
    public Object getColumnValue(int index) {
        return values[index];
    }

    @Override
    public void setColumnValue(int index, Object value) {
        values[index] = value;
    }

    @Override
    public boolean hasValue(int index) {
        return values[index] != null;
    }

    /**
     * Gives the row a new id that sorts after every id made before it, in this process or an
     * earlier one, and ends with the row's id suffix.
     */
    public void generateId(SessionFactory<?, ?> sessionFactory) {
        long next = LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
        setColumnValue(0, String.format("%017d", next) + getIdSuffix());
    }

    @Override
    public abstract AbstractRow newInstance();

    @Override
    public String toString() {
        return getTableName() + Arrays.toString(values);
    }
}
