/*
 * Fills annotated fields by reflection. The Activity's layout comes from ContentViewInject; each
 * ViewInject field gets the view found by resource name, plus an optional click handler; each
 * ActionInject field gets a new instance built from a Context. inject(Activity) sets the content
 * view before it fills fields, because the views must exist before findViewById can return them.
 * The three-argument inject serves holders whose views live under an inflated View.
 */
package com.velrito.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

/**
 * 按注解注入布局、控件、点击事件和请求
 */
public class ViewUtil {

	public static void inject(Activity activity) {
		ContentViewInject content = activity.getClass().getAnnotation(ContentViewInject.class);
		if (content != null) {
			activity.setContentView(getId(activity, content.defType(), content.name()));
		}
		injectFields(activity, activity, activity);
	}

	public static void inject(Object holder, View view, Context context) {
		injectFields(holder, view, context);
	}

	/**
	 * root为Activity或View，控件在其中查找
	 */
	private static void injectFields(Object holder, Object root, Context context) {
		try {
			// getDeclaredFields covers only the holder's own class, so fields declared in
			// superclasses are not filled.
			for (Field field : holder.getClass().getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					int id = getId(context, viewInject.defType(), viewInject.name());
					// root decides where the search runs; context only turns names into ids.
					View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
					// 不在这个布局里的控件保持原值
					if (view == null) {
						continue;
					}
					field.setAccessible(true);
					field.set(holder, view);
					if (!"".equals(viewInject.onClick())) {
						view.setOnClickListener(new MethodClick(holder, findMethod(holder.getClass(), viewInject.onClick())));
					}
				} else if (field.isAnnotationPresent(ActionInject.class)) {
					// The field's type needs a public constructor that takes a Context; without
					// one, getConstructor throws, and the catch below rethrows it.
					Object action = field.getType().getConstructor(Context.class).newInstance(context);
					// When the holder is an Observer, the action must be an Observable, or this
					// cast fails.
					if (holder instanceof Observer) {
						((Observable) action).addObserver((Observer) holder);
					}
					field.setAccessible(true);
					field.set(holder, action);
				}
			}
		} catch (Exception e) {
			// Any reflection failure stops the whole loop; fields filled before it keep their new
			// values.
			throw new RuntimeException(e);
		}
	}

	private static int getId(Context context, String defType, String name) {
		// getIdentifier returns 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
		// Walks up the superclasses, so a handler declared in a base class is found; the match
		// nearest the holder's class wins, and the handler must take exactly one View.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, View.class);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// 在父类中继续找
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + "(View)");
	}

	private static class MethodClick implements View.OnClickListener {
		private final Object holder;
		private final Method method;

		MethodClick(Object holder, Method method) {
			this.holder = holder;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(holder, v);
			} catch (InvocationTargetException e) {
				// Unwraps the exception so the handler's own exception becomes the cause.
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
