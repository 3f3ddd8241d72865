/*
 * Supplies the handlers the base ObligationPolicyViolationHandler uses to carry out a violation's
 * obligations: an HttpObligationHandler and a LogObligationHandler, in that order, created once
 * per instance and returned as the same array on every call.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.LogObligationHandler;
import com.quadaza.mowbly.policy.ObligationHandler;
import com.quadaza.mowbly.policy.ObligationPolicyViolationHandler;

/**
 * Runs the obligations of a violation with this platform's handlers: type 0 sends the event to
 * the server and type 2 logs it. Both handlers are stateless, so one instance may serve several
 * threads.
 */
public class AndroidObligationPolicyViolationHandler extends ObligationPolicyViolationHandler {

	private final ObligationHandler[] mObligationHandlers = {
			new HttpObligationHandler(), new LogObligationHandler() };

	@Override
	protected ObligationHandler[] getObligationHandlers() {
		return mObligationHandlers;
	}
}
