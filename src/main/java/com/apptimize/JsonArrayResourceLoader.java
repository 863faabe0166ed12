/*
 * Loads a JSON array resource through the network client. The file name also serves as the default
 * value, the token becomes the mime type, and parsing is shared with StringSetResourceLoader.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONArray;

class JsonArrayResourceLoader extends ResourceLoader<JSONArray> {
    JsonArrayResourceLoader(NetworkClient networkClient, String fileName, String folder, String token) {
        super(networkClient);
        this.fileName = fileName;
        this.folder = folder;
        this.mimeType = token;
        this.defaultValue = fileName;
    }

    @Override
    public JSONArray parse(InputStream input) {
        return StringSetResourceLoader.parseArray(networkClient, input);
    }
}
