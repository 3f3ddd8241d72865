/*
 * Uploads the logs file through the given ApiService and empties it once the upload reports
 * success; an empty file is not sent.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;

import java.io.File;
import java.io.IOException;

public class LogsPusher {
    protected ApiService mApiService;
    public LogsPusher(ApiService as) {
        mApiService = as;
    }

    public void push() throws IOException {
        CryptoEnterpriseFileService fs = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
        File logFile = fs.getLogsFile();
        if (logFile.length() > 0) {
            boolean status = mApiService.pushLogs(logFile);
            if (status) {
                try {
                    // If truncation fails, the error is swallowed and the file keeps its entries
                    // for the next push.
                    fs.truncate(logFile);
                } catch(IOException ex) {
                }
            }
        }
    }
}
