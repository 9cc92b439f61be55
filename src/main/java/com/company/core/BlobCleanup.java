package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Removes the blob files that no row owns any more. Each kind of blob file is registered by its
 * file name with the row classes that may own it and the column that holds the owner's id, which
 * names the folder of the file.
 */
public final class BlobCleanup {

    private static final Map<String, List<Pair<Class<?>, Integer>>> OWNERS = new ConcurrentHashMap<>();

    private BlobCleanup() {
    }

    public static void registerHandler(String blobName, List<Pair<Class<?>, Integer>> owners) {
        OWNERS.put(blobName, new ArrayList<>(owners));
    }

    public static void registerHandler(String blobName, Class<? extends Row> rowClass, int idIndex) {
        registerHandler(blobName, Collections.singletonList(Pair.of(rowClass, idIndex)));
    }

    /**
     * Removes each registered blob file under the folder whose owner row is gone; returns how
     * many.
     */
    @SuppressWarnings("unchecked")
    public static int cleanup(SessionFactory<?, ?> sessionFactory, File blobFolder) {
        if (!blobFolder.isDirectory()) {
            return 0;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(blobFolder.toPath())) {
            files = walk.filter(p -> OWNERS.containsKey(p.getFileName().toString())).toList();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
        int removed = 0;
        for (Path file : files) {
            String ownerId = file.getParent().getFileName().toString();
            boolean owned = false;
            for (Pair<Class<?>, Integer> owner : OWNERS.get(file.getFileName().toString())) {
                Row row = RowUtils.newRow((Class<? extends Row>) owner.getLeft());
                sessionFactory.getDaoFactory().getSystemDao().ensureTable(row);
                owned |= sessionFactory.getDaoFactory().getSystemDao().singleQuery("SELECT COUNT(*) FROM "
                                + row.getTableName() + " WHERE " + row.getColumnNames()[owner.getRight()] + " = :Id",
                        new MapSqlParameterSource("Id", ownerId), Long.class) > 0;
            }
            if (!owned && file.toFile().delete()) {
                removed++;
                File folder = file.getParent().toFile();
                String[] left = folder.list();
                if (left != null && left.length == 0) {
                    folder.delete();
                }
            }
        }
        return removed;
    }
}
