/*
 * Annotation retained at runtime that names the database column for a field or getter, so
 * reflection code can read the mapping.
 */
package kd.epm.eb.common.utils.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段映射的数据库列
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OrmColumnAnnotation {
    String value();
}
