/*
 * Holds what every feature shares: its fixed name, the binder it is attached to, and the name of
 * the page that last called it.
 */
package com.quadaza.mowbly.feature;

public abstract class BaseFeature implements Feature
{
	private final String name;

	/**
	 * Volatile, so a page name set on one thread is seen by reads on any other.
	 */
	private volatile String callingPageName;

	/** The FeatureBinder this feature is bound to; features cast it to the binder type they need. */
	protected Object binder;

	protected BaseFeature(String name)
	{
		// The name is fixed at construction, and getName answers it.
		this.name = name;
	}

	public void setBinder(Object binder)
	{
		this.binder = binder;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getCallingPageName()
	{
		return callingPageName;
	}

	public void setCallingPageName(String pageName)
	{
		callingPageName = pageName;
	}
}
