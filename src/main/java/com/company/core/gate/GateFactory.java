package com.company.core.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.model.TokenInfo;
import com.company.product.exception.CommonException;

import java.lang.reflect.Constructor;

/**
 * Hands out the gates of one session; each gate is made with the session it works for.
 */
public abstract class GateFactory {

    private SessionFactory<?, ?> sessionFactory;

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The sign-in of the session's app registration.
     */
    public abstract OAuth2Gate<TokenInfo> getOAuth2Gate();

    /**
     * A new gate of the class, made through its constructor that takes the session.
     */
    @SuppressWarnings("unchecked")
    protected <X> X getInstance(Class<X> clazz) {
        try {
            for (Constructor<?> constructor : clazz.getConstructors()) {
                if (constructor.getParameterCount() == 1
                        && constructor.getParameterTypes()[0].isInstance(sessionFactory)) {
                    return (X) constructor.newInstance(sessionFactory);
                }
            }
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }
}
