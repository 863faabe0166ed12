/*
 * Records nested calls and object events per thread and writes them as timed lines to a trace
 * file, plus a separate debug file for free-form messages. Each entry point builds a description,
 * then pushes a frame onto the calling thread's ThreadTrace, and onExit pops that frame and writes
 * it with its elapsed time. Entries and exits must therefore pair on the same thread. Writers are
 * locked per write, and one delayed flush is posted to the main looper. The first exception sets a
 * static failed flag that turns every entry point into a no-op.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records per-thread method calls and events and writes them, interleaved, into one trace file.
 */
public class Tracer {
    /**
     * Keeps track of what the current Tracer is.
     */
    public static Tracer current = null;
    public static int counter = 0;
    /**
     * Logging tag.
     */
    final static String tag = Tracer.class.getSimpleName();
    /**
     * How many nested frames per thread are kept before entries are written out directly.
     */
    static int maxDepth = 4;
    static int maxEntries = 50;
    /**
     * Lazily created by getInstance, which also publishes it through current for the static
     * logTrace and logMessage.
     */
    private static Tracer instance = null;
    /**
     * Sometimes things go wrong, set to true, and this Tracer stops trying to do anything.
     */
    private static boolean failed = false;
    /**
     * Method names that are excluded from tracing.
     */
    private static String methodFilterA = TraceConstants.skippedMethodName;
    /**
     * Together with methodFilterA, a method name that UserId.matches against any of these four
     * filters is not traced.
     */
    private static String methodFilterB = obf("");
    private static String methodFilterC = obf("");
    private static String methodFilterD = obf("");
    /**
     * These labels are chosen by event type in writeFrame, one per EventType value.
     */
    private static String entryLabel = obf("");
    private static String constructLabel = obf("");
    private static String eventLabel = obf("");
    private static String releaseLabel = obf("");
    private static String touchLabel = obf("");
    /**
     * This is a cache that maps a method to its String description, which is a relatively
     * expensive call.
     */
    private final Map<Method, String> methodNames = new HashMap<Method, String>();
    /**
     * Caches whether a method is traced (1) or not (0).
     */
    private final Map<Method, Long> methodFilterCache = new HashMap<Method, Long>();
    /**
     * The writer that the method traces are written to.
     */
    final OutputStreamWriter logWriter;
    /**
     * The writer for messages passed to logTrace.
     */
    final OutputStreamWriter debugWriter;
    /**
     * Whether there's a flush event scheduled yet or not.
     */
    boolean flushScheduled = false;
    /**
     * Handler on the main looper used to schedule flushes of the writers.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each thread id to the trace state of that thread.
     */
    private final ThreadTraceMap threadStates = new ThreadTraceMap(this);
    /**
     * Caches the caller description per class; null when tracing is disabled.
     */
    private static final ConcurrentHashMap<Class<?>, String> classNameCache;
    /**
     * Reference time that timestamps in the logs are relative to.
     */
    private long startNanos = System.nanoTime();

    static {
        // Settings.tracingEnabled is read once at class load, so callerName stays disabled even if
        // tracing is turned on later.
        classNameCache = Settings.tracingEnabled ? new ConcurrentHashMap<Class<?>,String>() : null;
    }

    /**
     * Each file is deleted and then opened in append mode, so every instance starts with empty
     * files. If an exception interrupts opening, any writer not yet created stays null, and the
     * finally block still assigns both final fields.
     */
    private Tracer(Context context,boolean traceEnabled) {
        OutputStreamWriter logWriterInit=null;
        OutputStreamWriter debugWriterInit=null;
        try{
            // With tracing off, logWriter stays null, so writeFrame, logMessage and logFailure
            // write nothing to the trace file.
            if(traceEnabled){
                Logger.verbose(tag,strings[14]+context.getFilesDir().getAbsolutePath());
                File datafile = new File(context.getFilesDir().getAbsolutePath(), strings[7]);
                //noinspection ResultOfMethodCallIgnored
                datafile.delete();
                logWriterInit = new OutputStreamWriter(new FileOutputStream(datafile, true),strings[15]);
                System.out.println(strings[12]+logWriterInit+strings[4]+datafile);
            }
            Logger.debug(tag,strings[8]+context.getFilesDir().getAbsolutePath()+""+strings[10]);
            File lagfile = new File(context.getFilesDir().getAbsolutePath(), strings[11]);
            //noinspection ResultOfMethodCallIgnored
            lagfile.delete();
            debugWriterInit = new OutputStreamWriter(new FileOutputStream(lagfile, true), strings[6]);
            System.out.println(strings[13]+debugWriterInit+strings[5]+lagfile);
        } catch (Exception e) {
            Logger.warn(tag,strings[9],e);
        } finally {
            logWriter = logWriterInit;
            debugWriter = debugWriterInit;
        }

    }

