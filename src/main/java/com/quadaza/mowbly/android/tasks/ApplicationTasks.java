/*
 * Groups one batch of work behind a single call that takes no arguments and returns no result.
 */
package com.quadaza.mowbly.android.tasks;

/**
 * A batch of tasks the application runs at one point of its life cycle.
 */
public interface ApplicationTasks {

	void run();
}
