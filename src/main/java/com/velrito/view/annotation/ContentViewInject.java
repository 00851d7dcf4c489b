/*
 * Type annotation that ViewUtil.inject(Activity) reads at runtime; name and defType are passed to
 * getIdentifier, so they give the layout's resource name and its resource type, such as "layout".
 */
package com.velrito.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Activity的布局，按资源名查找
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentViewInject {
	String defType();

	String name();
}
