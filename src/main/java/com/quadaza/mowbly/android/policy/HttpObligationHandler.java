/*
 * Sends each obligation event to the server through the ApiService obtained from EnterpriseMowbly.
 * A send failure is logged as a warning and not thrown to the caller.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.ObligationEvent;
import com.quadaza.mowbly.policy.ObligationHandler;

import java.io.IOException;

public class HttpObligationHandler implements ObligationHandler {

    protected static final String TAG = "HttpObligationHandler";
    protected static final Logger logger = Logger.getLogger();

    @Override
    public int getObligationType() {
        return 0;
    }

    @Override
    public void handle(ObligationEvent event) {
        try {
            // An IOException is logged; the event is not retried here.
            EnterpriseMowbly.getApiService().sendObligation(event);
        } catch (IOException e) {
            logger.warn(TAG, "Could not send obligation event; Reason - " + e.getMessage());
        }
    }
}
