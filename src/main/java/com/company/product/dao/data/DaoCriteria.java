/*
 * Carries the choices for a repository select as per-column boolean masks, an order direction and
 * paging values. Each mask is indexed like the row's column names, so entry i speaks for column i,
 * and any mask may be null. Builder extends this class, so its chained setters change the builder
 * itself and it can be passed wherever a DaoCriteria is taken; build() moves the current field
 * values into a separate plain instance.
 */
package com.company.product.dao.data;

import com.company.product.data.Ordering;

/**
 * What a select returns: which columns filter, group, aggregate, order and come out, and which
 * page. A column set that is not given means the default: filter on every set column, order by
 * the primary key, select every column.
 */
public class DaoCriteria {

    /**
     * Null means every set column of the filter row filters; otherwise only the columns marked
     * true do.
     */
    protected boolean[] filterColumns;
    protected boolean[] groupColumns;
    /**
     * When any entry is true, RowUtils selects MAX of these columns, checked ahead of the count
     * and out masks.
     */
    protected boolean[] maxColumns;
    protected boolean[] countColumns;
    /**
     * Null orders by the primary key unless the select aggregates; marked columns come first, then
     * the primary key.
     */
    protected boolean[] orderColumns;
    protected boolean[] outColumns;
    protected Ordering order = Ordering.ASC;
    /**
     * Offset and limit are read with longValue, so a fraction is dropped: 2.7 gives OFFSET 2.
     */
    protected Number offset;
    protected Number limit;

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean[] getFilterColumns() {
        return filterColumns;
    }

    public boolean[] getGroupColumns() {
        return groupColumns;
    }

    public boolean[] getMaxColumns() {
        return maxColumns;
    }

    public boolean[] getCountColumns() {
        return countColumns;
    }

    public boolean[] getOrderColumns() {
        return orderColumns;
    }

    public boolean[] getOutColumns() {
        return outColumns;
    }

    public Ordering getOrder() {
        return order;
    }

    public Number getOffset() {
        return offset;
    }

    public Number getLimit() {
        return limit;
    }

    /**
     * A criteria that is also its own builder: the DAOs accept either.
     */
    public static class Builder extends DaoCriteria {

        public Builder setFilterColumns(boolean[] filterColumns) {
            this.filterColumns = filterColumns;
            return this;
        }

        public Builder setGroupColumns(boolean[] groupColumns) {
            this.groupColumns = groupColumns;
            return this;
        }

        public Builder setMaxColumns(boolean[] maxColumns) {
            this.maxColumns = maxColumns;
            return this;
        }

        public Builder setCountColumns(boolean[] countColumns) {
            this.countColumns = countColumns;
            return this;
        }

        public Builder setOrderColumns(boolean[] orderColumns) {
            this.orderColumns = orderColumns;
            return this;
        }

        public Builder setOutColumns(boolean[] outColumns) {
            this.outColumns = outColumns;
            return this;
        }

        public Builder setOrder(Ordering order) {
            this.order = order;
            return this;
        }

        public Builder setOffset(Number offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLimit(Number limit) {
            this.limit = limit;
            return this;
        }

        /**
         * A copy that later changes to this builder leave alone.
         */
        public DaoCriteria build() {
            // Fields are assigned, not cloned: the copy refers to the same arrays, so swapping an
            // array through a setter leaves it alone but writing into an array is seen by both.
            DaoCriteria criteria = new DaoCriteria();
            criteria.filterColumns = filterColumns;
            criteria.groupColumns = groupColumns;
            criteria.maxColumns = maxColumns;
            criteria.countColumns = countColumns;
            criteria.orderColumns = orderColumns;
            criteria.outColumns = outColumns;
            criteria.order = order;
            criteria.offset = offset;
            criteria.limit = limit;
            return criteria;
        }
    }
}
