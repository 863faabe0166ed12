/*
 * Tests the Java-side registry of method hooks. Interceptors added for a Method are reached
 * through InvokeBridge, Dispatcher and invokeHooked. An override replaces the interceptors, and
 * addHook skips registration while MethodInterceptor.count is nonzero. Each test hooks its own
 * Sample method, so hooks added in one test do not reach another test's calls. MethodHooks keeps
 * static counters and flags, so tests read them relative to a saved value or restore them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The Java side of the method hooks (there is no native backend in this build). */
@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest {
    /**
     * Empty methods that serve only as distinct reflected Method keys.
     */
    static class Sample {
        void first(String s) {
        }

        void second() {
        }

        void third() {
        }

        void fourth() {
        }
    }

    /**
     * Records the method, the target and the first argument of each call. It reads args[0], so
     * every call here passes at least one argument.
     */
    static class Recording extends MethodInterceptor {
        final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        public void invoke(Method m, Object target, Object[] args) {
            calls.add(new Object[]{m, target, args[0]});
        }
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        return Sample.class.getDeclaredMethod(name, types);
    }

    @Test
    public void hookedCallsReachTheInterceptorsThroughBridgeAndDispatcher() throws Exception {
        Method m = method("first", String.class);
        Recording interceptor = new Recording();
        MethodHooks.addHook(m, interceptor, 1, false);
        Sample target = new Sample();
        // invocationCount is static and shared across tests, so the check is relative to this
        // reading.
        int before = MethodHooks.invocationCount.get();

        // Both calls return the value passed third, and the interceptor sees the fourth as the
        // first argument. Dispatcher finds the method by the id that LongBoxer gives it.
        assertEquals("result", InvokeBridge.invoke(target, m, "result", "a", null, null, null, null, null, null));
        assertEquals("result", Dispatcher.dispatch(target, LongBoxer.idOf(m), "result", "b", null, null, null, null,
                null, null, null));

        // Each of the two paths counts one invocation.
        assertEquals(before + 2, MethodHooks.invocationCount.get());
        assertEquals(2, interceptor.calls.size());
        assertSame(target, interceptor.calls.get(0)[1]);
        assertEquals("a", interceptor.calls.get(0)[2]);
        assertEquals("b", interceptor.calls.get(1)[2]);
        // No call is left marked active after both have returned.
        assertFalse(MethodHooks.hasActiveCalls());

        MethodHooks.removeHook(m, interceptor);
        // After removeHook, invokeHooked no longer reaches the interceptor, so the count stays at
        // two.
        MethodHooks.invokeHooked(target, m, "result", "c");
        assertEquals(2, interceptor.calls.size());
    }

    @Test
    public void anOverrideWinsOverTheInterceptors() throws Exception {
        Method m = method("second");
        Recording interceptor = new Recording();
        MethodHooks.addHook(m, interceptor, 0, false);
        MethodHooks.setOverride(m, new HookOverride() {
            @Override
            public Object apply(Method method, Object instance, Object callable) {
                return "overridden " + callable;
            }
        });

        // The override gets the value passed third and its result is returned, so the interceptor
        // is never called.
        assertEquals("overridden original", MethodHooks.invokeHooked(new Sample(), m, "original", "x"));
        assertTrue(interceptor.calls.isEmpty());
    }

    @Test
    public void hooksAreRegisteredOnlyWhileTheSharedCounterIsZero() throws Exception {
        Method m = method("third");
        Recording interceptor = new Recording();
        // Saved so that the one increment that the skipped registration adds can be checked and
        // then undone.
        int skipped = BaseTask.count;
        // A nonzero count makes addHook skip registering, and the finally block resets it to zero
        // for later tests.
        MethodInterceptor.count = 1;
        try {
            MethodHooks.addHook(m, interceptor, 0, false);
        } finally {
            MethodInterceptor.count = 0;
        }
        assertEquals(skipped + 1, BaseTask.count);
        MethodHooks.invokeHooked(null, m, null, "x");
        assertTrue(interceptor.calls.isEmpty());
        BaseTask.count = skipped;
    }

    @Test
    public void withoutHooksInPlaceTheTryMethodsDoNothingAndTheFlagsDecide() throws Exception {
        // on SDK 35 the native library is not loaded, so the hooks never get in place
        assertFalse(MethodHooks.initialize(RuntimeEnvironment.getApplication(),
                new SdkContext(RuntimeEnvironment.getApplication()), false, null, null));
        assertFalse(MethodHooks.isHookingActive());
        assertFalse(MethodHooks.isRunnable());
        // markStarted alone makes isReady true, even though no hooks are in place.
        MethodHooks.markStarted();
        assertTrue(MethodHooks.isReady());

        Method m = method("fourth");
        Recording interceptor = new Recording();
        // tryAddHook leaves nothing registered when hooks are not in place, so the call below
        // reaches no interceptor.
        MethodHooks.tryAddHook(m, interceptor);
        MethodHooks.invokeHooked(null, m, null, "x");
        assertTrue(interceptor.calls.isEmpty());

        MethodHooks.setAllowed(false);
        MethodHooks.setVerified(false);
        // With both flags false, permission is refused, but setting only the verified flag is
        // enough to grant it while allowed stays false.
        assertFalse(MethodHooks.isPermitted());
        MethodHooks.setVerified(true);
        assertTrue(MethodHooks.isPermitted());
        // Restores the allowed flag for later tests; verified is left true.
        MethodHooks.setAllowed(true);
    }
}
