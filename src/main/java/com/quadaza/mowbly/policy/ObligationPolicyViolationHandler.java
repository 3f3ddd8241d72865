/*
 * Turns policy violation reports into ObligationEvent objects and hands each event to the
 * obligation handlers that a subclass supplies. Both handle overloads build an event and pass it
 * to handleObligationEvent, which matches the event's obligation types against each handler's
 * type.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

public abstract class ObligationPolicyViolationHandler implements PolicyViolationHandler {
	@Override
	public void handle(Policy policy, PolicyViolationException e) {
		ObligationEvent event = new ObligationEvent(policy, e);
		handleObligationEvent(event);
	}

	@Override
	public void handle(Account account, Pack pack, Policy policy, PolicyViolationException e) {
		ObligationEvent event = new ObligationEvent(account, pack, policy, e);
		handleObligationEvent(event);
	}

	protected void handleObligationEvent(ObligationEvent event) {
		// Null or empty types means no handler runs. A type listed twice runs its matching
		// handlers twice, and every handler whose type matches is called, not only the first.
		int[] obligationTypes = event.getObligationTypes();
		if (obligationTypes != null && obligationTypes.length != 0) {
			ObligationHandler[] obligationHandlers = getObligationHandlers();
			for (int obligationType : obligationTypes) {
				for (ObligationHandler obligationHandler : obligationHandlers) {
					if (obligationHandler.getObligationType() == obligationType) {
						obligationHandler.handle(event);
					}
				}
			}
		}
	}

	protected abstract ObligationHandler[] getObligationHandlers();
}
