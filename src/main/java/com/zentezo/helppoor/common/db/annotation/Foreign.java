package com.zentezo.helppoor.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Foreign 外键限制 for数据库对象，配合sql的foreign关键字连接对应的数据库列
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {

	/**
	 * 列名称
	 */
	String column() default "";

	/**
	 * 映射的表
	 */
	String foreign();
}
