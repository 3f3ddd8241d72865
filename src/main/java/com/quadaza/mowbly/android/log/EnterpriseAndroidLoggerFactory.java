/*
 * Returns a new EnterpriseAndroidLogger per name, so its loggers attach user, space and pack
 * context.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;

public class EnterpriseAndroidLoggerFactory implements LoggerFactory {
    @Override
    public Logger createLogger(String name) {
        return new EnterpriseAndroidLogger(name);
    }
}
