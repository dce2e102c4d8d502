package com.zentezo.helppoor.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column 数据库字段映射属性名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * 列名称
     */
	String column() default "";

    /**
     * 默认值
     */
	String defaultValue() default "";
}
