/*
 * Handles a parsed JSON config response. An optional listener sees it first and may report
 * handling complete. Otherwise the response becomes an ExperimentSpec, which the tracker saves
 * with the URL-set hash and a version read from a response header. Each path shown ends in one
 * finishFetch call, passing true only after a successful save.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseParseTask extends SdkTask {
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    final ConfigManager manager;
    final JSONObject response;
    final HttpURLConnection httpURLConnection;
    final String urlsHash;

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys repeat with period five, chosen by i % 5 for each character.
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ResponseParseTask(ConfigManager manager, JSONObject response, HttpURLConnection conn, String urlsHash) {
        this.manager = manager;
        this.response = response;
        this.httpURLConnection = conn;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            // finish stays false when no listener is set, so the spec path runs.
            boolean finish = false;

            if (this.manager.listener != null) {
                this.manager.listener.onParsed(response);
                finish = this.manager.listener.isComplete();
            }

            if (!finish) {
                ExperimentSpec spec = ExperimentSpec.fromJson(response, manager.appContext);
                // getHeaderField returns null when the header is absent, so version can reach save
                // as null.
                String version = httpURLConnection.getHeaderField(STRINGS[0]);
                Logger.debug(ConfigManager.TAG, STRINGS[3]);
                manager.tracker.save(spec, urlsHash, version);

                // finishFetch(true) is reached only when fromJson and save both return without
                // throwing.
                manager.finishFetch(true);
            } else {
                manager.finishFetch(false);
            }
        } catch (JSONException e) {
            Logger.debug(ConfigManager.TAG, STRINGS[2], e);
            manager.finishFetch(false);
        } catch (ConfigException e) {
            Logger.debug(ConfigManager.TAG, STRINGS[1], e);
            manager.finishFetch(false);
        }
    }
}
