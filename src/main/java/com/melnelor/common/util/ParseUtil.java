/*
 * Copies beans by creating an instance of the target class with Spring's BeanUtils and copying
 * same-named properties into it. parseList does this for each element of a list, in order.
 */
package com.melnelor.common.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * Converts between beans that carry same-named properties, such as a DTO and its VO.
 */
public class ParseUtil {

    public static Object parseValue(Class<?> clazz, Object value) {
        if (value == null) {
            return null;
        }
        // instantiateClass needs a no-argument constructor on the target class.
        Object result = BeanUtils.instantiateClass(clazz);
        // Spring copies only properties that are readable on the source, writable on the target
        // and of assignable types; every other target property keeps its default.
        BeanUtils.copyProperties(value, result);
        return result;
    }

    public static <T> List<T> parseList(Class<T> clazz, List<?> list) {
        if (list == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (Object value : list) {
            // A null element becomes a null entry, so the result keeps the input's size and order.
            result.add(clazz.cast(parseValue(clazz, value)));
        }
        return result;
    }
}
