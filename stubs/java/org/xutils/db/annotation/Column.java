package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for xUtils 3's column annotation (org.xutils.db.annotation.Column): a field stored in
 * the column of that name. isId marks the primary key; an int or long id with autoGen is filled
 * in by the database on insert.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    String name();

    boolean isId() default false;

    boolean autoGen() default true;
}
