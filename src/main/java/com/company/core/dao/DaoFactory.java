package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the DAOs of one session. The factory bean is shared; {@link #bind} gives each session
 * its own copy, whose DAOs work on that session's repository.
 */
public class DaoFactory implements Cloneable {

    private SessionFactory<?, ?> sessionFactory;
    private Map<Class<?>, Object> instances = new HashMap<>();

    public DaoFactory bind(SessionFactory<?, ?> sessionFactory) {
        try {
            DaoFactory copy = (DaoFactory) clone();
            copy.sessionFactory = sessionFactory;
            copy.instances = new HashMap<>();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The session's one instance of the class, made with the session when its constructor takes
     * one.
     */
    @SuppressWarnings("unchecked")
    protected synchronized <X> X getInstance(Class<X> clazz) {
        Object instance = instances.get(clazz);
        if (instance == null) {
            try {
                try {
                    instance = clazz.getConstructor(SessionFactory.class).newInstance(sessionFactory);
                } catch (NoSuchMethodException ex) {
                    instance = clazz.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException ex) {
                throw CommonException.build(ex);
            }
            if (instance instanceof AbstractDao) {
                ((AbstractDao<?>) instance).setSessionFactory(sessionFactory);
            }
            instances.put(clazz, instance);
        }
        return (X) instance;
    }

    public SystemDao getSystemDao() {
        return getInstance(SystemDao.class);
    }

    public FileDao getFileDao() {
        return getInstance(FileDao.class);
    }

    public PointDao getPointDao() {
        return getInstance(PointDao.class);
    }

    public PointAttributeDao getPointAttributeDao() {
        return getInstance(PointAttributeDao.class);
    }

    public ObjectDao getObjectDao() {
        return getInstance(ObjectDao.class);
    }
}
