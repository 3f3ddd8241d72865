/*
 * Contract for a native feature known by a name, which also remembers the page that called it
 * last.
 */
package com.quadaza.mowbly.feature;

/**
 * A native feature that pages reach through the FeatureBinder, under its name.
 */
public interface Feature
{
	String getName();

	/** The page of the latest call to this feature. */
	String getCallingPageName();
}
