package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for xUtils 2's @Table (com.lidroid.xutils.db.annotation.Table): the table name of an
 * entity class. Without it the table is named after the full class name ('.' becomes '_').
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Required in this stub, while xUtils 2 gives name an empty default.
     */
    String name();
}
