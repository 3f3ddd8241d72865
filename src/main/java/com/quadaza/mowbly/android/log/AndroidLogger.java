/*
 * Logger subclass whose event logging defers entirely to the base Logger; the constructor is
 * protected, so the package factory creates instances.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.Logger;

public class AndroidLogger extends Logger {
    
    protected AndroidLogger(String name) {
        super(name);
    }

    /**
     * Log the given event.
     */
    @Override
    public void log(LogEvent logEvent) {
        super.log(logEvent);
    }
}
