/*
 * Tests SyncActionBus, which on call hands the action object to the @Action methods of registered
 * objects so they can fill it in place. The tests use SyncActionBus.getDefault() and unregister
 * their providers at the end, so a later call does not reach them.
 */
package com.melritia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncActionBusTest {
    /**
     * m_answer shows which method ran and m_calls shows how many ran, so a test can tell a
     * declared method from an inherited one.
     */
    public static class FillAction { public String m_answer; public int m_calls; }

    /**
     * With a Provider registered, the first test expects m_calls to be 1, so this inherited method
     * must not run.
     */
    public static class Base {
        @Action
        public void inherited(FillAction action) { action.m_calls++; }
    }

    public static class Provider extends Base {
        @Action
        public void fill(FillAction action) { action.m_answer = "filled"; action.m_calls++; }
    }

    public static class Hidden {
        @Action
        private void fill(FillAction action) { action.m_answer = "private"; }
    }

    @Test
    public void publicDeclaredActionFillsTheActionUntilUnregistered() {
        Provider provider = new Provider();
        SyncActionBus.getDefault().register(provider);
        FillAction action = new FillAction();
        SyncActionBus.getDefault().call(action);
        // only the method declared in the registered class runs, not the inherited one
        assertEquals("filled", action.m_answer);
        assertEquals(1, action.m_calls);

        // After unregistering, the same call must leave a new action untouched, so m_answer stays
        // null.
        SyncActionBus.getDefault().unregister(provider);
        FillAction after = new FillAction();
        SyncActionBus.getDefault().call(after);
        assertNull(after.m_answer);
    }

    /**
     * Removes itself from inside its own handler; the third test checks that the bus still calls
     * Provider during that same call.
     */
    public static class Once {
        @Action
        public void fill(FillAction action) { action.m_calls++; SyncActionBus.getDefault().unregister(this); }
    }

    @Test
    public void privateActionIsCalled() {
        Hidden hidden = new Hidden();
        SyncActionBus.getDefault().register(hidden);
        FillAction action = new FillAction();
        SyncActionBus.getDefault().call(action);
        assertEquals("private", action.m_answer);
        SyncActionBus.getDefault().unregister(hidden);
    }

    @Test
    public void actionThatUnregistersWhileCalledLetsTheOthersRun() {
        Provider provider = new Provider();
        SyncActionBus.getDefault().register(new Once());
        SyncActionBus.getDefault().register(provider);
        FillAction action = new FillAction();
        SyncActionBus.getDefault().call(action);
        assertEquals("filled", action.m_answer);
        // One count from Once and one from Provider.fill; as in the first test, Base.inherited
        // adds none.
        assertEquals(2, action.m_calls);
        // Once has already unregistered itself, so only the provider is left to remove.
        SyncActionBus.getDefault().unregister(provider);
    }
}
