/*
 * Registers a feature under the name "framework" that declares no methods of its own.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.feature.BaseFeature;

public class FrameworkFeature extends BaseFeature
{
	public static final String NAME = "framework";

	public FrameworkFeature()
	{
		super(NAME);
	}
}
