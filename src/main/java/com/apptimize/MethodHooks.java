/*
 * Installs and manages runtime method hooks on Android. It picks and loads a native library
 * through a class built from bundled bytes, starts a backend, and checks that hooking works with
 * probe hooks. It then keeps per-method interceptor lists and overrides, which dispatchHooked
 * reads on each hooked call. initialize runs the setup in a fixed order (platform and device
 * checks, class preloading, native load, optional patch load, backend start, verification) and
 * sets ready only at the end; the status queries read that flag. All state is static and shared:
 * many mutators lock the class, while dispatch locks only to read the maps. A table of strings
 * decoded once at class initialization supplies messages, names and tags by index.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Manages method hooks and the interceptors and overrides attached to them.
 */
public class MethodHooks {
    /**
     * Set only by markStarted; getStatus and isReady use it to tell "never started" apart from
     * "started but not ready".
     */
    private static boolean started = false;
    /**
     * Records why initialize stopped, or which step it reached. It is cleared at the start of each
     * initialize call and written only through setSessionTag, which may append the backend's tag.
     */
    private static String sessionTag = null;
    /**
     * Set to true only at the very end of a fully successful initialize. Every other step that
     * fails returns before reaching it.
     */
    private static boolean ready = false; // true if the hooks are currently in place
    /**
     * Package-visible result flags read at the end of verifyHooks, which needs all three to be
     * true. In this class only valid is ever cleared (by checkHooks and by a failed reflective
     * probe); none of the three is set here.
     */
    static boolean valid = false;
    static boolean hookUsable = false;
    static boolean hookVerified = false;
    private static boolean hasLoaded = false;
    private static boolean suspended = false; // true if hooks temporarily suspended
    private static boolean allowed = true;
    private static boolean verified = true;
    /**
     * volatile because invokeHooked reads it without locking, from whatever thread makes the
     * hooked call.
     */
    private static volatile boolean bypass = false;
    /**
     * Counts hooked calls that are still running inside invokeHooked; hasActiveCalls reports
     * whether the count is above zero.
     */
    private static final CallCounter activeCalls = new CallCounter();
    /**
     * Incremented on every invokeHooked call, including bypassed ones. verifyHooks compares it
     * before and after a probe call to tell whether the hook fired.
     */
    public static final AtomicInteger invocationCount = new AtomicInteger(0);
    /**
     * Maps each hooked method to its interceptors. A key with an empty list can remain on API 23
     * and earlier, because removeHook keeps the entry there. Both maps are guarded by the class
     * lock.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodInterceptor>> listenersByMethod = new HashMap<Method, CopyOnWriteArrayList<MethodInterceptor>>();
    /**
     * At most one override per method; a later setOverride replaces the earlier one. While an
     * override is present, dispatchHooked ignores the listeners for that method.
     */
    private static Map<Method, HookOverride> overridesByMethod = new HashMap<Method, HookOverride>();

    /**
     * Assigned in loadNativeLibrary on API 21 and later. The reflective calls in queryNative and
     * reportFatal go through it, so they depend on that load having run first.
     */
    private static Class<?> nativeBridgeClass = null;
    private static HookBackend backend = null;
    /**
     * Set only by initialize once the backend reports it is loaded; isBackendActive requires it.
     */
    private static boolean backendReady = false;

    /**
     * Becomes true on the first call that gets past the platform and device checks. From then on,
     * loadNativeLibrary returns the cached patched result without repeating the work.
     */
    private static boolean nativeReady = false;
    private static boolean patched = false;

    /**
     * Makes loadPatch run at most once per process, whether or not its earlier attempt succeeded.
     */
    private static boolean initStarted = false;

    public static String runtimeTag;

    /**
     * Indexed table of decoded strings; every message, reflective name and tag in the class is
     * looked up here by position.
     */
    private static final String[] strings;

    static {
        // Fills all 160 slots when the class initializes, so the table is ready before any static
        // method reads it.
        String[] decoded = new String[160];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
        // the encoded value depends on the platform level
        runtimeTag = isApi24OrLater() ? decode("") : decode("");
    }

    /**
     * Applies XOR to each character with a key chosen by its position modulo 5, cycling through
     * five fixed values. For example, index 7 gives 7 % 5 = 2, so key 106. Because XOR reverses
     * itself, applying the same cycle twice returns the input. The result is interned, so equal
     * decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Pausing does not remove any hook. It only changes what isHookingActive returns: while
     * paused, hooking counts as active only if verified is true.
     */
    public static synchronized void pause() {
        suspended = true;
    }

    public static synchronized void resume() {
        suspended = false;
    }

    /**
     * Enables or disables hooking based on the allowed parameter.
     * @param allowed true to enable normal hooking, false to disable hooking.
     */
    public static void setAllowed(boolean allowed) {
        // Only the flag changes here; hooks already installed stay in place. The flag is read by
        // getStatus, isHookingActive, isRunnable and isPermitted.
        MethodHooks.allowed = allowed;
        if (!MethodHooks.allowed) {
            Logger.warn(strings[0], strings[1]);
        }
    }

