/*
 * Keeps the Spring context in static fields once Spring hands it to this component, so code
 * outside the bean graph, such as the DAOs and FileDao, can look up beans, environment properties
 * and a conversion service. The conversion service is built on its first request from every
 * AbstractConverter bean and kept until a new context arrives. Each lookup except getObjectMapper
 * reads the static context, so it must run after Spring has set it. The object mapper is a single
 * static instance shared by all callers.
 */
package com.company.core;

import com.company.core.converter.AbstractConverter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring context of the program: its beans, its properties, the conversion
 * service that holds the row converters, and the object mapper of Graph JSON.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Maps Graph JSON to objects by their fields, leaves out null fields and ignores unknown
     * properties.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Static so that static helpers can reach the context; it is written only through setContext.
     */
    private static ApplicationContext context;
    /**
     * Cache of the converter service; null means it must be rebuilt on the next
     * getConversionService call.
     */
    private static DefaultConversionService conversionService;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this on the component, which routes the instance call into the synchronized
        // static setter.
        setContext(applicationContext);
    }

    private static synchronized void setContext(ApplicationContext applicationContext) {
        // Dropping the cached service here makes the next getConversionService call rebuild it
        // from this context's converters rather than from a previous context's.
        context = applicationContext;
        conversionService = null;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Collection<T> getBeansOfType(Class<T> clazz) {
        return context.getBeansOfType(clazz).values();
    }

    /**
     * Synchronized with setContext so a rebuild and a context swap cannot interleave.
     */
    public static synchronized ConversionService getConversionService() {
        if (conversionService == null) {
            // Starts from Spring's default converters and adds both directions of every
            // AbstractConverter bean on top of them.
            DefaultConversionService service = new DefaultConversionService();
            for (AbstractConverter<?, ?> converter : getBeansOfType(AbstractConverter.class)) {
                converter.register(service);
            }
            // The field is assigned only after all converters are registered, so the cache never
            // holds a half-filled service.
            conversionService = service;
        }
        return conversionService;
    }

    public static int getIntProperty(String key, int defaultValue) {
        return getProperty(key, Integer.class, defaultValue);
    }

    /**
     * The property converted to the type; int.class gives an Integer.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProperty(String key, Class<T> clazz, T defaultValue) {
        // Primitive classes are swapped for their boxed types before the lookup; for example
        // getProperty("x", int.class, 5) asks the environment for an Integer and returns 5 when
        // the key is absent.
        Class<?> type = clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz;
        Object value = context.getEnvironment().getProperty(key, type);
        // Only a missing property yields the default.
        return value == null ? defaultValue : (T) value;
    }

    public static long getLongEnvironmentProperty(String key, long defaultValue) {
        return getProperty(key, Long.class, defaultValue);
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
