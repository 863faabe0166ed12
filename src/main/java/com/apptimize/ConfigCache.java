/*
 * Decides once per process, at construction, whether messages should be routed through this
 * class's own prefixed logging, and keeps the state behind that decision. The constructor derives
 * a process name and then takes a recent stored entry and reads an active one. It also consumes a
 * one-shot payload from a cache file and loads two ID sets from the settings store to set
 * userEnabled, listed and optedOut. Afterwards, applyConfig, which onParsed also reaches, can
 * switch optedOut on from a parsed config. The log method checks optedOut before prefixing and
 * emitting a message, and sendPendingEvents reports what startup found.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the per-process cache file and the user ID lists from the remote config
 * that decide whether logging is forced on for the current user.
 */
public class ConfigCache implements ConfigManager.ParseListener {

    private static final String logTag = ConfigCache.class.getSimpleName();

    private final Context appContext;

    /**
     * Selects the log prefix in log; when false and no cache scan is requested, the constructor
     * skips all disk and settings work.
     */
    private final boolean isPrimary;

    // Name of the current process, empty when unknown
    private String processName = "";
    /**
     * Taken under configKey at startup and cleared by sendPendingEvents once reported, so its exit
     * event is recorded at most once.
     */
    StoredEntry recentEntry = null;
    /**
     * Read under activeKey; only its date is used, to compare with recentEntry's date.
     */
    StoredEntry backupEntry = null;

    // Reason recorded for this launch; added to log prefixes and reported as an event
    private String storedPayload = null;

    /**
     * While true, log emits prefixed messages and returns true, and isComplete reports true;
     * outside the constructor it is read and written under the instance lock.
     */
    private boolean optedOut = false;
    /**
     * Set when the current user ID is in the stored list or in a config's opt list; it takes
     * precedence in choosing the log prefix.
     */
    private boolean listed = false;
    /**
     * True when the current user ID is in the enabled set loaded at startup; it blocks shouldSend
     * and makes sendPendingEvents record a forced-logging event.
     */
    private final boolean userEnabled;
    /**
     * Null when the constructor returns early, so readStoredPayload, writeStoredPayload and
     * clearCache are only usable on instances that ran the full constructor.
     */
    private final File cacheFile;

    public ConfigCache(Context context, SdkContext sdkContext, boolean scanCache, boolean isPrimary) {
        appContext = context.getApplicationContext();
        this.isPrimary = isPrimary;

        // A secondary instance without a cache scan goes straight to the opted-out state with no
        // file, payload or ID lists.
        if (!this.isPrimary) {
            if (!scanCache) {
                cacheFile = null;
                userEnabled = false;
                storedPayload = null;
                listed = false;
                optedOut = true;
                return;
            }
        }
        // Below Android 6.0 (API 23) the same opted-out state is set and the SDK is disabled as
        // well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cacheFile = null;
            userEnabled = false;
            storedPayload = null;
            listed = false;
            optedOut = true;
            Apptimize.disable(strings[32]);
            return;
        }

