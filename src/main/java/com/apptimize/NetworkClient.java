/*
 * Sends HTTP requests described by resource loaders and hands each outcome to a response handler.
 * Each public fetch method wraps its arguments in a loader and calls execute. execute opens the
 * connection through openConnection, sets headers, writes a compressed body when one is given, and
 * then acts on the status. A 304 goes to onNotModified, a 200 goes to onSuccess with the parsed
 * stream, and any other status or I/O error goes to onFailure. Every fetch method and execute are
 * synchronized on the instance, so one client runs only one request at a time.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient
{
  static final String TAG = NetworkClient.class.getSimpleName();
  final String authKey;
  private final AppDetails appInfo;
  final ClientConfig config;
  final Random random;
  private final AppContext clock;
  private final NetworkConfig connectivity;

  public static int retryCount;

  private static final String[] STRINGS;

  // Strings are stored XOR-encoded and decoded once when the class is loaded.
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, so the keys repeat every five
   * characters; for example, index 7 gives 7 % 5 = 2 and key 32. Applying it twice returns the
   * input.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 43;
          break;
        case 1:
          key = 97;
          break;
        case 2:
          key = 32;
          break;
        case 3:
          key = 89;
          break;
        default:
          key = 99;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning means every use of the same decoded text shares one String instance.
    return new String(chars).intern();
  }

  public NetworkClient(ClientConfig config, Random random, AppDetails appInfo, String authKey, AppContext clock, NetworkConfig connectivity) {
    this.config = config;
    this.random = random;
    this.appInfo = appInfo;
    this.authKey = authKey;
    this.clock = clock;
    this.connectivity = connectivity;
  }

  JSONArray parseArray(InputStream input) throws IOException {
    try {
      // Reads the whole stream and decodes it with the charset named by STRINGS[9]. Malformed JSON
      // is logged and yields null, but an IOException from reading still reaches the caller.
      return new JSONArray(new String(CryptoUtil.readAll(input), STRINGS[9]));
    } catch (JSONException err) {
      Logger.warn(TAG, STRINGS[10], err);
      return null;
    }
  }

  private void setHeaders(HttpURLConnection connection, String resourcePath) {
    // The agent value joins the app version and the OS version with fixed separators.
    String userAgent = STRINGS[8] + appInfo.appVersion + STRINGS[5] + AppInfo.getOsVersion();
    connection.setRequestProperty(STRINGS[4], userAgent);
    connection.setRequestProperty(STRINGS[1], this.authKey);
    connection.setRequestProperty(STRINGS[3], STRINGS[6]);
    connection.setRequestProperty(STRINGS[7], STRINGS[2]);
    // The header is only sent when the loader supplies a path.
    if (resourcePath != null) {
      connection.setRequestProperty(STRINGS[0], resourcePath);
    }
  }

  // Performs the request described by the loader and reports the outcome to the handler.
  private synchronized  <T> void  execute(ResourceLoader<T> r, ResponseHandler<T> handler)  {
    // This returns before the try block, so no connection is opened, nothing is disconnected and
    // no trace is logged.
    if (connectivity.isDisabled()) {
      handler.onSkipped();
      return;
    }
    // The start time is read by the trace in the finally block.
    long start = clock.getTimer().now();
    Logger.debug(TAG, STRINGS[33] + r.defaultValue + STRINGS[19] + r.fileName);
    HttpURLConnection connection = null;
    try {
      URL url = new URL(r.fileName);
      connection = openConnection(url);
      setHeaders(connection, r.folder);
      // This method is the default and is replaced below when a body is present.
      connection.setRequestMethod(STRINGS[30]);
      // A non-null r.mimeType is treated as the payload. It is compressed and written as the
      // request body.
      if (r.mimeType != null) {
        connection.setDoOutput(true);
        connection.setRequestMethod(STRINGS[22]);
        connection.setRequestProperty(STRINGS[13], STRINGS[23]);
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        byte[] asBytes = CryptoUtil.compress(r.mimeType);
        // An empty compressed body is recorded in diagnostics but is still sent.
        if(asBytes.length == 0)
        {
          clock.getDiagnostics().record(Priority.EMPTY_BODY);
        }
        wr.write(asBytes);
        wr.flush();
        wr.close();
      }
      // This call sends the request, so the body stream must be closed before it.
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
        Logger.info(TAG, STRINGS[25] + r.defaultValue);
        handler.onNotModified();
        return;
      }
      if(status == HttpURLConnection.HTTP_OK) {
        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
        // The handler must use the connection and the parsed data during this call, because the
        // finally block disconnects it right after.
        handler.onSuccess(r.parse(input), connection);
        return;
      }
      Logger.warn(TAG, STRINGS[18] + r.defaultValue + STRINGS[36] + r.fileName + STRINGS[31] + status);
      // Any other status, including 2xx codes other than 200, counts as a failure.
      handler.onFailure(connection);
    } catch (MalformedURLException err) {
      Logger.error(TAG, STRINGS[24] + r.defaultValue + STRINGS[21], err);
      handler.onFailure(connection);
    } catch (IOException err) {
      Logger.error(TAG, STRINGS[11] + r.defaultValue + STRINGS[14], err);
      // The connection is still null here if openConnection itself threw.
      handler.onFailure(connection);
    } finally {
      if (connection != null) {
          connection.disconnect();
      }
      Tracer.logTrace(STRINGS[17] + clock.getTimer().elapsedSince(start) + STRINGS[12] + r.defaultValue + STRINGS[27] + r.fileName);
    }
  }

  public HttpURLConnection openConnection(URL url) throws IOException {
    // Tags the thread's traffic before opening. The method is public and non-final, so a subclass
    // can supply its own connections.
    ApptimizeUtils.setTrafficStatsTag();
    return (HttpURLConnection)url.openConnection();
  }

  public synchronized HttpURLConnection fetch(String fileName, String jar, ConnectionListener listener) {
      // The reference starts empty, so fetch returns null unless ConnectionResultHandler stores a
      // connection in it.
      AtomicReference<HttpURLConnection> result = new AtomicReference<HttpURLConnection>();
      execute(new StringResourceLoader(this, fileName, jar), new ConnectionResultHandler(this, result, listener));
      return result.get();
  }

  public synchronized void fetchNames(String folder, ResponseHandler<Set<String>> handler) {
    execute(new StringSetResourceLoader(this, folder), handler);
  }

  public synchronized void fetchObject(String fileName, String jar, ResponseHandler<JSONObject> handler) {
    execute(new JsonResourceLoader(this, fileName, jar), handler);
  }

  public synchronized void fetchArray(String fileName, String folder, String token, ResponseHandler<JSONArray> handler) {
    execute(new JsonArrayResourceLoader(this, fileName, folder, token), handler);
  }

}
