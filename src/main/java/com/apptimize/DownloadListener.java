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
        HttpTransport.access$800(httpTransport, data);
    }

    @Override
    public void onPayload(byte[] payload) {
        HttpTransport.access$900(httpTransport, payload);
    }

    @Override
    public void onCode(int code, String status) {
        httpTransport.handleStatus(status);
    }

    @Override
    public void onFailure(Exception e) {
        HttpTransport.access$1100(httpTransport, e);
        httpTransport.close();
    }
}
