package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Builds the SQL of a row class and maps rows to and from it. A filter row's set columns are the
 * filter: a value filters with "=", a list with IN, {@link Row#NULL_VALUE} with IS NULL and a
 * {@link Condition} with "&lt;&gt;". Each value is bound to a parameter named after its column.
 */
public final class RowUtils {

    /**
     * Ends every statement that createSelect makes.
     */
    public static final char TERMINATOR = ';';

    private RowUtils() {
    }

    public static MapSqlParameterSource mapSqlParameters(Row row) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        String[] names = row.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            Object value = row.getColumnValue(i);
            if (value instanceof Condition) {
                value = ((Condition) value).getValue();
            }
            if (value != null && value != Row.NULL_VALUE) {
                params.addValue(names[i], toDb(row, i, value));
            }
        }
        return params;
    }

    public static String createSelect(Row row, DaoCriteria criteria) {
        String[] names = row.getColumnNames();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (any(criteria.getMaxColumns())) {
            sql.append(columns(names, criteria.getMaxColumns(), "MAX(%s)"));
        } else if (any(criteria.getCountColumns())) {
            sql.append(columns(names, criteria.getCountColumns(), "COUNT(%s)"));
        } else if (any(criteria.getOutColumns())) {
            sql.append(columns(names, criteria.getOutColumns(), "%s"));
        } else {
            sql.append(String.join(", ", names));
        }
        sql.append(" FROM ").append(row.getTableName());

        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            boolean filtered = criteria.getFilterColumns() == null || criteria.getFilterColumns()[i];
            if (filtered && row.hasValue(i)) {
                conditions.add(condition(names[i], row.getColumnValue(i)));
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (any(criteria.getGroupColumns())) {
            sql.append(" GROUP BY ").append(columns(names, criteria.getGroupColumns(), "%s"));
        }
        String order = " " + criteria.getOrder().name();
        boolean aggregate = any(criteria.getMaxColumns()) || any(criteria.getCountColumns());
        if (criteria.getOrderColumns() == null && !aggregate) {
            sql.append(" ORDER BY ").append(primaryKey(row, order));
        } else if (any(criteria.getOrderColumns())) {
            sql.append(" ORDER BY ").append(columns(names, criteria.getOrderColumns(), "%s" + order))
                    .append(", ").append(primaryKey(row, order));
        }
        if (criteria.getLimit() != null) {
            sql.append(" LIMIT ").append(criteria.getLimit().longValue());
        }
        if (criteria.getOffset() != null) {
            sql.append(" OFFSET ").append(criteria.getOffset().longValue());
        }
        return sql.append(TERMINATOR).toString();
    }

    /**
     * Maps each result row onto a new instance of the row class; columns the select left out stay
     * unset.
     */
    @SuppressWarnings("unchecked")
    public static <T> RowMapper<T> createMapper(T emptyRow) {
        Row template = (Row) emptyRow;
        List<String> names = Arrays.stream(template.getColumnNames()).map(String::toUpperCase)
                .collect(Collectors.toList());
        return (ResultSet rs, int rowNum) -> {
            Row row = template.newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                int index = names.indexOf(meta.getColumnLabel(c).toUpperCase());
                if (index >= 0) {
                    row.setColumnValue(index, fromDb(row, index, rs, c));
                }
            }
            return (T) row;
        };
    }

    public static boolean[] buildColumns(Row row, int[] indexes) {
        boolean[] columns = new boolean[row.getColumnNames().length];
        for (int index : indexes) {
            columns[index] = true;
        }
        return columns;
    }

    public static boolean[] buildColumns(Class<? extends Row> rowClass, int... indexes) {
        return buildColumns(newRow(rowClass), indexes);
    }

    /**
     * An MD5 over the values of the given columns, in the given order.
     */
    public static String checksum(Row row, int[] indexes) {
        StringBuilder text = new StringBuilder();
        for (int index : indexes) {
            Object value = row.getGenericColumnValue(index);
            text.append(value instanceof Timestamp ? ((Timestamp) value).getTime() : value).append('\u0001');
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(digest.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw CommonException.build(ex);
        }
    }

    public static boolean contains(List<? extends Row> rows, Row row, int... indexes) {
        return rows.stream().anyMatch(r -> equal(r, row, indexes));
    }

    public static <T> T search(List<T> rows, T row, int... indexes) {
        return rows.stream().filter(r -> equal((Row) r, (Row) row, indexes)).findFirst().orElse(null);
    }

    public static String getVidPrefix(String vid) {
        int separator = vid.indexOf(Row.VID_SEPARATOR);
        return separator < 0 ? vid : vid.substring(0, separator);
    }

    public static String getVidId(String vid) {
        int separator = vid.indexOf(Row.VID_SEPARATOR);
        return separator < 0 ? "" : vid.substring(separator + 1);
    }

    /**
     * Throws unless the vid names a row of the given class: its table name, the separator and an
     * id.
     */
    public static void validVid(Class<? extends Row> rowClass, String vid) {
        if (vid == null || !getVidPrefix(vid).equals(newRow(rowClass).getTableName()) || getVidId(vid).isEmpty()) {
            throw CommonException.build("Invalid vid \"%s\"", vid);
        }
    }

    public static Row newRow(Class<? extends Row> rowClass) {
        try {
            return rowClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The value as the repository stores it: an enum by its name, or by its first letter in a
     * CHAR column.
     */
    public static Object toDb(Row row, int index, Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(v -> toDb(row, index, v)).collect(Collectors.toList());
        }
        if (value instanceof Enum) {
            String name = ((Enum<?>) value).name();
            return row.getColumnTypes()[index] == JDBCType.CHAR ? name.substring(0, 1) : name;
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromDb(Row row, int index, ResultSet rs, int column) throws SQLException {
        Class<?> type = row.getClasses()[index];
        if (type == Timestamp.class) {
            return rs.getTimestamp(column);
        }
        Object value = rs.getObject(column);
        if (value == null || !type.isEnum()) {
            return value == null ? null : convertNumber(type, value);
        }
        String text = value.toString().trim();
        for (Object constant : type.getEnumConstants()) {
            String name = ((Enum) constant).name();
            if (name.equals(text) || (text.length() == 1 && name.startsWith(text))) {
                return constant;
            }
        }
        return null;
    }

    private static Object convertNumber(Class<?> type, Object value) {
        if (value instanceof Number && (type == Long.class || type == long.class)) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && (type == Integer.class || type == int.class)) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private static String condition(String name, Object value) {
        if (value == Row.NULL_VALUE) {
            return name + " IS NULL";
        }
        if (value instanceof Condition) {
            return ((Condition) value).getValue() == Row.NULL_VALUE ? name + " IS NOT NULL" : name + " <> :" + name;
        }
        return value instanceof List ? name + " IN (:" + name + ")" : name + " = :" + name;
    }

    private static String primaryKey(Row row, String order) {
        return Arrays.stream(row.getPrimaryIndexes()).mapToObj(i -> row.getColumnNames()[i] + order)
                .collect(Collectors.joining(", "));
    }

    private static boolean any(boolean[] columns) {
        if (columns != null) {
            for (boolean column : columns) {
                if (column) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String columns(String[] names, boolean[] columns, String format) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (columns[i]) {
                result.add(String.format(format, names[i]));
            }
        }
        return String.join(", ", result);
    }

    private static boolean equal(Row a, Row b, int[] indexes) {
        for (int index : indexes) {
            if (!Objects.equals(a.getGenericColumnValue(index), b.getGenericColumnValue(index))) {
                return false;
            }
        }
        return true;
    }
}