    /**
     * Only the first Context passed is used, and later calls return the same instance.
     */
    public static Tracer getInstance(Context context) {
        if (instance == null) {
            current = instance = new Tracer(context,Settings.tracingEnabled);
        }
        return instance;
    }

    /**
     * Call this to get an entry for a method call in the master trace.
     */
    public void traceMethod(Method method, int index) {
        try {
            // A cached filter result is used, so each Method's name is matched at most once.
            if (!Settings.tracingEnabled || failed || method == null || !isTraced(method)) {
                return;
            }

            String name = describeMethod(method);
            recordEvent(EventType.METHOD, name);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    public void onConstructed(Object object) {
        try {
            if (!Settings.tracingEnabled || failed) {
                return;
            }
            String info = describeObject(object);
            recordEvent(EventType.CONSTRUCTED, info);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    public void onEvent(Object object) {
        try {
            if (!Settings.tracingEnabled || failed) {
                return;
            }
            String info = describeObject(object);
            recordEvent(EventType.EVENT, info);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    public void onReleased(Object object) {
        try {
            if (!Settings.tracingEnabled || failed) {
                return;
            }
            String info = describeObject(object);
            recordEvent(EventType.RELEASED, info);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    public void onTouched(BaseAction baseAction) {
        try {
            if (!Settings.tracingEnabled || failed) {
                return;
            }
            String info = describeObject(baseAction);
            recordEvent(EventType.TOUCHED, info);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    /**
     * Writes a message into the debug file and to the logger.
     */
    public static void logTrace(String str) {
        if (current != null) {
            current.writeLine(str, true);
        }
    }

    /**
     * Writes a message into the trace file.
     */
    public static void logMessage(String str) {
        if (current != null) {
            current.writeLine(str, false);
        }
    }

    /**
     * Each line is prefixed with thread name, thread id, current depth and microseconds since
     * startNanos. Debug lines are also sent to Logger.info.
     */
    private void writeLine(String logline, boolean trace) {
        OutputStreamWriter writer = trace ? debugWriter : logWriter;
        if (writer != null) {
            ThreadTrace state = currentState();
            synchronized (writer) {
                try {
                    String line = state.threadName + "" + state.threadId + "" + state.depth +
                            " " + (System.nanoTime() - startNanos) / 1000 + strings[18] + logline;
                    writer.write(line + "\n");
                    if (trace) {
                        Logger.info(tag,strings[17] + line);
                    }
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.error(tag,strings[16],e);
                }
            }
        }
    }

    /**
     * While suppressed is positive, nested entries only raise the count, and the matching onExit
     * calls lower it again, so a suppressed subtree adds no frames.
     */
    private void recordEvent(EventType type, String info){
        ThreadTrace state = currentState();
        if(state.suppressed >0){
            ++state.suppressed;
            return;
        }
        long now = System.nanoTime();
        pushFrame(state, type, info, now);
    }

    public void onExit() {
        try {
            if (!Settings.tracingEnabled || failed) {
                return;
            }

            ThreadTrace fout = currentState();
            // This mirrors recordEvent, so an exit that pairs with a suppressed entry is consumed
            // here.
            if(fout.suppressed >0){
                --fout.suppressed;
                return;
            }
            // An exit without a recorded entry is ignored, so depth never goes negative.
            if (fout.depth <= 0) {
                return;
            }
            int depth = --fout.depth;
            // Frames at depth maxDepth or deeper were already written by pushFrame when they were
            // entered. With maxDepth 4, the fifth nested call has depth 4 and needs nothing here.
            if (depth >= maxDepth) {
                return;
            }
            long entry = fout.frames[depth].startNanos;
            // Elapsed time is in nanoseconds, and writeFrame divides it by 1000 to get
            // microseconds.
            long elapsed = System.nanoTime() - fout.frames[depth].startNanos;
            writeFrame(fout.threadName, fout.threadId, fout.frames[depth].type,
                    fout.frames[depth].description, depth, entry, elapsed);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    /**
     * Frame objects are created once per slot and then reused, so each entry below maxDepth
     * allocates nothing after warm-up. Depth is incremented in both branches to keep onExit
     * balanced.
     */
    private void pushFrame(ThreadTrace t,EventType event,String description,long time){
        if (t.depth < maxDepth) {
            if (t.frames[t.depth] == null) {
                t.frames[t.depth] = new TraceFrame(this, null);
            }
            t.frames[t.depth].type = event;
            t.frames[t.depth].description = description;
            t.frames[t.depth].startNanos = time;
        } else {
            // The entry is written at once with exit -1, which the integer division in writeFrame
            // prints as 0.
            writeFrame(t.threadName, t.threadId, event, description, t.depth, System.nanoTime(), -1);
        }
        t.depth++;
    }

    /**
     * Keyed by thread id. A thread's first call creates its state with the thread's current name.
     */
    private ThreadTrace currentState() {
        Long id = Thread.currentThread().getId();
        synchronized (threadStates) {
            ThreadTrace node = threadStates.get(id);
            if (node == null) {
                node = new ThreadTrace(this, id, Thread.currentThread().getName());
                threadStates.put(id, node);
            }
            return node;
        }
    }

    /**
     * Method.toString builds the full signature, so each Method is formatted once and then served
     * from the cache.
     */
    private String describeMethod(Method method) {
        String name = null;
        synchronized (methodNames) {
            name = methodNames.get(method);
            if (name == null) {
                name = method.toString();
                methodNames.put(method, name);
            }
        }
        return name;
    }

    /**
     * Known SDK types describe themselves; any other object is described by the signature of one
     * of its public methods, looked up by name but not invoked. Any exception, including a null
     * object reaching getClass, leaves the default description.
     */
    private String describeObject(Object object) {
        String description = strings[22];
        try {
            if (object instanceof SdkTask) {
                description = ((SdkTask) object).getDescription();
            } else if (object instanceof CachedValue) {
                description = ((CachedValue)object).getTag();
            } else if(object instanceof BaseAction){
                description = ((BaseAction)object).getName();
            } else {
                description = object.getClass().getMethod(strings[23]).toString();
            }
        } catch (Exception e) {
        }
        return description;
    }

    /**
     * The cache stores 0 for excluded and 1 for traced. Long values are used, so a missing entry
     * can be told apart by null.
     */
    private boolean isTraced(Method method) {
        String mname = null;
        Long val = 0L;
        synchronized (methodFilterCache) {
            val = methodFilterCache.get(method);
            if (val == null) {
                mname = method.getName();
                val = UserId.matches(methodFilterA, mname) || UserId.matches(methodFilterB, mname)
                        || UserId.matches(methodFilterC, mname) || UserId.matches(methodFilterD, mname) ? 0L : 1L;
                methodFilterCache.put(method, val);
            }
        }
        return val == 1;
    }

    /**
     * Both times are written in microseconds: entry relative to startNanos and exit as a duration.
     * An EventType outside the five listed falls back to strings[0].
     */
    private void writeFrame(String ThreadName, long id, EventType type, String info,
                            int depth, long entry, long exit) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    String elabel = type == EventType.METHOD ? entryLabel :
                                    type == EventType.CONSTRUCTED ? constructLabel :
                                    type == EventType.EVENT ? eventLabel :
                                    type == EventType.RELEASED ? releaseLabel :
                                    type == EventType.TOUCHED ? touchLabel :
                                    strings[0];
                    logWriter.write(ThreadName + "" + id + "" + depth + " " +
                            (entry - startNanos) / 1000 + strings[3] + exit / 1000 + strings[2] + elabel +
                            " " + info + "\n");
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.error(tag,strings[1],e);
                }
            }
        }
    }

    /**
     * Only the first write after the flag is cleared posts a flush, 5000 ms later on the main
     * looper. Later writes in that window add nothing.
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            handler.postDelayed(new StreamFlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    private void logFailure(Exception e) {
        // Set first, so every later entry point returns early even if writing the failure below
        // throws.
        failed = true;
        try {
            if (logWriter != null) {
                synchronized (logWriter) {
                    try {
                        logWriter.write(strings[20] + e.getMessage() + " " +
                                Logger.stackTraceOf(e) + "\n");
                        // This flushes at once rather than waiting for a scheduled flush, since
                        // tracing stops from here on.
                        logWriter.flush();
                    } catch (Exception f) {
                        Logger.error(tag,strings[21],f);
                    }
                }
            }
            // The outer catch swallows anything thrown while reporting, so logFailure never throws
            // into the traced code.
            Logger.error(tag,strings[19],e);
        } catch (Exception e2) {
        }
    }

    /**
     * Describes where the class of the given object is used from, based on the current stack.
     * The result is cached per class.
     */
    public static String callerName(Object msg) {
        // Finds the first stack frame from the file named by strings[24] and takes the frame two
        // above it as the call site. It then searches deeper frames from that same file for a
        // named class and prefixes that class and method name. The result is cached per class of
        // msg.
        if(classNameCache==null){
            return "";
        }
        String value = classNameCache.get(msg.getClass());
        if (value == null) {
            try {
                value = strings[26];
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                caller:
                for (int f=0;f<stack.length;++f) {
                    if (stack[f].getFileName().equals(strings[24])) {
                        // Without a frame two above the match, the default value is cached.
                        if (f + 2 >= stack.length) {
                            break;
                        }
                        value = stack[f + 2].getFileName() + "" + stack[f + 2].getLineNumber();
                        String src = stack[f + 2].getFileName();
                        for (int f2=f + 3;f2 < stack.length;++f2) {
                            if (UserId.matches(src, stack[f2].getFileName())) {
                                final String cn = stack[f2].getClassName();
                                if (cn != null && !isAnonymousClass(cn)) {
                                    final int lastDot = cn.lastIndexOf("");
                                    final String className = lastDot == -1 ? cn : cn
                                            .substring(lastDot + 1);
                                    value = ""
                                            + className
                                            + ""
                                            + stack[f2].getMethodName()
                                            + "" + value;
                                    break caller;
                                }
                            }
                        }
                        break;
                    }
                }
                // Only results from a walk that did not throw are cached. After an exception,
                // strings[25] is returned each time and the walk is retried on the next call.
                classNameCache.put(msg.getClass(), value);
                return value;
            } catch (Exception e) {
                value = strings[25];
            }
        }
        return value;
    }

    /**
     * Returns true when the character after a separator match is a digit. It returns false once no
     * further match exists or the match sits at the last character.
     */
    private static boolean isAnonymousClass(String className) {
        int i = 0;
        while (i < className.length()) {
            int nextDot = className.indexOf("", i);
            if (nextDot < 0 || nextDot == className.length() - 1) {
                return false;
            }
            if (className.charAt(nextDot + 1) >= '0'
                    && className.charAt(nextDot + 1) <= '9') {
                return true;
            }
            i = nextDot + 1;
        }
        return false;
    }

    /**
     * Decodes a string XOR-encoded with a five-character key.
     */
    private static String obf(String s){char[] c=s.toCharArray();for(int i=0;i<c.length;i++){c[i]^=(char)(i%5==0?0x58:i%5==1?0x26:i%5==2?0x70:i%5==3?0x60:0x6b);}return new String(c).intern();}
    /**
     * Message and file-name fragments indexed by the methods above, built once when the class is
     * initialized.
     */
    private static final String[]strings={
            obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),
            obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),
            obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf(""),obf("")};
}