    /**
     * A console message is logged if this is called with false.
     * @param verified the new verified state.
     */
    public static void setVerified(boolean verified) {
        MethodHooks.verified = verified;
        if (!MethodHooks.verified) {
            Logger.warn(strings[138], strings[137]);
        }
    }

    public static void markStarted() {
        started = true;
    }

    /**
     * The first matching condition wins. For example, started with allowed false and verified
     * false gives the second message even when ready is false. Started, ready and allowed but not
     * verified gives the fifth message. The last return covers started, ready, not allowed and
     * verified.
     */
    public static synchronized String getStatus() {
        if (!started) {
            return strings[32];
        } else if (!allowed && !verified) {
            return strings[33];
        } else if (!ready) {
            return strings[37];
        } else if (allowed && verified) {
            return strings[35];
        } else if (allowed) {
            return strings[36];
        }
        return strings[34];
    }

    /**
     * @return True if the hooks are in place and either not suspended and allowed,
     * or suspended and verified.
     */
    public static synchronized boolean isHookingActive() {
        if (!ready) {
            return false;
        }

        if (suspended || !allowed) {
            if (!suspended) {
                return false;
            } else if (!verified) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return True if and only if hooking was started but the hooks are not yet in place.
     */
    public static synchronized boolean isReady() {
        if (!started) {
            return false;
        } else if (ready) {
            return false;
        }

        return true;
    }

    /**
     * @return True if and only if the hooks are in place and hooking is allowed.
     */
    public static synchronized boolean isRunnable() {
        if (!ready) {
            return false;
        } else if (!allowed) {
            return false;
        }

        return true;
    }

    /**
     * @return True if hooking is allowed or verified.
     */
    public static synchronized boolean isPermitted() {
        if (!allowed && !verified) {
            return false;
        }

        return true;
    }

    /**
     * @return True if and only if the patch was loaded by the native bridge.
     */
    public static boolean isLoaded() {
        return hasLoaded;
    }

    public static void enableBypass() {
        bypass = true;
    }

    public static void disableBypass() {
        bypass = false;
    }

    public static boolean hasActiveCalls() {
        return activeCalls.count() > 0;
    }

    /**
     * Always returns false, so the branch in loadNativeLibrary that depends on it never runs.
     */
    private static boolean shouldSkipLoad() {
        return false;
    }

    /**
     * Returns whether a native library was loaded and patched. Candidates are collected as Base64
     * strings in encodedLibrary, with a matching label at the same index in versionTag. Each
     * candidate is written to a file and handed to the native bridge until one loads. With preload
     * true, the rollout and manufacturer checks are skipped; loadPatch uses this mode.
     */
    private static boolean loadNativeLibrary(Context context, SdkContext sdkContext, boolean preload) {
        if (nativeReady) {
            return patched;
        }
        // API 31 and later return here before nativeReady is set, so every later call checks again
        // and fails again.
        if (isApi31OrLater()) {
            return false;
        }
        if (!preload && RolloutManager.isBlocked()) {
            reportResult(sdkContext, true, strings[67]);
            return false;
        }
        if (!preload && isApi21OrLater() && checkManufacturer(sdkContext)) {
            return false;
        }

        // Set before any loading is attempted. A failure below is therefore never retried, because
        // later calls return the cached patched value, which stays false.
        nativeReady = true;
        if (shouldSkipLoad()) {
            sdkContext.getDiagnostics().log(strings[98],
                    strings[78],
                    Build.BRAND + strings[73] + Build.MODEL);
            return false;
        }

        List<String> encodedLibrary = new ArrayList<String>();
        List<String> versionTag = new ArrayList<String>();
        // Disk writes are permitted for this thread while library files are written, and the old
        // policy is restored in the outer finally block on every exit path.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (isApi21OrLater()) {
                // If the bundled bridge class cannot be built, there is nothing to load through.
                // The method returns false with nativeReady already set.
                nativeBridgeClass = loadBundledClass(context, strings[104], strings[68]);
                if (nativeBridgeClass == null) return false;
                NativeBridgeHandler handler = new NativeBridgeHandler(nativeBridgeClass, sdkContext);
                backend = handler;

                String lollipopString;
                // Primary path: an optional preferred candidate, added only when an ABI suffix is
                // present, then a fallback candidate. Each is picked by exact API level; any level
                // not listed uses DefaultLibraries. For example, on API 28 with a suffix, up to
                // two candidates are queued: preferred first, then fallback.
                if (ApptimizeUtils.isPrimaryAbi() || ApptimizeUtils.hasAbiSuffix()) {
                    if (ApptimizeUtils.hasAbiSuffix()) {
                        if (isApi23()) {
                            lollipopString = Api23Libraries.primaryPreferred();
                        } else if (isApi24Or25()) {
                            lollipopString = Api24Libraries.primaryPreferred();
                        } else if (isApi26Or27()) {
                            lollipopString = Api26Libraries.primaryPreferred();
                        } else if (isApi28()) {
                            lollipopString = Api28Libraries.primaryPreferred();
                        } else if (isApi29()) {
                            lollipopString = Api29Libraries.primaryPreferred();
                        } else {
                            lollipopString = DefaultLibraries.primaryPreferred();
                        }
                        // An empty string means no library exists for this combination, so neither
                        // it nor its label is queued. This keeps the two lists the same length.
                        if (lollipopString.length() > 0) {
                            encodedLibrary.add(lollipopString);
                            // The alternate-build label takes precedence over the per-API labels,
                            // but only for the preferred candidate.
                            if (handler.isAlternateBuild()) {
                                lollipopString = strings[71];
                            } else if (isApi23()) {
                                lollipopString = strings[86];
                            } else if (isApi24Or25()) {
                                lollipopString = strings[95];
                            } else if (isApi26Or27()) {
                                lollipopString = strings[75];
                            } else if (isApi28()) {
                                lollipopString = strings[102];
                            } else if (isApi29()) {
                                lollipopString = strings[100];
                            } else {
                                lollipopString = strings[58];
                            }
                            versionTag.add(lollipopString);
                        }
                    }

                    if (isApi23()) {
                        lollipopString = Api23Libraries.primaryFallback();
                    } else if (isApi24Or25()) {
                        lollipopString = Api24Libraries.primaryFallback();
                    } else if (isApi26Or27()) {
                        lollipopString = Api26Libraries.primaryFallback();
                    } else if (isApi28()) {
                        lollipopString = Api28Libraries.primaryFallback();
                    } else if (isApi29()) {
                        lollipopString = Api29Libraries.primaryFallback();
                    } else {
                        lollipopString = DefaultLibraries.primaryFallback();
                    }
                    if (lollipopString.length() > 0) {
                        encodedLibrary.add(lollipopString);
                        if (isApi23()) {
                            lollipopString = strings[81];
                        } else if (isApi24Or25()) {
                            lollipopString = strings[82];
                        } else if (isApi26Or27()) {
                            lollipopString = strings[84];
                        } else if (isApi28()) {
                            lollipopString = strings[94];
                        } else if (isApi29()) {
                            lollipopString = strings[64];
                        } else {
                            lollipopString = strings[87];
                        }
                        versionTag.add(lollipopString);
                    }
                } else {
                    // Secondary path: the device must report the alternate or base ABI and must
                    // not be on API 30; otherwise the platform is logged and loading stops. The
                    // preferred candidate is added only for the base ABI, so an alternate-only
                    // device queues at most the fallback.
                    if ((!ApptimizeUtils.isAlternateAbi() && !ApptimizeUtils.isBaseAbi())
                            || isApi30()) {
                        sdkContext.getDiagnostics().log(strings[97], strings[80],
                                ApptimizeUtils.describePlatform());
                        return false;
                    }

                    if (ApptimizeUtils.isBaseAbi()) {
                        if (isApi23()) {
                            lollipopString = Api23Libraries.secondaryPreferred();
                        } else if (isApi24Or25()) {
                            lollipopString = Api24Libraries.secondaryPreferred();
                        } else if (isApi26Or27()) {
                            lollipopString = Api26Libraries.secondaryPreferred();
                        } else if (isApi28()) {
                            lollipopString = Api28Libraries.secondaryPreferred();
                        } else if (isApi29()) {
                            lollipopString = Api29Libraries.secondaryPreferred();
                        } else {
                            lollipopString = DefaultLibraries.secondaryPreferred();
                        }
                        if (lollipopString.length() > 0) {
                            encodedLibrary.add(lollipopString);
                            if (isApi23()) {
                                lollipopString = strings[79];
                            } else if (isApi24Or25()) {
                                lollipopString = strings[92];
                            } else if (isApi26Or27()) {
                                lollipopString = strings[69];
                            } else if (isApi28()) {
                                lollipopString = strings[85];
                            } else if (isApi29()) {
                                lollipopString = strings[96];
                            } else {
                                lollipopString = strings[89];
                            }
                            versionTag.add(lollipopString);
                        }
                    }

                    if (isApi23()) {
                        lollipopString = Api23Libraries.secondaryFallback();
                    } else if (isApi24Or25()) {
                        lollipopString = Api24Libraries.secondaryFallback();
                    } else if (isApi26Or27()) {
                        lollipopString = Api26Libraries.secondaryFallback();
                    } else if (isApi28()) {
                        lollipopString = Api28Libraries.secondaryFallback();
                    } else if (isApi29()) {
                        lollipopString = Api29Libraries.secondaryFallback();
                    } else {
                        lollipopString = DefaultLibraries.secondaryFallback();
                    }
                    if (lollipopString.length() > 0) {
                        encodedLibrary.add(lollipopString);
                        if (isApi23()) {
                            lollipopString = strings[91];
                        } else if (isApi24Or25()) {
                            lollipopString = strings[70];
                        } else if (isApi26Or27()) {
                            lollipopString = strings[77];
                        } else if (isApi28()) {
                            lollipopString = strings[88];
                        } else if (isApi29()) {
                            lollipopString = strings[57];
                        } else {
                            lollipopString = strings[63];
                        }
                        versionTag.add(lollipopString);
                    }
                }
            }

            // On API 21 and later, both lists stay empty when every candidate string was empty. On
            // earlier levels no candidate is ever added, so those devices always end here.
            if (encodedLibrary.isEmpty()) {
                sdkContext.getDiagnostics().log(strings[60], strings[103], ApptimizeUtils.describePlatform());
                return false;
            }

            // One file in the app's files directory is reused for every candidate and deleted in
            // the finally block below, whatever the outcome.
            File tmpFile = new File(context.getFilesDir().getPath(), strings[101]);

            // in each iteration, try to load a different library; a failure of the
            // last one is reported
            try {
                for (int j = 0; j < encodedLibrary.size(); j++) {
                    try (OutputStream libStream =
                            new BufferedOutputStream(new FileOutputStream(tmpFile))) {
                        // The file is fully written and closed by try-with-resources before the
                        // bridge reads its path.
                        libStream.write(Base64.decode(encodedLibrary.get(j)));
                    }

                    // Runs after the file is written and before each load attempt.
                    LoadGuard.check(sdkContext);

                    try {
                        nativeBridgeClass.getMethod(strings[93], String.class).
                                invoke(null, tmpFile.getAbsolutePath());
                        // Cached for later calls, which return it early because nativeReady is now
                        // true.
                        patched = true;

                        Logger.info(strings[65],
                                strings[74] + versionTag.get(j));
                        return true;
                    } catch (InvocationTargetException e) {
                        // A failed load that is not the last candidate is swallowed and the loop
                        // moves on. With two candidates, a failure at j = 0 tries j = 1; a failure
                        // at j = 1 is rethrown to the handler below, which logs it.
                        if (j == encodedLibrary.size() - 1) {
                            throw e;
                        }
                    }
                }
                // Not reached while the list is non-empty, because the last iteration either
                // returns or rethrows; this return satisfies the compiler.
                return false;
            } catch (IOException e) {
                sdkContext.getDiagnostics().log(strings[99],
                        strings[76] + e.getClass().getName() + strings[72],
                        AppInfo.stackTrace(e));
                return false;
            } catch (NoSuchMethodException e) {
                sdkContext.getDiagnostics().log(strings[83],
                        strings[66],
                        AppInfo.stackTrace(e));
                return false;
            } catch (IllegalAccessException e) {
                sdkContext.getDiagnostics().log(strings[90],
                        strings[61],
                        AppInfo.stackTrace(e));
                return false;
            } catch (InvocationTargetException e) {
                sdkContext.getDiagnostics().log(strings[59],
                        strings[62],
                        AppInfo.stackTrace(e));
                return false;
            } finally {
                tmpFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Appends the backend's tag when there is one, then logs the final value so each initialize
     * outcome is recorded.
     */
    private static synchronized void setSessionTag(String session) {
        sessionTag = session;
        if (backend != null && backend.getTag() != null) sessionTag += "" + backend.getTag();
        Logger.info(strings[39], strings[38] + sessionTag);
    }

    public static synchronized String getSessionTag() {
        return sessionTag;
    }

    /*
     * Returns whether the hooks were put in place.
     */
    public static synchronized boolean initialize(Context context, SdkContext sdkContext, boolean verbose,
                                                  String src, String root) {
        // Cleared first, so a caller never sees the outcome of an earlier initialize; each return
        // path below sets its own tag.
        sessionTag = null;
        if (isApi21OrLater()) {
            if (Settings.hooksDisabled) {
                setSessionTag(strings[4]);
                return false;
            }
        }

        // Classes are loaded before the native library and the backend start.
        loadHookClasses();

        if (!loadNativeLibrary(context, sdkContext, false)) {
            setSessionTag(strings[5]);
            return false;
        }

        if (src != null) {
            // Calls loadNativeLibrary again, which returns the cached patched result because
            // nativeReady is already set. The patch itself loads at most once because loadPatch
            // checks initStarted.
            loadPatch(sdkContext, context, src, root);
        }

        if (backend != null && backend.isLoaded()) {
            backendReady = true;
        } else {
            setSessionTag(strings[7]);
            return false;
        }
        // The backend steps run in a fixed order: start, then verifyHooks (which needs the started
        // backend to install probe hooks), then the runtime check. Only after all three pass do
        // the startup tasks run.
        try {
            if (!backend.start(context, verbose)) {
                setSessionTag(strings[8]);
                return false;
            } else if (!verifyHooks()) {
                setSessionTag(strings[9]);
                return false;
            } else if (!backend.checkRuntime()) {
                setSessionTag(strings[6]);
                return false;
            } else {
                StartupTasks.run();
            }
        } finally {
            // The backend is released whether the steps succeed, fail or throw, so the release
            // never depends on the outcome.
            backend.release();
        }
        // Reached only when every step passed; isHookingActive and isRunnable stay false until
        // this is set.
        ready = true;
        return true;
    }

    /**
     * Does nothing unless Settings.dumpLogEnabled is true. It logs the file one line at a time
     * with a running counter and a 1 ms pause between lines, then deletes the file. Any error,
     * including a read failure, is logged rather than thrown.
     */
    public static void dumpLogFile(String filename) {
        // Read once at entry. When true, the loop stops after logging the first line.
        boolean flag = MethodInterceptor.flag;
        if (!Settings.dumpLogEnabled) {
            return;
        }

        try {
            File logFile = new File(filename);
            if (logFile.exists()) {
                Logger.info(strings[147], strings[146]);

                BufferedReader sdStream = new BufferedReader(new FileReader(logFile));
                int lineNumb = 0;
                String s = null;
                while ((s = sdStream.readLine()) != null) {
                    Logger.info(strings[149], strings[145] + lineNumb++ + "" + s);
                    TimeUnit.MILLISECONDS.sleep(1);
                    if (flag) {
                        break;
                    }
                }

                sdStream.close();
                logFile.delete();
            }
        } catch (Exception e) {
            Logger.info(strings[144], strings[148] +
                    Log.getStackTraceString(e));
        }
    }


    /**
     * Loads and initializes each named class in turn. The first class that cannot be loaded
     * throws, and the empty handler means every class after it in the list is skipped silently.
     */
    private static void loadHookClasses() {
        try {
            Class.forName(strings[129]);
            Class.forName(strings[111]);
            Class.forName(strings[110]);
            Class.forName(strings[125]);
            Class.forName(strings[128]);
            Class.forName(strings[124]);
            Class.forName(strings[134]);
            Class.forName(strings[113]);
            Class.forName(strings[122]);
            Class.forName(strings[131]);
            Class.forName(strings[119]);
            Class.forName(strings[120]);
            Class.forName(strings[112]);
            Class.forName(strings[116]);
            Class.forName(strings[135]);
            Class.forName(strings[132]);
            Class.forName(strings[127]);
            Class.forName(strings[117]);
            Class.forName(strings[118]);
            Class.forName(strings[109]);
            Class.forName(strings[133]);
            Class.forName(strings[114]);
            Class.forName(strings[108]);
            Class.forName(strings[130]);
            Class.forName(strings[123]);
            Class.forName(strings[136]);
            Class.forName(strings[115]);
            Class.forName(strings[126]);
            Class.forName(strings[121]);
        } catch (Exception e) {
        }
    }

    /**
     * Thrown and caught locally to send both the inactive case and any failure in the check into
     * the same handler. That handler requests a collection on API 21 and later and then clears
     * valid.
     */
    static void checkHooks() {
        try {
            if (!MethodHooks.isHookingActive()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // hooks are not active: mark them as no longer valid
            if (isApi21OrLater()) {
                Runtime.getRuntime().gc();
            }
            valid = false;
        }
    }

    /**
     * Adds interceptors to methods we use for verification to ensure that hooking is operational.
     * @return true for success, false for failure
     */
    private static boolean verifyHooks() {
        // The probe hook uses an argument count of 1. If the hook fires, invocationCount rises
        // during the call to enable.
        try {
            addHook(FlagInit.class.getDeclaredMethod("", String.class), new ProbeInterceptor(), 1, false);

            int initialInvocations = MethodHooks.invocationCount.get();
            FlagInit.enable(strings[50]);

            // An unchanged count means the direct call was not intercepted. The same method is
            // then called once more through reflection, and the outcome is only logged; this does
            // not decide the result.
            if (initialInvocations == MethodHooks.invocationCount.get()) {
                try {
                    Method m = FlagInit.class.getDeclaredMethod("", String.class);
                    m.setAccessible(true);
                    m.invoke(null, strings[52]);
                    Logger.info(strings[51], strings[48]);
                } catch (Exception e) {
                    Logger.logException(strings[54], strings[49], e);
                }
            }

            boolean checkInvocation = true;
            // On API 23 only: a temporary hook is added, called once, removed, and the method
            // called again. MethodInterceptor.flag then decides whether the second probe runs; on
            // other levels it always runs.
            if (isApi23()) {
                Method calendarMethod =
                        GregorianCalendar.class.getDeclaredMethod(strings[56]);

                MethodInterceptor calendarInterceptor =
                        addHook(calendarMethod, new GregorianChangeInterceptor(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                tryRemoveHook(calendarMethod, calendarInterceptor);

                new GregorianCalendar().setGregorianChange(new Date());
                checkInvocation = MethodInterceptor.flag;
            }

            // Hooks a two-int calendar method, then calls a no-argument calendar method twice
            // through reflection. Accessibility is set only for these calls and then put back to
            // what it was. Any failure clears valid.
            if (checkInvocation) {
                Method hookedMethod =
                        GregorianCalendar.class.getDeclaredMethod(strings[47], int.class, int.class);
                Method invokedMethod = GregorianCalendar.class.getDeclaredMethod(strings[46]);
                if (hookedMethod != null && invokedMethod != null) {
                    addHook(hookedMethod, new CalendarInvokeInterceptor(), 0, false);
                    try {
                        final boolean invokedMethodIsAccessible
                                = invokedMethod.isAccessible();
                        final boolean hookedMethodIsAccessible
                                = hookedMethod.isAccessible();
                        invokedMethod.setAccessible(true);
                        hookedMethod.setAccessible(true);
                        invokedMethod.invoke(new GregorianCalendar());
                        invokedMethod.invoke(new GregorianCalendar());
                        invokedMethod.setAccessible(invokedMethodIsAccessible);
                        hookedMethod.setAccessible(hookedMethodIsAccessible);

                    } catch (Exception e) {
                        valid = false;
                    }
                }
            }

        } catch (AssertionError | NoSuchMethodException e) {
            Logger.logException(strings[53], strings[55], e);
            return false;
        }
        // All three flags must be true. For example, valid and hookUsable both true but
        // hookVerified false still returns false.
        if (!valid) {
            return false;
        }
        if (!hookUsable) {
            return false;
        }
        return hookVerified;
    }

    /**
     * Loads a patch through the native bridge, at most once.
     */
    public static synchronized void loadPatch(SdkContext sdkContext, Context context, String patchSrc,
                                              String deltaRoot) {
        // Set before any check below, so a call that finds the marker class, or fails to load the
        // library, still blocks later attempts.
        if (initStarted) return;
        initStarted = true;

        try {
            // If the named class is already present, the patch is treated as loaded and nothing is
            // done; a missing class is the normal case and falls through.
            if (Class.forName(strings[41]) != null) {
                Logger.info(strings[44], strings[42]);
                return;
            }
        } catch (ClassNotFoundException e) {
        }

        if (!loadNativeLibrary(context, sdkContext, true)) {
            Logger.info(strings[45], strings[43]);
            return;
        }

        // hasLoaded reflects only the native query, and it stays false when either early return
        // above is taken.
        hasLoaded = queryNative(sdkContext, patchSrc, deltaRoot);
    }

    /**
     * Calls a static method on the bridge class, passing the patch source and class table, and
     * unboxes its Boolean result. Each reflective failure is written to diagnostics, and false is
     * returned.
     */
    private static boolean queryNative(SdkContext sdkContext, String s, String classTable) {
        try {
            boolean ret = (Boolean) nativeBridgeClass.getMethod(strings[13],
                    String.class, String.class).invoke(null, s, classTable);
            Logger.info(strings[11], strings[10] + ret + strings[17] + s + strings[12] + classTable);
            return ret;
        } catch (NoSuchMethodException e) {
            sdkContext.getDiagnostics().log(strings[20], strings[15], AppInfo.stackTrace(e));
            return false;
        } catch (IllegalAccessException e) {
            sdkContext.getDiagnostics().log(strings[14], strings[18], AppInfo.stackTrace(e));
            return false;
        } catch (InvocationTargetException e) {
            sdkContext.getDiagnostics().log(strings[16], strings[19], AppInfo.stackTrace(e));
            return false;
        }
    }

    public static void reportDiagnostics(SdkContext sdkContext) {
        if (Settings.diagnosticsEnabled) {
            // Passes -1 as the code; it does nothing unless diagnostics are enabled.
            reportFatal(-0x01, sdkContext);
        }
    }

    /**
     * When diagnostics are enabled, it posts a fatal-error event, logs the current stack trace,
     * and passes the code to a static method on the native bridge. Any exception there, including
     * when the bridge class was never loaded, is logged rather than thrown.
     */
    public static void reportFatal(int value, SdkContext sdkContext) {
        if (Settings.diagnosticsEnabled) {
            sdkContext.getEvents().post(new FatalErrorEvent());

            Logger.error(strings[140], strings[139] + Log.getStackTraceString(new Throwable()));
            try {
                nativeBridgeClass.getMethod(strings[143], int.class).invoke(null, value);
            } catch (Exception e) {
                Logger.error(strings[142], strings[141] + e);
            }
        }
    }

    /**
     * Returns the interceptor so callers can pass it to removeHook later. Only the first
     * interceptor for a method installs the backend hook, and not at all if an override already
     * hooked it. The same interceptor added twice is stored twice and runs twice.
     */
    static synchronized MethodInterceptor addHook(Method src, MethodInterceptor interceptor,
                                                  int argCount, boolean contextual) {
        int count = MethodInterceptor.count;
        // hooks are only registered while the shared counter is zero
        if (count == 0) {
            if (!listenersByMethod.containsKey(src)) {
                if (backend != null && (!overridesByMethod.containsKey(src))) {
                    backend.hook(src, argCount, contextual);
                }
                listenersByMethod.put(src, new CopyOnWriteArrayList<MethodInterceptor>());
            }

            listenersByMethod.get(src).add(interceptor);
        } else {
            // When the shared counter is non-zero, the interceptor is not registered, but it is
            // still returned.
            BaseTask.count++;
        }
        return interceptor;
    }


    public static synchronized void tryAddHook(Method src, MethodInterceptor interceptor) {
        if (!isHookingActive()) return;

        addHook(src, interceptor, 0, false);
    }

    /**
     * Removes one occurrence of the interceptor. When the list becomes empty on API 24 or later,
     * the map entry is dropped and the backend hook is removed unless an override still needs it.
     */
    static synchronized void removeHook(Method src, MethodInterceptor interceptor) {
        CopyOnWriteArrayList<MethodInterceptor> list = listenersByMethod.get(src);
        if (list == null) return;
        list.remove(interceptor);

        // On API 23 and earlier, the empty list and the backend hook both stay. A later addHook
        // therefore finds the key and does not hook the method again.
        if (list.size() != 0) {
        } else if (isApi23OrEarlier()) {
        } else {
            listenersByMethod.remove(src);
            if (backend != null && (!overridesByMethod.containsKey(src))) {
                backend.unhook(src);
            }
        }
    }

    public static synchronized void tryRemoveHook(Method src, MethodInterceptor interceptor) {
        if (!isHookingActive()) return;

        removeHook(src, interceptor);
    }

    /**
     * The parameter count is passed to the backend; a method with more than seven parameters is
     * rejected. For example, a method with eight parameters throws IllegalArgumentException before
     * anything is registered.
     */
    public static synchronized void tryAddHookSized(Method src, MethodInterceptor interceptor) {
        if (!isHookingActive()) return;

        Class<?>[] argTypes = src.getParameterTypes();
        if (argTypes.length > 7) throw new IllegalArgumentException(strings[151]);

        addHook(src, interceptor, argTypes.length, false);
    }

    /**
     * Checks only whether the key is present. A method that still has an empty list, which can
     * happen on API 23 and earlier, counts as present and is skipped.
     */
    public static synchronized void addHookIfAbsent(Method method, MethodInterceptor interceptor) {
        if (!listenersByMethod.containsKey(method)) {
            tryAddHook(method, interceptor);
        }
    }

    public static synchronized void addHookIfAbsentSized(Method method, MethodInterceptor interceptor) {
        if (!listenersByMethod.containsKey(method)) {
            tryAddHookSized(method, interceptor);
        }
    }

    /**
     * Returns false only when the method cannot be found. It returns true even when hooking is
     * inactive and tryAddHookSized therefore registers nothing.
     */
    public static boolean hookMethod(MethodInterceptor iceptor,
                                     Class<?> _class_, String _method_, Class<?>... p) {
        try {
            Method _in_obj_ = ReflectUtil.findMethod(_class_, _method_, p);
            tryAddHookSized(_in_obj_, iceptor);
        } catch (NoSuchMethodException _way_) {
            return false;
        }
        return true;
    }

    /**
     * Hook all methods named "method" in class "className" and its parents.
     *
     * @param className class to be inspected for methods
     * @param method    method name to be hooked
     * @param iceptor   MethodInterceptor with code to be called when the method call occurs
     */
    public static void hookMethodsByName(
            Class<?> className, String method, MethodInterceptor iceptor) {
        boolean flag = MethodInterceptor.flag;
        if (className == null) return;

        // Each matching overload is hooked through the unsized path. An override in a subclass and
        // the method it overrides in a superclass are different Method objects, so both get
        // hooked. The recursion stops when getSuperclass returns null.
        for (Method declaredMethod : className.getDeclaredMethods()) {
            if (declaredMethod.getName().equals(method)) {
                addHookIfAbsent(declaredMethod, iceptor);
            }
            if (flag) break;
        }
        hookMethodsByName(className.getSuperclass(), method, iceptor);
    }

    /**
     * An override is stored only while the shared counter is zero, and it replaces any earlier
     * override for the same method. The backend hook is installed only if neither map has the
     * method yet.
     */
    static synchronized void setOverride(Method method, HookOverride override) {
        int count = MethodInterceptor.count;
        // overrides are only registered while the shared counter is zero
        if (count == 0) {
            if (backend != null && (!overridesByMethod.containsKey(method)) && (!listenersByMethod.containsKey(method))) {
                backend.hook(method, 0, false);
            }
            overridesByMethod.put(method, override);
        }
        if (BaseTask.count != 0) {
            MethodInterceptor.count = count + 1;
        }
    }

    /*
     * While bypass is enabled, calls on views skip all hooks.
     */
    public static Object invokeHooked(
            Object instance, Method method, Object callable, Object... args) {
        // Counted before the bypass check, so bypassed calls still change the count that
        // verifyHooks compares.
        invocationCount.incrementAndGet();

        // While bypass is set, a View receiver gets callable back unchanged, and no override or
        // interceptor runs.
        if (bypass && instance instanceof View) {
            return callable;
        }

        // Active calls are tracked from before the call until after it, so hasActiveCalls reports
        // true while a hooked call is running on any thread.
        try {
            activeCalls.enter();
            return ThreadFactories.run(strings[40], callable, new HookedCall(method, instance, args, callable), false);
        } finally {
            activeCalls.exit();
        }
    }

    /**
     * The override and listener list are read under the class lock, and then used after the lock
     * is released. A CopyOnWriteArrayList iterator works on a snapshot, so hooks added or removed
     * during dispatch do not disturb this loop.
     */
    static Object dispatchHooked(Object instance,
                                         Method method,
                                         Object callable,
                                         Object[] args) {
        boolean flag = MethodInterceptor.flag;
        if (Tracer.current != null) {
            Tracer.current.traceMethod(method, args.length);
        }
        try {
            HookOverride override;
            CopyOnWriteArrayList<MethodInterceptor> listeners;
            synchronized (MethodHooks.class) {
                override = overridesByMethod.get(method);
                listeners = listenersByMethod.get(method);
            }

            // An override decides the result alone; listeners registered for the same method are
            // not called.
            if (override != null) {
                Object r = override.apply(method, instance, callable);
                return r;
            }
            if (listeners != null) {
                // Interceptors run in the order they were added; their return values are ignored,
                // and callable is returned unchanged.
                for (MethodInterceptor iceptor : listeners) {
                    iceptor.invoke(method, instance, args, callable);
                    if (flag) break;
                }
            }
            return callable;
        } finally {
            if (Tracer.current != null) {
                Tracer.current.onExit();
            }
        }
    }

    static boolean isApi21OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns true when hooking must be disabled on this device; every true result is reported
     * through reportResult. The checks run in order: API 31 and later, a non-zero integer field on
     * Build.VERSION from API 23, special devices, one manufacturer prefix, and, only on API 24 and
     * 25, two more prefixes.
     */
    static boolean checkManufacturer(SdkContext sdkContext) {
        if (isApi31OrLater()) {
            return reportResult(sdkContext, true, strings[26]);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int config_number = Build.VERSION.class.getField(strings[25]).getInt(null);

                // Zero lets the checks continue. A non-zero value, or any failure to read the
                // field through reflection, disables hooking.
                if (config_number != 0) {
                    return reportResult(sdkContext, true, strings[29]);
                }
            } catch (Exception e) {
                return reportResult(sdkContext, true, strings[21]);
            }
        }

        if (isSpecialDevice()) {
            // A special device is disabled unless the rollout supports it; when supported, only an
            // info message is logged and false is returned.
            boolean supported = RolloutManager.isSpecialDeviceSupported();
            boolean disable = !supported;
            boolean result = reportResult(sdkContext, disable, strings[23]);
            if (!result) {
                Logger.info(strings[27], strings[30]);
            }
            return result;
        }

        if (Build.MANUFACTURER.toLowerCase().startsWith(strings[28])) {
            return reportResult(sdkContext, true, strings[22]);
        }
        if (!isApi24Or25()) {
            return false;
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(strings[24]) ||
                Build.MANUFACTURER.toLowerCase().startsWith(strings[31])) {
            return reportResult(sdkContext, true, strings[22]);
        }

        return false;
    }

    /**
     * Logs and files a high-priority diagnostic only when condition is true, then returns
     * condition unchanged so callers can return the call directly.
     */
    private static boolean reportResult(SdkContext sdkContext, boolean condition, String message) {
        if (condition) {
            Logger.info(strings[2], strings[3] + message);
            sdkContext.getDiagnostics().report(Priority.HIGH, new DisabledReason(message));
        }
        return condition;
    }

    /*
     * Checks the manufacturer and then whether the model is in a known list.
     */
    public static boolean isSpecialDevice() {
        // The manufacturer must equal one of two names exactly. The model is then searched for as
        // a substring of one stored string, so a model name that appears inside a longer entry
        // also matches.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.equals(strings[107])) {
        } else if (manufacturer.equals(strings[106])) {
        } else {
            return false;
        }

        String model = Build.MODEL.toLowerCase();
        return strings[105].indexOf("" + model + "") >= 0;
    }

    static boolean isApi23() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isApi23OrEarlier() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    static boolean isApi24Or25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static boolean isApi26Or27() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }


    public static boolean isApi28() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    static boolean isApi29() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    static boolean isApi30() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
    }

    /**
     * Strictly greater than R, so this is true from API 31 onward, and API 30 is false.
     */
    static boolean isApi31OrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
    }

    /**
     * Turns the Base64 class bytes into a single-entry jar in the cache directory, loads it with a
     * class loader built through reflection from a four-argument constructor, and returns the
     * named class. Any listed checked failure gives null.
     */
    private static Class<?> loadBundledClass(Context context, String classBytesBase64, String name) {
        Object dexClassLoader = null;

        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        // From API 26 on, a permissive thread policy is installed, and the saved policy is
        // restored in finally on every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(ThreadPolicies.permissive());
        }

        try {
            byte[] rawData = Base64.decode(classBytesBase64);

            File jarFile = new File(context.getCacheDir(), strings[154] + name + strings[156]);
            // An existing jar is reused as it is, without checking its contents. A new one is
            // written to a temporary file first and then renamed, so the final name is never given
            // to a partly written jar.
            if (!jarFile.exists()) {
                File tempJar = File.createTempFile(strings[157], strings[159], context.getCacheDir());
                try (JarOutputStream tempJos = new JarOutputStream(new FileOutputStream(tempJar))) {
                    tempJos.putNextEntry(new JarEntry(strings[158]));
                    tempJos.write(rawData);
                    tempJos.closeEntry();
                }
                tempJar.renameTo(jarFile);
            }

            dexClassLoader = Class.forName(strings[153])
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null,
                            MethodHooks.class.getClassLoader());


            Class<?> foo = (Class<?>) dexClassLoader.getClass().getMethod(strings[152], String.class)
                    .invoke(dexClassLoader, strings[155]);
            return foo;

        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        return null;
    }

    static String getLabel() {
        return strings[150];
    }

    public static boolean isBackendActive() {
        // True only after initialize saw the backend loaded, and only while the backend still
        // reports itself loaded.
        if (backendReady && backend != null) {
            return backend.isLoaded();
        }
        return false;
    }

    public static void releaseBackend() {
        if (backend != null) {
            backend.release();
        }
    }
}
