/*
 * Runtime annotation allowed only on methods, so it stays readable by reflection while the app
 * runs. Both flags default to false, which gives a plain synchronous call unless a method sets
 * them.
 */
package com.quadaza.mowbly.android.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a feature method that pages may invoke. args are the page's argument names and types, in
 * parameter order; callback appends the callback id as a last String parameter; async runs the
 * method on a worker thread and sends its Response through the callback.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Method
{
	/**
	 * Has no default, so every use must list its arguments, even as an empty {} like hideProgress.
	 */
	Argument[] args();

	boolean async() default false;

	boolean callback() default false;
}
