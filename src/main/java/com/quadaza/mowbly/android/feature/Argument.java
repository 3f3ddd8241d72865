/*
 * A runtime-retained annotation that names and types one feature-method argument, read
 * reflectively from @Method's args.
 */
package com.quadaza.mowbly.android.feature;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Argument
{
	String name();

	Class<?> type();
}
