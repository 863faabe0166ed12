/*
 * Robolectric tests drive the tracer, the file trace and the call-stack check directly, switching
 * them on through static Settings flags and reading private tracer state by reflection. A traced
 * method or event pushes a frame onto the calling thread's state, and each onExit pops one.
 * tearDown clears the flags and Tracer.current after every test so that no tracer outlives its
 * test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracerTest {
    /**
     * Robolectric's application context, which gives the tracer and the trace a files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Settings and Tracer.current are static, so without this reset one test's switches would
     * carry into the next.
     */
    @After
    public void tearDown() {
        Settings.tracingEnabled = false;
        Settings.traceEnabled = false;
        Tracer.current = null;
    }

    /**
     * The constructor is fetched by reflection and made accessible, so the test builds a tracer
     * with its own enabled flag rather than using Tracer.current.
     */
    private static Tracer newTracer(Context context, boolean enabled) throws Exception {
        Constructor<Tracer> constructor = Tracer.class.getDeclaredConstructor(Context.class, boolean.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context, enabled);
    }

    /**
     * Reads the private per-thread map keyed by thread id; it yields null when the current thread
     * has never been traced.
     */
    private static ThreadTrace stateOfThisThread(Tracer tracer) throws Exception {
        Field field = Tracer.class.getDeclaredField("threadStates");
        field.setAccessible(true);
        return ((ThreadTraceMap) field.get(tracer)).get(Thread.currentThread().getId());
    }

    @Test
    public void tracedCallsOpenAndCloseFramesOfTheThread() throws Exception {
        Settings.tracingEnabled = true;
        Tracer tracer = newTracer(context, true);
        // the charset name is hidden (""): neither trace file can be opened, so nothing is written
        assertNull(tracer.logWriter);
        assertNull(tracer.debugWriter);
        // Any Method will do as a traced call; tearDown is used only because it is at hand.
        Method method = TracerTest.class.getDeclaredMethod("tearDown");

        tracer.traceMethod(method, 0);
        tracer.onEvent("event");
        ThreadTrace state = stateOfThisThread(tracer);
        // Frame 0 holds the method and frame 1 the event, so the depth is 2.
        assertEquals(2, state.depth);
        assertEquals(method.toString(), state.frames[0].description);
        assertEquals(EventType.EVENT, state.frames[1].type);
        // Three exits against two frames: the third finds depth 0 and leaves it there rather than
        // going below zero.
        tracer.onExit();
        tracer.onExit();
        tracer.onExit();
        assertEquals(0, state.depth);
        // Once the stack is empty, a new call starts again at frame 0.
        tracer.traceMethod(method, 0);
        assertEquals(1, state.depth);
    }

    @Test
    public void tracerWritesNoTraceWhenTracingIsOff() throws Exception {
        // Both the constructor flag and Settings.tracingEnabled are off here.
        Tracer tracer = newTracer(context, false);
        assertNull(tracer.logWriter);
        tracer.traceMethod(TracerTest.class.getDeclaredMethod("tearDown"), 0);
        tracer.onConstructed("x");
        tracer.onExit();
        // nothing was recorded, not even a state for this thread
        assertNull(stateOfThisThread(tracer));
        assertFalse(tracer.flushScheduled);
    }

    @Test
    public void callerNameOfNamedAndAnonymousClasses() {
        // the stack is searched for a hidden ("") file name, which no frame has: both give ""
        assertEquals("", Tracer.callerName(new ArrayList<String>()));
        assertEquals("", Tracer.callerName(new Object() {
        }));
    }

    @Test
    public void traceCannotOpenItsHiddenFileAndWritesNothing() {
        Settings.traceEnabled = true;
        Trace.initialize(null, context, null, null);
        // The calls run in order: activate, then a mark and a value, then deactivate.
        Trace.activate();
        Trace.mark("timestamp");
        Trace.logValue("tag", "value");
        Trace.deactivate();
        // the file name is hidden (""): new File(filesDir, "") is the directory itself, which cannot
        // be opened for writing (nor could a writer with the hidden charset be made); the error is logged
        assertTrue(context.getFilesDir().isDirectory());
        // ShadowLog records android.util.Log calls, so a non-empty list under this tag shows that
        // the failure was logged.
        assertFalse(ShadowLog.getLogsForTag("Trace").isEmpty());
    }

    @Test
    public void callStackCheckReportsAStackWithoutTheExpectedMethod() throws Exception {
        final Method expected = TracerTest.class.getDeclaredMethod("tearDown");
        final Method self = TracerTest.class.getDeclaredMethod("callStackCheckReportsAStackWithoutTheExpectedMethod");
        // A stack stub whose only method is the test itself.
        CapturedCallStack stack = new CapturedCallStack() {
            @Override
            public List<Method> getMethods() {
                return Collections.singletonList(self);
            }

            @Override
            public String getName() {
                return "key";
            }
        };
        // The method is on the stack, so nothing is logged.
        CallStackChecker.verifyCallStack(stack, self);
        assertTrue(ShadowLog.getLogsForTag("CallStackChecker").isEmpty());
        // The method is absent, so exactly one report is logged.
        CallStackChecker.verifyCallStack(stack, expected);
        assertEquals(1, ShadowLog.getLogsForTag("CallStackChecker").size());
    }
}
