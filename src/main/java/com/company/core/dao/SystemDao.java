/*
 * Keeps one H2 database per session in the repository folder and sends every SQL call of the DAOs
 * through it. The private jdbc() opens the database on first use, under the object lock, and
 * creates the tables of all AbstractDao beans. ensureTable, the query and update methods and
 * inTransaction all reach the database through jdbc(). inTransaction turns auto-commit off on the
 * single connection for the outermost call only. close() drops the connection and the table list,
 * so a later call opens the file again.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The repository database of a session: an H2 file in the repository folder, opened on first use
 * with one connection that every thread of the session shares. The tables of all DAOs are made
 * when it opens.
 */
public class SystemDao {

    private final SessionFactory<?, ?> sessionFactory;
    /**
     * Null until the first jdbc() call and again after close(); connection() needs it set.
     */
    private SingleConnectionDataSource dataSource;
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Names of the tables already ensured since the database was opened; a second ensureTable for
     * the same name does nothing.
     */
    private final Set<String> tables = new HashSet<>();
    /**
     * Number of inTransaction calls now running, guarded by this. It is shared by all threads, so
     * a call from any thread while it is above zero joins the open transaction.
     */
    private int transactionDepth;

    public SystemDao(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private synchronized NamedParameterJdbcTemplate jdbc() {
        if (jdbcTemplate == null) {
            File folder = sessionFactory.getRepositoryFolder();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw CommonException.build("Cannot create repository folder \"%s\"", folder);
            }
            String url = "jdbc:h2:file:" + new File(folder, "metadata").getAbsolutePath() + ";MODE=PostgreSQL";
            // The last argument suppresses close, so a template closing the connection leaves it
            // open; only destroy() in close() ends it.
            dataSource = new SingleConnectionDataSource(url, "sa", "", true);
            // Set before the loop below because ensureTable calls jdbc() again on the same thread.
            // The lock is reentrant, and the non-null template returns at once instead of
            // reopening the database.
            jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
            for (AbstractDao<?> dao : ApplicationContextProvider.getBeansOfType(AbstractDao.class)) {
                ensureTable(dao.getEmptyRow());
            }
        }
        return jdbcTemplate;
    }

    /**
     * Makes the table of the row class with an index on each column that has a common index,
     * unless it exists.
     */
    public synchronized void ensureTable(Row row) {
        if (!tables.add(row.getTableName())) {
            return;
        }
        String[] names = row.getColumnNames();
        JDBCType[] types = row.getColumnTypes();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // CHAR gets a length of 1; any other type uses its JDBC name, for example VARCHAR,
            // BIGINT or TIMESTAMP.
            columns.add(names[i] + " " + (types[i] == JDBCType.CHAR ? "CHAR(1)" : types[i].getName()));
        }
        List<String> keys = new ArrayList<>();
        for (int index : row.getPrimaryIndexes()) {
            keys.add(names[index]);
        }
        NamedParameterJdbcTemplate jdbc = jdbc();
        jdbc.getJdbcTemplate().execute("CREATE TABLE IF NOT EXISTS " + row.getTableName() + " ("
                + String.join(", ", columns) + ", PRIMARY KEY (" + String.join(", ", keys) + "))");
        for (int i = 0; i < names.length; i++) {
            // Example: ObjectRow has index definitions on columns 0 and 1, and column 0 is its
            // primary key. The Objects table therefore gets PRIMARY KEY (ObjectId) and one index,
            // Objects_ExternalObjectId. Only the first primary column is skipped.
            if (row.getCommonIndexes()[i] != null && i != row.getPrimaryIndexes()[0]) {
                jdbc.getJdbcTemplate().execute("CREATE INDEX IF NOT EXISTS " + row.getTableName() + "_" + names[i]
                        + " ON " + row.getTableName() + " (" + names[i] + ")");
            }
        }
    }

    public void ensureTable(Class<? extends Row> rowClass) {
        ensureTable(RowUtils.newRow(rowClass));
    }

    public <R> List<R> query(String sql, MapSqlParameterSource params, RowMapper<R> mapper) {
        return jdbc().query(sql, params, mapper);
    }

    public <T> List<T> queryList(String sql, MapSqlParameterSource params, Class<T> type) {
        return jdbc().queryForList(sql, params, type);
    }

    public <T> T singleQuery(String sql, MapSqlParameterSource params, Class<T> type) {
        return jdbc().queryForObject(sql, params, type);
    }

    public int update(String sql, MapSqlParameterSource params) {
        return jdbc().update(sql, params);
    }

    public void batchUpdate(String sql, MapSqlParameterSource[] batch) {
        jdbc().batchUpdate(sql, batch);
    }

    /**
     * Runs the work in one transaction; work that is already inside one joins it.
     */
    public void inTransaction(Runnable work) {
        Connection connection;
        synchronized (this) {
            // Opens the database first, because connection() reads dataSource.
            jdbc();
            connection = connection();
            // Only the outermost call (depth 0 before the increment) keeps the connection and owns
            // commit and rollback; inner calls go on with a null connection.
            if (transactionDepth++ > 0) {
                connection = null;
            }
        }
        // Joined work runs without a commit of its own; if it throws, the exception reaches the
        // outer call, which rolls back all of it.
        if (connection == null) {
            try {
                work.run();
            } finally {
                synchronized (this) {
                    transactionDepth--;
                }
            }
            return;
        }
        try {
            connection.setAutoCommit(false);
            work.run();
            connection.commit();
        } catch (SQLException ex) {
            rollback(connection);
            throw CommonException.build(ex);
        } catch (RuntimeException | Error ex) {
            rollback(connection);
            throw ex;
        } finally {
            synchronized (this) {
                transactionDepth--;
            }
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ex) {
                CommonException.ignore(ex);
            }
        }
    }

    private Connection connection() {
        try {
            return dataSource.getConnection();
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        }
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ex) {
            CommonException.ignore(ex);
        }
    }

    public synchronized void close() {
        if (dataSource != null) {
            // Destroying the data source closes the shared connection. Clearing tables makes the
            // next jdbc() call run CREATE ... IF NOT EXISTS again for every row class.
            dataSource.destroy();
            dataSource = null;
            jdbcTemplate = null;
            tables.clear();
        }
    }
}
