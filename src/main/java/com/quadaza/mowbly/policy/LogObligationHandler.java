package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.log.Logger;

/**
 * Obligation handler that logs the obligation event.
 */
public class LogObligationHandler implements ObligationHandler {
	
	protected static final Logger logger = Logger.getLogger();
	
	public LogObligationHandler() {
	}

	/**
	 * Handles only obligation type 2. It only logs a warning and does not stop the action.
	 */
	@Override
	public int getObligationType() {
		return 2;
	}

	@Override
	public void handle(ObligationEvent e) {
		/* Just log the message. */
		logger.warn(e.getTag(), "Message - " + e.getMessage() + "; Description - " + e.getDescription());
	}
}
