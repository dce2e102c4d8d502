package com.zentezo.helppoor.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Finder 数据库对象的属性与别的表的某个列的关联，如成绩表的学生名称关联到学生表的name
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Finder {

	/**
	 * 目标表中需要关联的列名
	 */
	String targetColumn();

	/**
	 * 取值的列名
	 */
	String valueColumn();
}
