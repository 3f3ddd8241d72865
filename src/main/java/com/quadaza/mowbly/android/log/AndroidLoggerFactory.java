/*
 * Returns a new AndroidLogger for each requested name on every call, without caching.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;

public class AndroidLoggerFactory implements LoggerFactory {
    @Override
    public Logger createLogger(String name) {
        return new AndroidLogger(name);
    }
}
