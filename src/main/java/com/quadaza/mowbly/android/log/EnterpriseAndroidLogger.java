/*
 * Wraps each tag, level and message into an EnterpriseLogEvent stamped with the active account's
 * username and the current page's space and pack, then hands it to the inherited event logging.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.Level;

public class EnterpriseAndroidLogger extends AndroidLogger {

    protected EnterpriseAndroidLogger(String name) {
        super(name);
    }

    @Override
    public void log(String tag, Level level, String message) {
        // A null message becomes empty so the event always carries a string.
        if (message == null) {
            message = "";
        }
        EnterpriseLogEvent logEvent = new EnterpriseLogEvent(name, tag, level, message);
        Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePage page = (EnterprisePage) EnterpriseMowbly.getFeatureBinder().getPage();

        String user = null;
        String space = null;
        // Without a current page, space stays null and pack falls back to the system name; without
        // an active account, the username stays null.
        String pack = EnterpriseMowbly.SystemName;
        if (account != null) {
            user = account.getUsername();
        }
        if (page != null) {
            space = page.getSpace();
            pack = page.getPackName();
        }

        logEvent.setUsername(user);
        logEvent.setSpace(space);
        logEvent.setPack(pack);

        super.log(logEvent);
    }
}
