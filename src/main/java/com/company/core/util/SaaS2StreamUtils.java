package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * Blob files between the points of a stream repository.
 */
public final class SaaS2StreamUtils {

    private SaaS2StreamUtils() {
    }

    /**
     * The folder that the blobs of the request's savepoint go to.
     */
    public static String getBlobPath(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getDaoFactory().getFileDao()
                .getBlobFolder(sessionFactory.getRequest().getSavepointId()).getPath();
    }

    /**
     * Copies blobs of the director's savepoint into the blob folder. Each path is
     * "&lt;blob folder name&gt;/&lt;path in the savepoint&gt;" and may name a file or a folder.
     */
    public static void downloadFiles(SessionFactory<?, ?> sessionFactory, String directorId, List<String> paths) {
        Path source = sessionFactory.getDaoFactory().getFileDao().getBlobFolder(directorId).toPath();
        Path target = new File(getBlobPath(sessionFactory)).toPath();
        for (String path : paths) {
            Path relative = Path.of(path).subpath(1, Path.of(path).getNameCount());
            if (!Files.exists(source.resolve(relative))) {
                throw CommonException.build("No blob \"%s\" in savepoint \"%s\"", relative, directorId);
            }
            try (Stream<Path> files = Files.walk(source.resolve(relative))) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    Path copy = target.resolve(source.relativize(file));
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ex) {
                throw CommonException.build(ex);
            }
        }
    }
}
