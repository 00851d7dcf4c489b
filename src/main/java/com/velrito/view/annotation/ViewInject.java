/*
 * Field annotation that ViewUtil reads at runtime. defType defaults to "id", so a view needs only
 * name, and an onClick left empty registers no listener.
 */
package com.velrito.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控件注入，按资源名查找；onClick为点击时调用的方法名（参数为View）
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	String defType() default "id";

	String name();

	String onClick() default "";
}