        // Without a scan processName stays empty, and the unsuffixed key and file names are used.
        if (scanCache) {
            // Look up the name of the running process by its pid
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(strings[25]);
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                // If no running process matches this pid, the loop ends without a match and the
                // name stays empty.
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // processName stays empty
            }
        }

        // The keys depend on processName, so both entries must be loaded after the lookup above.
        recentEntry = StoredEntry.take(context, sdkContext, configKey());
        if (recentEntry != null) {
            Logger.debug(logTag, strings[30] + recentEntry.getDate().getTime() + " " + recentEntry.getDate() + strings[27] + recentEntry.getText());
        }

        backupEntry = StoredEntry.read(context, sdkContext, activeKey());
        if (backupEntry != null) {
            Logger.debug(logTag, strings[34] + backupEntry.getDate().getTime() + " " + backupEntry.getDate());
        }

        // Disk reads are allowed on this thread only while the cache file is opened and read;
        // finally restores the previous policy even if reading throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            storedPayload = readStoredPayload();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // A stored payload is only used once
        if (storedPayload != null) {
            // The user is recorded while storedPayload is set, because recordCurrentUser logs it;
            // the file is then deleted so a later launch cannot reuse it.
            recordCurrentUser();
            cacheFile.delete();
        }
        if (recentEntry != null && recentEntry.getText() != null && recentEntry.getText().length() > 0) {
            String[] split = recentEntry.getText().split("");
            // Only the first element of the split text is compared; on a match a fixed reason
            // replaces any payload read from the file.
            if (split.length > 0 && split[0].equals(strings[33])) {
                storedPayload = strings[24];
                recordCurrentUser();
            }
        }

        // The recent entry was written within a minute after the active entry
        if (storedPayload == null && recentEntry != null && backupEntry != null) {
            // Example: with the active entry dated 10,000 ms, a recent entry dated 69,999 ms
            // qualifies and one dated 70,000 ms does not. The branch only runs when no reason was
            // found earlier.
            if (recentEntry.getDate().getTime() < backupEntry.getDate().getTime() + 60000L) {
                storedPayload = strings[31];
                recordCurrentUser();
            }
        }

        // A missing or unparsable stored value gives an empty set, so the user is then not
        // enabled.
        Set<String> enabled = loadIdSet(strings[23]);
        userEnabled = enabled.contains(UserId.get());
        Logger.debug(logTag, strings[29] + userEnabled + strings[26] + enabled);
        listed = loadIdSet(strings[28]).contains(UserId.get());
        // optedOut starts equal to listed, so for an unlisted user log returns false until
        // applyConfig or setOptedOut sets it.
        optedOut = listed;
    }


    /**
     * Read the current cached payload, if any.
     *
     * @return Cached payload, or null
     */
    public String readStoredPayload() {
        // Returns null when the file is missing or when reading fails; the exception is only
        // logged.
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        String output = null;
        try {
            scanner = new Scanner(cacheFile, strings[6]);
            // Returns the first token up to the delimiter; on an empty file next throws, which is
            // caught, and null is returned.
            output = scanner.useDelimiter(strings[7]).next();
        } catch (Exception e) {
            Logger.debug(logTag, strings[8] + Logger.stackTraceOf(e));
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return output;
    }

    /**
     * Adds the current user ID to the stored set of recorded users.
     */
    private void recordCurrentUser() {
        String userID = UserId.get();
        Logger.info(logTag, strings[21] + storedPayload);
        // Loads the stored set, adds the ID (no change if it is already present) and writes it
        // back as a JSON array, so repeated launches do not duplicate the ID.
        Set<String> users = loadIdSet(strings[22]);
        users.add(userID);
        saveValue(strings[20], new JSONArray(users).toString());
    }

    /**
     * Stores the user ID list from the config and forces logging on
     * when the current user is listed.
     *
     * @param config Config data
     */
    public void applyConfig(JSONObject config) {
        // The opt list is parsed before the try so the finally block can still use it if parsing
        // or saving the second list throws.
        Set<String> optIds = parseIdSet(config, strings[9]);
        try {
            Set<String> blacklistIds = parseIdSet(config, strings[10]);
            // Replaces whatever was stored before; a missing array with the flag unset stores an
            // empty array.
            saveValue(strings[11], new JSONArray(blacklistIds).toString());
        } finally {
            if (optIds.contains(UserId.get())) {
                boolean logged = true;
                // The check and the set share the lock, so only the call that first flips optedOut
                // from false disables the SDK; later calls skip the disable.
                synchronized (this) {
                    if (optedOut) {
                        logged = false;
                    }
                    optedOut = true;
                    listed = true;
                }

                if (logged) {
                    // Called outside the lock.
                    Apptimize.disable();
                }
            }
        }
    }

    @Override
    public void onParsed(JSONObject response) {
        applyConfig(response);
    }

    /**
     * Completion is reported once this instance is opted out, whether that happened at startup or
     * through a config.
     */
    @Override
    public boolean isComplete() {
        return isOptedOut();
    }

    private String cacheFileName() {
        // Without a process name the file name is one prefix plus the user ID; otherwise it is
        // another prefix, the process name and the user ID, giving one file per process and user.
        return processName.equals("") ? strings[13] + UserId.get() : strings[12] + processName + "" + UserId.get();
    }

    private String configKey() {
        // The process name suffix keeps each process's entry key separate.
        return processName.equals("") ? strings[5] : strings[4] + processName;
    }

    private String defaultKey() {
        return strings[41];
    }

    private String activeKey() {
        return processName.equals("") ? strings[40] : strings[39] + processName;
    }

    public synchronized boolean isOptedOut() {
        return optedOut;
    }

    public String configFilePath(Context context) {
        return StoredEntry.file(context, configKey()).getAbsolutePath();
    }

    public String cacheFilePath(Context context) {
        File file;
        // When dump logging is enabled, the path points into the storage directory instead of the
        // entry folder.
        if (Settings.dumpLogEnabled) {
            file = new File(ApptimizeUtils.getStorageDir(context), defaultKey());
        } else {
            file = StoredEntry.file(context, defaultKey());
        }
        return file.getAbsolutePath();
    }

    public synchronized void setOptedOut(boolean isOptedOut) {
        this.optedOut = isOptedOut;
    }

    public boolean log(ApptimizeOptions.LogLevel level, String tag, String msg) {
        // Returns true and writes the prefixed message only while opted out; otherwise it writes
        // nothing and returns false.
        if (isOptedOut()) {
            String logPrefix;
            // Prefix precedence is listed user, then primary, then secondary; the stored reason,
            // if any, is appended.
            if (listed) {
                logPrefix = strings[15] + UserId.get() + strings[18];
            } else if (isPrimary) {
                logPrefix = strings[14];
            } else {
                logPrefix = strings[16];
            }
            if (storedPayload != null) {
                logPrefix += strings[19] + storedPayload + "";
            }
            msg = logPrefix + strings[17] + msg;
            switch (level) {
                case VERBOSE:
                    Logger.verbose(tag, msg);
                    break;
                case DEBUG:
                    Logger.debug(tag, msg);
                    break;
                case INFO:
                    Logger.info(tag, msg);
                    break;
                case WARN:
                    Logger.warn(tag, msg);
                    break;
                case ERROR:
                    Logger.error(tag, msg);
                    break;
                // Any other level is dropped but still returns true.
                default:
                    break;
            }

            return true;
        }
        return false;
    }

    /**
     * Overwrites the cache file with the payload encoded in the table's charset, and returns false
     * on any IOException.
     */
    public synchronized boolean writeStoredPayload(String payload) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] data = payload.getBytes(strings[42]);
                outputStream.write(data, 0, data.length);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A return inside finally replaces the earlier true, so a failed close
                        // reports failure.
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public synchronized void clearCache() {
        // Deleting needs disk-write permission under StrictMode; the old policy is restored even
        // if delete throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public synchronized boolean shouldSend() {
        // Sending is allowed only when the user is neither in the enabled set nor opted out.
        return !userEnabled && !optedOut;
    }

    // Reads a JSON array of IDs stored under the given key
    private synchronized Set<String> loadIdSet(String key) {
        // A missing key yields an empty set; a malformed value is logged and returns only the IDs
        // added before the failure.
        Set<String> idSet = new HashSet<>();

        String value = SettingsStore.getInstance().getString(appContext, key, (String) null);
        if (value != null) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    idSet.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(logTag, strings[3], e);
            }
        }

        return idSet;
    }

    private synchronized void saveValue(String key, String value) {
        SettingsStore.getInstance().putString(appContext, key, value);
    }

    private static Set<String> parseIdSet(JSONObject configObj, String id) {
        // Collects the array's strings, skipping entries that fail, and adds the current user ID
        // when the config's flag is true; a missing array leaves only the flag's effect.
        Set<String> result = new HashSet<String>();

        // populate ids from array
        JSONArray idArr = configObj.optJSONArray(id);
        if (idArr != null) {
            for (int i = 0; i < idArr.length(); i++) {
                try {
                    result.add(idArr.getString(i));
                } catch (JSONException ex) {
                    Logger.error(logTag, strings[37], ex);
                }
            }
        }

        // populate the current user id from the flag
        if (configObj.optBoolean(strings[38])) {
            result.add(UserId.get());
        }

        return result;
    }

    public void sendPendingEvents(SdkContext sdkContext) {
        // Because recentEntry is cleared after reporting, the exit event is sent at most once per
        // instance, while the forced-logging event below is recorded on every call.
        if (recentEntry != null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            if (recentEntry.getText() != null && recentEntry.getText().length() > 0) {
                properties.put(strings[36], recentEntry.getText());
            }
            sdkContext.getEventLog().record(EventType.PREVIOUS_PROCESS_EXIT, properties);
            recentEntry = null;
        }

        if (storedPayload != null && storedPayload.length() != 0) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(strings[35], storedPayload);
            sdkContext.getEventLog().record(EventType.FORCED_LOGGING, properties);
        } else if (userEnabled) {
            sdkContext.getEventLog().record(EventType.FORCED_LOGGING);
        }
    }

    public static void sweepStaleFiles(Context context, SdkContext sdkContext) {
        // listFiles returns null when the folder is missing or cannot be read, which the check
        // below skips.
        File[] files = StoredEntry.folder(context).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().startsWith(strings[1])
                        || file.getName().startsWith(strings[2])
                        || file.getName().startsWith(strings[0])) {
                    // Each file whose name starts with one of the three prefixes is taken by using
                    // its name as the key.
                    StoredEntry.take(context, sdkContext, file.getName());
                }
            }
        }
    }

    /**
     * Set once by the static initializer; every key, file prefix and log text above indexes into
     * it.
     */
    private static final String[] strings;

    // XOR-obfuscated string table
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        String[] parts = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] decodedArray = encoded[index].toCharArray();
            for (int i = 0; i < decodedArray.length; i++) {
                int key;
                // The key repeats every five characters; for example, the character at position 7
                // uses the same key as position 2.
                switch (i % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 67;
                        break;
                }
                decodedArray[i] = (char) (decodedArray[i] ^ key);
            }
            // Interned so that equal entries share one instance.
            parts[index] = new String(decodedArray).intern();
        }
        strings = parts;
    }
}
