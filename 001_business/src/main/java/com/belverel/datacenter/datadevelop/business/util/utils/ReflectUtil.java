/*
 * Reads and writes object fields by name through reflection, searching the class and its
 * superclasses below Object, and flattens an object graph into one map from field name to Field.
 * getFieldValue and setFieldValue find the field with getField, make it accessible and access it,
 * logging access errors rather than throwing them. getAllFields walks every declared field and
 * keeps those of simple type. It descends into List fields and other nested values, reading them
 * through getFieldValue and bean getters.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ReflectUtil {

    private static final Logger log = LoggerFactory.getLogger(ReflectUtil.class);

    /**
     * Together with primitives, these types count as simple leaf values for getAllFields, and
     * every other type is descended into.
     */
    private static final List<Class<?>> WRAPPER = Arrays.asList(Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, Character.class, Boolean.class, String.class, Date.class, LocalDateTime.class);


    public static Object getFieldValue(Object obj, String fieldName) {
        Object result = null;
        // Returns null both when the field is missing or inaccessible and when the field holds
        // null, so callers cannot tell these cases apart.
        Field field = getField(obj, fieldName);
        if (null != field) {
            try {
                field.setAccessible(true);
                result = field.get(obj);
            }
            catch (IllegalAccessException e) {
                log.error("getField value Exception|{}", fieldName);
            }
        }
        return result;
    }

    public static Field getField(Object obj, String fieldName) {
        Field field = null;
        // obj must not be null. The search stops at the first class that declares the name, so a
        // subclass field hides a superclass field of the same name. Each class that lacks the
        // field logs an error before the search moves up, and null comes back when no class
        // declares it.
        for (Class<?> clazz = obj.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName);
                break;
            }
            catch (NoSuchFieldException e) {
                log.error("getField Exception|{}", fieldName);
            }
        }
        return field;
    }

    public static void setFieldValue(Object obj, String fieldName, String value) {
        Field field = getField(obj, fieldName);
        try {
            field.setAccessible(true);
            // The value is always passed as a String, so the field must be able to hold a String.
            // The field must also exist, because field is used without a null check.
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            log.error("set obj value error|{}", fieldName);
        }
    }

    public static Map<String, Field> getAllFields(Object obj) {
        if (null == obj) return Collections.emptyMap();
        // The map is created on each call, so computeIfAbsent always runs the lambda and nothing
        // is kept between calls.
        Map<Class<?>, Map<String, Field>> map = new HashMap<>();
        return map.computeIfAbsent(obj.getClass(), k ->{
            Map<String, Field> fieldMap = new HashMap<>(8);
            // Fields are gathered from obj's class upward. put replaces the entry on a repeated
            // name, so a superclass field, or a nested object's field merged later, overwrites an
            // earlier entry with the same name.
            for (Class<?> clazz = k; clazz != Object.class; clazz = clazz.getSuperclass()) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    Class<?> type = field.getType();
                    boolean simpleField = isSimpleField(type);
                    if (simpleField) {
                        // Synthetic fields, such as an inner class's reference to its enclosing
                        // instance, are left out.
                        if (!field.isSynthetic()) {
                            fieldMap.put(field.getName(), field);
                        }
                    }
                    else if (type.getTypeName().equalsIgnoreCase("java.util.List")) {
                        List fieldValue = (List) getFieldValue(obj, field.getName());
                        if (!CollectionUtils.isEmpty(fieldValue)) {
                            // Only the first element is inspected, and its fields are merged flat
                            // into this map under their own names. An empty or null list adds
                            // nothing.
                            Object listChild = fieldValue.get(0);
                            Map<String, Field> allFields = getAllFields(listChild);
                            fieldMap.putAll(allFields);
                        }
                    }
                    else {
                        PropertyDescriptor descriptor = null;
                        try {
                            // PropertyDescriptor needs both a getter and a setter that follow bean
                            // naming for the field, and the field is skipped when either is
                            // missing.
                            descriptor = new PropertyDescriptor(field.getName(), clazz);
                        } catch (IntrospectionException e) {
                            log.error("get clazz descriptor error,e|{}", e);
                            continue;
                        }
                        Method method = descriptor.getReadMethod();
                        Object childValue = null;
                        try {
                            // If the getter throws or cannot be accessed, childValue stays null
                            // and the recursive call below returns an empty map, so the field adds
                            // nothing.
                            childValue = method.invoke(obj);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            log.error("get clazz read method invoke error,e|{}", e);
                        }
                        // Fields of nested objects are merged flat. The object graph must not loop
                        // back on itself through such fields, because each nested value is
                        // descended into without tracking which objects were already visited.
                        Map<String, Field> allFields = getAllFields(childValue);
                        fieldMap.putAll(allFields);
                    }
                }
            }
            return fieldMap;
        });
    }

    public static boolean isSimpleField(Class<?> clazz) {
        // True only for primitive types and the listed wrapper, String and date types. Subclasses
        // of a listed type, such as java.sql.Timestamp, do not count, because contains checks for
        // class equality.
        return clazz.isPrimitive() || WRAPPER.contains(clazz);
    }

}
