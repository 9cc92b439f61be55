package com.company.core.data;

import com.company.core.dao.model.PointRow;
import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The blob files of a stream repository, a folder per point under {@code <repository>/stream}. A
 * point holds every blob of its state: an unchanged blob is carried from the newest parent point
 * that has it. Files outside the stream folder are left alone.
 */
public class PipeProvider {

    private final SessionFactory<?, ?> sessionFactory;

    public PipeProvider(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Path getStreamFolder() {
        return new File(sessionFactory.getRepositoryFolder(), "stream").getAbsoluteFile().toPath();
    }

    /**
     * Copies the same file of the nearest parent point that has it into the file's point.
     */
    public void fileNotChanged(File file) {
        Path target = file.getAbsoluteFile().toPath();
        if (!target.startsWith(getStreamFolder()) || target.toFile().exists()) {
            return;
        }
        Path relative = getStreamFolder().relativize(target);
        String pointId = relative.getName(0).toString();
        Path rest = relative.subpath(1, relative.getNameCount());
        List<String> pointIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(getParentId(pointId));
        for (String parentId : pointIds) {
            Path source = getStreamFolder().resolve(parentId).resolve(rest);
            if (source.toFile().exists()) {
                try {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    throw CommonException.build(ex);
                }
                return;
            }
        }
    }

    /**
     * Drops the file from its point.
     */
    public void fileRemoved(File file) {
        if (file.getAbsoluteFile().toPath().startsWith(getStreamFolder()) && file.exists() && !file.delete()) {
            throw CommonException.build("Cannot remove \"%s\"", file);
        }
    }

    public boolean isRemovingEnabled() {
        return sessionFactory.getRequest().getRepository().getRemovingEnabled();
    }

    private String getParentId(String pointId) {
        PointRow point = sessionFactory.getDaoFactory().getPointDao().get(pointId);
        return point == null ? null : point.getParentId();
    }
}
