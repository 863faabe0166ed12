/*
 * Receives reset, text message, byte payload, status code with message, and failure events.
 */
package com.apptimize;

public interface EventCallback {
  void reset();

  void onMessage(String message);

  void onPayload(byte[] payload);

  void onCode(int code, String message);

  void onFailure(Exception error);
}
