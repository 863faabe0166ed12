/*
 * Turns transport events into calls on one HttpTransport: reset reconnects it, text, binary data
 * and errors go to its static handlers, and status events pass on only the status string.
 */
package com.apptimize;

class DownloadListener implements EventCallback {
    final HttpTransport httpTransport;

    DownloadListener(HttpTransport httpTransport) {
        this.httpTransport = httpTransport;
    }

    @Override
    public void reset() {
        httpTransport.reconnect();
    }

    @Override
    public void onMessage(String data) {
        HttpTransport.onText(httpTransport, data);
    }

    @Override
    public void onPayload(byte[] payload) {
        HttpTransport.onBinary(httpTransport, payload);
    }

    @Override
    public void onCode(int code, String status) {
        httpTransport.handleStatus(status);
    }

    @Override
    public void onFailure(Exception e) {
        HttpTransport.onError(httpTransport, e);
        httpTransport.close();
    }
}
