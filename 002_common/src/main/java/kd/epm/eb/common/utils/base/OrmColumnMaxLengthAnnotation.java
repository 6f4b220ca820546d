/*
 * Annotation retained at runtime that gives the maximum text length for the column of a field or
 * getter.
 */
package kd.epm.eb.common.utils.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文本列的最大长度
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OrmColumnMaxLengthAnnotation {
    int value();
}
