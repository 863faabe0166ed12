/*
 * Requests config from a list of URLs through the network client. Before each request it logs the
 * URL and calls scheduleRefresh on the manager. Each request gets an ApiCallback built on this
 * task.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class UrlFetchTask extends SdkTask {
    private static final String LOG_PREFIX = decode("");

    final ConfigManager manager;
    final List urls;
    final NetworkClient apiClient;
    final String urlsHash;

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character's key comes from i % 5, cycling through five values.
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UrlFetchTask(ConfigManager manager, List urls, NetworkClient apiClient, String urlsHash) {
        this.manager = manager;
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // Constants.flowFlag is read once. When it is zero every URL is fetched in list order, and
        // when it is nonzero only the first is.
        int flowFlag = Constants.flowFlag;
        // An empty list issues no request and no scheduleRefresh call.
        for (Iterator<String> it = this.urls.iterator(); it.hasNext(); ) {
            String url = it.next();
            Logger.debug(ConfigManager.TAG, LOG_PREFIX + url);
            manager.scheduleRefresh();
            // Example: three URLs with flag zero produce three log lines, three scheduleRefresh
            // calls and three fetchObject calls, each with an empty string and a new ApiCallback.
            apiClient.fetchObject(url, "", new ApiCallback(this));
            if (flowFlag != 0) {
                return;
            }
        }
    }
}
