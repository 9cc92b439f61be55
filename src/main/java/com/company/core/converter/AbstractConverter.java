/*
 * Base for the bean pairs that turn a DTO into its row and back. register reads the two types from
 * the subclass's generic declaration and adds both converters to a Spring conversion service;
 * ApplicationContextProvider calls it for every converter bean.
 */
package com.company.core.converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.ConfigurableConversionService;

/**
 * Converts a Graph object to its row and back; each converter bean joins the program's conversion
 * service.
 */
public abstract class AbstractConverter<DTO, ROW> {

    protected abstract Converter<ROW, DTO> row2dto();

    protected abstract Converter<DTO, ROW> dto2row();

    @SuppressWarnings("unchecked")
    public void register(ConfigurableConversionService service) {
        // Needs the subclass to extend AbstractConverter directly with concrete types; for
        // example, for X extends AbstractConverter<FooDto, FooRow>, types[0] is FooDto and
        // types[1] is FooRow.
        Type[] types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        Class<DTO> dtoClass = (Class<DTO>) types[0];
        Class<ROW> rowClass = (Class<ROW>) types[1];
        service.addConverter(dtoClass, rowClass, dto2row());
        service.addConverter(rowClass, dtoClass, row2dto());
    }
}
