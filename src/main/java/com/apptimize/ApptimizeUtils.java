/*
 * Gathers device, package and process facts for the SDK, mostly from PackageManager,
 * ActivityManager and Build, and caches some of them in static fields so later calls skip the
 * lookup. Version and first-run state, the debug-signing verdict and the CPU ABI are each computed
 * on first request and then reused. Settings are read through SettingsStore, and work that must
 * not run inline is queued on its queue, posted to the main looper or run on a separate thread.
 * Most lookups catch PackageManager and runtime failures, log them with a text from stringTable
 * and return a fallback value. Every text the class uses comes from stringTable, which is built
 * when the class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeUtils {
    // Strings are kept XOR-encoded and decoded once when the class loads.
    static final String[] stringTable = decodeAll(new String[] {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
    });

    private static String[] decodeAll(String[] encoded) {
        // Decodes each entry on its own; a character's key depends only on its position within
        // that entry, cycling every five characters.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Example: the character at position 7 falls in case 2 (7 % 5 = 2) and is XORed
                // with 29; position 10 starts the cycle again with 61.
                switch (pos % 5) {
                    case 0:
                        key = 61;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 29;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets equal decoded texts share one String instance.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    public static final String TAG = ApptimizeUtils.class.getSimpleName();

    private static Boolean isFirstRun = null;
    private static Boolean versionChanged = null;

    public static String loadStoredId(Context applicationContext, final AppContext appContext) {
        applicationContext = applicationContext.getApplicationContext();
        // The AtomicReference is handed to the queued loader so it can set the id.
        final AtomicReference<String> storedId = new AtomicReference<String>(null);
        storedId.set(SettingsStore
                .getInstance()
                .getString(applicationContext, stringTable[11], null));
        if (storedId.get() == null) {
            // Only queued when no id is stored; the value is read again below, so whatever the
            // loader has set by the time enqueue returns is what the caller gets.
            SettingsStore.getInstance().enqueue(applicationContext, new StoredIdLoader(storedId));
        }

        return storedId.get();
    }

    public static boolean isFirstRun(Context applicationContext, AppContext appContext) {
        // Null means not checked yet; checkVersion fills in both cached flags at once.
        if (isFirstRun == null) {
            checkVersion(applicationContext, appContext);
        }
        return isFirstRun;
    }

    public static boolean hasVersionChanged(Context applicationContext, AppContext appContext) {
        if (versionChanged == null) {
            checkVersion(applicationContext, appContext);
        }
        return versionChanged;
    }

    private static void checkVersion(Context applicationContext, AppContext appContext) {
        // Both flags are set to false before the lookup, so if the package info can't be read they
        // stay false and are not retried, since they are no longer null.
        isFirstRun = false;
        versionChanged=false;

        PackageInfo info = null;
        try {
            info = getPackageInfo(applicationContext, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.severe(TAG, stringTable[18], e);
            return;
        }

        // Example: versionName "1.2" and versionCode 5 give "1.2 5"; any change in either part
        // makes the text differ.
        String version = info.versionName + " " + info.versionCode;
        String storedVersion = SettingsStore
                .getInstance()
                .getString(applicationContext, stringTable[17], null);

        // No stored version means the app has never recorded one, so this counts as a first run as
        // well as a version change.
        isFirstRun = storedVersion == null;
        if (storedVersion == null || !version.equals(storedVersion)) {
            versionChanged=true;
            SettingsStore.getInstance().putString(applicationContext, stringTable[16], version);
        }
    }

    public static String getDeviceId(Context applicationContext) {
        return SettingsStore
                .getInstance()
                .getString(applicationContext, stringTable[10], null);
    }

    public static void notifyListener(Context c, final String deviceId) {
        SettingsStore.getInstance().enqueue(c, new DeviceIdTask(deviceId));
    }

    public static boolean isOnMainThread() {
        // A thread without a looper gets null from myLooper, so it is never taken for the main
        // thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isActivityFocused(Context c) {
        Activity a = findActivity(c);
        // Also false when no activity can be found for the context.
        return a != null && a.hasWindowFocus();
    }

    public static Activity findActivity(Context c) {
        boolean flowFlag = Apptimize.flowFlag;
        // Tries the context itself, then one level of its base context; deeper wrapper chains fall
        // through to the reflective lookup.
        if (c instanceof Activity) {
            return (Activity) c;
        }
        if (c instanceof ContextWrapper) {
            Context parentContext = ((ContextWrapper) c).getBaseContext();
            if (parentContext instanceof Activity) {
                return (Activity) parentContext;
            }
        }

        // Otherwise look the activity up through reflection.
        if (MethodHooks.isBackendActive()) {
            try {
                Class hostClass = Class.forName(stringTable[26]);
                Object hostInstance = hostClass.getMethod(stringTable[28]).invoke(null);
                Field recordsField = hostClass.getDeclaredField(stringTable[36]);
                recordsField.setAccessible(true);

                Object recordsObject = recordsField.get(hostInstance);
                if (recordsObject == null) {
                    return null;
                }
                Map records = (Map) recordsObject;
                // Returns the activity of the first record whose boolean field reads false; when
                // Apptimize.flowFlag is set, only the first record is examined.
                for (Object record : records.values()) {
                    Class recordClass = record.getClass();
                    Field flagField = recordClass.getDeclaredField(stringTable[31]);
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(record)) {
                        Field activityField = recordClass.getDeclaredField(stringTable[32]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }
                    if (flowFlag) {
                        return null;
                    }
                }
            } catch (final ClassNotFoundException e) {
                Logger.debug(TAG, stringTable[35], e);
            } catch (final IllegalAccessException e) {
                Logger.debug(TAG, stringTable[25], e);
            } catch (final InvocationTargetException e) {
                Logger.debug(TAG, stringTable[33], e);
            } catch (final NoSuchFieldException e) {
                Logger.debug(TAG, stringTable[34], e);
            } catch (final NoSuchMethodException e) {
                Logger.debug(TAG, stringTable[37], e);
            } catch (final ClassCastException e) {
                Logger.debug(TAG, stringTable[30], e);
            } catch (final NullPointerException e) {
                Logger.debug(TAG, stringTable[29], e);
            } catch (final Exception e) {
                Logger.debug(TAG, stringTable[27], e);
            } finally {
                MethodHooks.releaseBackend();
            }
        }

        return null;
    }

    private static Boolean debuggable = null;

    /**
     * Synchronized so the one-time check is not run by two threads at once; the result is cached
     * for the life of the process.
     */
    public static synchronized boolean isDebuggable(Context applicationContext, final AppContext appContext) {
        if (debuggable == null) {
            debuggable = isDebugSigned(applicationContext, appContext);
        }
        return debuggable;
    }

    private static boolean isDebugSigned(Context applicationContext, final AppContext appContext) {
        boolean flowFlag = Apptimize.flowFlag;
        // A build marked debuggable in its manifest flags counts as debug without inspecting
        // certificates.
        if ((applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        Signature[] signatures;
        try {
            packageInfo = getPackageInfo(applicationContext, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn(TAG, stringTable[23], e);
            return false;
        }
        CertificateFactory certFactory = null;
        try {
            certFactory = CertificateFactory.getInstance(stringTable[21]);
        } catch (CertificateException e) {
            Logger.warn(TAG, stringTable[22], e);
            return false;
        }
        // Each signing certificate is parsed as X.509; any certificate whose subject contains all
        // of requiredCertTokens makes the app count as debug-signed.
        for (Signature signature : signatures) {
            InputStream in = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = null;
            try {
                cert = (X509Certificate) certFactory.generateCertificate(in);
                HashSet<String> subjectTokens = new HashSet<>(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));
                if (subjectTokens.containsAll(requiredCertTokens)) {
                    return true;
                }
                // For a debuggable package, a non-matching certificate is reported as a diagnostic
                // event when an AppContext is given.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && appContext != null) {
                    appContext.getEventReporter().report(Priority.DIAGNOSTIC, new CertificateInfo(cert));
                }
            } catch (CertificateException e) {
                // A certificate that can't be parsed is skipped and the next one is tried.
                Logger.verbose(TAG, stringTable[24], e);
            }
            if (flowFlag) {
                return false;
            }
        }
        return false;
    }

    /**
     * Static fields initialize in textual order, so this set must stay below stringTable or it
     * would read the table before it exists.
     */
    private static final Set<String> requiredCertTokens = new HashSet<>(Arrays.asList(stringTable[53], stringTable[52], stringTable[54]));

    public static String getDeviceName(ApptimizeOptions options, String apptimizeId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        // Fall back to the model plus the start of the id.
        return Build.MODEL + " " + apptimizeId.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context applicationContext, boolean userTracking) {
        JSONObject info = new JSONObject();
        try {
            info.put(stringTable[5], stringTable[4]);
            info.put(stringTable[3], stringTable[6]);
            info.put(stringTable[7], Build.VERSION.RELEASE);
            info.put(stringTable[8], userTracking);
            info.put(stringTable[9], getAppVersionName(applicationContext));
        } catch (JSONException e) {
            // sneakyThrow always throws, so JSONException leaves as an unchecked throw; the throw
            // keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
        return info;
    }

    /**
     * Plain static cache, filled on first call and never cleared.
     */
    private static String cpuAbi;

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Before Lollipop only the single CPU_ABI field exists; from Lollipop on, the first entry
        // of SUPPORTED_ABIS is the device's preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
            if (!Apptimize.flowFlag) {
                return cpuAbi;
            }
        }
        cpuAbi = Build.SUPPORTED_ABIS[0];
        return cpuAbi;
    }

    /**
     * @return true if the ABI has the expected prefix, is not the excluded one and is not an alternate ABI
     */
    public static boolean isPrimaryAbi() {
        String cpuAbi = getCpuAbi();
        // True only when isAlternateAbi is false, so an ABI can never count as both primary and
        // alternate.
        return cpuAbi.startsWith(stringTable[44]) && !cpuAbi.equals(stringTable[45]) && !isAlternateAbi();
    }

    public static boolean isAlternateAbi() {
        String cpuAbi = getCpuAbi();
        return (cpuAbi.equals(stringTable[40])||cpuAbi.startsWith(stringTable[41]));
    }

    public static boolean hasAbiSuffix() {
        String cpuAbi = getCpuAbi();
        return (cpuAbi.endsWith(stringTable[19]));
    }

    public static boolean isBaseAbi() {
        return (getCpuAbi().equals(stringTable[2]));
    }

    /**
     * @return every ABI the device supports, for diagnostics when no hook library fits
     */
    public static String describePlatform() {
        return join(Arrays.asList(Build.SUPPORTED_ABIS), " ");
    }

    /**
     * Runs the action right away when called on the main thread. Otherwise it runs the action
     * on a new thread and blocks this thread until that one has finished.
     */
    public static void runOnMainOrNewThread(final Context applicationContext, final ClipData variantList, final String deviceId) {
        // Building the task first lets the same runnable serve both the inline path and the worker
        // thread.
        final Runnable runnable = new ClipDataTask(applicationContext, variantList, deviceId);
        if (isOnMainThread()) {
            runnable.run();
            if (!Apptimize.flowFlag) {
                return;
            }
        }

        Thread t = new WorkerThread(runnable, deviceId);
        t.start();
        try {
            // Blocks the caller until the worker ends; on interruption the worker may still be
            // running, and the interrupt flag is restored for the caller.
            t.join();
        } catch (InterruptedException e) {
            Logger.warn(TAG, stringTable[1] + deviceId + stringTable[0]);
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainProcess(Context applicationContext) {
        try {
            PackageInfo pi = getPackageInfo(applicationContext, 0);
            String mainProcess = pi.applicationInfo.processName;
            // getProcessName returns an empty string when it can't find this process, which makes
            // this comparison false.
            return mainProcess.equals(getProcessName(applicationContext));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.error(TAG, stringTable[46]);
            return false;
        }
    }

    public static boolean hasActivityInOtherProcess(Context applicationContext) {
        boolean flowFlag = Apptimize.flowFlag;
        try {
            PackageInfo pi = getPackageInfo(applicationContext, PackageManager.GET_ACTIVITIES);
            // Each activity's process name is compared with the application's default process; any
            // activity declared in another process makes the result true.
            for (ActivityInfo info: pi.activities) {
                if (!info.processName.equals(pi.applicationInfo.processName)) {
                    return true;
                }
                if (flowFlag) {
                    return false;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.error(TAG, stringTable[15]);
            // A failed package lookup is answered with true rather than false.
            return true;
        }
    }

    public static String getProcessName(Context applicationContext) {
        boolean flowFlag = Apptimize.flowFlag;
        ActivityManager am = (ActivityManager) applicationContext.getSystemService(stringTable[50]);

        List procs = am.getRunningAppProcesses();
        if (procs == null) {
            Logger.notice(TAG, stringTable[49]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo proc: (List<ActivityManager.RunningAppProcessInfo>)procs) {
            // Matches the running process entries by pid against this process's own pid.
            if (proc.pid == android.os.Process.myPid()) {
                return proc.processName;
            }
            if (flowFlag) {
                break;
            }
        }
        Logger.notice(TAG, stringTable[51]);
        return "";
    }

    /**
     * Returns the name of the process a service of this application runs in.
     * @param context used to get package info about this application
     * @param className the name of the service
     * @return the name of the service's process, or an empty string
     */
    public static String getServiceProcessName(Context context,String className) {
        boolean flowFlag = Apptimize.flowFlag;
        try {
            PackageInfo pi = getPackageInfo(context, PackageManager.GET_SERVICES);
            if (pi != null && pi.services != null) {
                for (ServiceInfo info: pi.services) {
                    // The name must equal the service's class name exactly as the package info
                    // lists it.
                    if (info.name != null && info.name.equals(className)) {
                        return info.processName;
                    }
                    if (flowFlag) {
                        break;
                    }
                }
            }

            Logger.notice(TAG, stringTable[12] + className + stringTable[14]);
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.error(TAG, stringTable[13]);
            return "";
        }
    }

    public static String getAppVersionName(Context applicationContext) {
        // stringTable[38] is returned when the package info can't be read.
        String versionName = stringTable[38];
        try {
            PackageInfo pi = getPackageInfo(applicationContext, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.severe(TAG, stringTable[39], e);
        }
        return versionName;
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is capitalized; example: "google" and "Pixel 5" give "Google
        // Pixel 5". An empty manufacturer would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        return (activity != null &&
                activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    public static void runOnUiThread(final SdkTask task) {
        // The SdkTask is wrapped so it can go to either the main handler or the background pool.
        Runnable r = new SdkTaskRunnable(task);

        // With no main looper at class load there is no handler, and the task runs on
        // ThreadPools.background instead.
        if (mainHandler != null) {
            mainHandler.post(r);
            if (!Apptimize.flowFlag) {
                return;
            }
        }
        ThreadPools.background.submit(r);
    }

    /**
     * Created when the class loads, so the main looper must already exist then for main-thread
     * posting to be used.
     */
    private static Handler mainHandler =  (Looper.getMainLooper() != null)
            ? new Handler(Looper.getMainLooper()) : null;

    public static File getStorageDir(Context applicationContext) {
        File storageDir = null;

        // Disk writes are allowed only around the directory creation, and the previous thread
        // policy is restored in finally even if mkdirs throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            storageDir = new File(applicationContext.getExternalFilesDir(null), stringTable[20]);
            storageDir.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        return storageDir;
    }

    public static void setTrafficStatsTag() {
        boolean flowFlag = Apptimize.flowFlag;
        // The long thread id is narrowed to int, so large ids wrap around.
        int tag = (int) Thread.currentThread().getId();
        // Move the tag out of the range -256..-1.
        while (tag >= -256 && tag <= -1) {
            tag = tag + 100;
            if (flowFlag) {
                break;
            }
        }
        TrafficStats.setThreadStatsTag(tag);
    }

    public static String join(Collection<String> strings, String separator) {
        boolean flowFlag = Apptimize.flowFlag;
        StringBuilder sb = new StringBuilder();

        // An empty collection yields an empty string; example: "a", "b", "c" with "," give
        // "a,b,c", with no trailing separator.
        Iterator<String> iter = strings.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if(iter.hasNext()) {
                sb.append(separator);
            } else {
                return sb.toString();
            }
            if (flowFlag) {
                break;
            }
        }
        return sb.toString();
    }

    public static Date toDate(final Long timestampMicros) {
        return new TimestampDate(timestampMicros, null);
    }

    public static PackageInfo getPackageInfo(Context applicationContext, int flags) throws PackageManager.NameNotFoundException {
        // When the debug countdown is positive it is decremented on each call and the call that
        // brings it to zero fails; example: a countdown of 3 lets two calls through, fails the
        // third, and later calls pass again.
        if ((DebugOptions.packageInfoFailureCountdown > 0) && (--DebugOptions.packageInfoFailureCountdown == 0)) {
            Logger.fatal(TAG, stringTable[42]);
            // Callers catch RuntimeException next to NameNotFoundException so this simulated
            // failure takes their normal fallback path.
            throw new RuntimeException(stringTable[43]);
        }
        return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), flags);
    }

    private static Set<Integer> processIds = null;

    public static Set<Integer> getRunningProcessIds(Context context) {
        boolean flowFlag = Apptimize.flowFlag;
        if (processIds != null) {
            return processIds;
        }

        // Collects the pid of every running process that ActivityManager reports; a null process
        // list gives an empty set.
        Set<Integer> ids = new HashSet<>();
        ActivityManager am = (ActivityManager) context.getSystemService(stringTable[48]);

        List procs = am.getRunningAppProcesses();
        if (procs == null) {
            Logger.info(TAG, stringTable[47]);
            return ids;
        }

        for (ActivityManager.RunningAppProcessInfo proc: (List<ActivityManager.RunningAppProcessInfo>)procs) {
            ids.add(proc.pid);
            if (flowFlag) {
                break;
            }
        }
        return ids;
    }

    private static Thread thread = null;

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
