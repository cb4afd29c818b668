/*
 * Checks the core's token handling over the relay server. An authorize action is posted on the
 * core's event bus, and a registered subscriber collects each OAuthTokenActionPerformedEvent. A
 * refresh event is posted next. The second result must carry the first result's refresh token as
 * its code and a new access token.
 */
package com.melritia.remoteextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.PerformOAuthTokenAction;
import com.melritia.remotecore.events.OAuthTokenActionPerformedEvent;
import com.melritia.remotecore.events.OAuthTokenNeedsRefreshEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Host;

/** The core's token keeper gets and refreshes a token through the relay server. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    public static class Tokens {
        /**
         * Synchronized because the events may be delivered on another thread while the test polls
         * the size from its own.
         */
        final List<OAuthTokenActionPerformedEvent> m_performed = Collections.synchronizedList(new ArrayList<OAuthTokenActionPerformedEvent>());

        /**
         * POSTING runs the handler on whichever thread posts, so delivery does not depend on the
         * main looper running.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onOAuthTokenActionPerformedEvent(OAuthTokenActionPerformedEvent event) {
            m_performed.add(event);
        }
    }

    @After
    public void stop() {
        Host.kill();
    }

    @Test
    public void tokenIsRefreshedThroughTheRelay() throws Exception {
        Rig.start();
        final Tokens tokens = new Tokens();
        RemoteCoreService.getInstance().getEventBus().register(tokens);
        RemoteCoreService.getInstance().getEventBus().post(new PerformOAuthTokenAction("music", "authorize", "code-1"));
        // The token comes back asynchronously through the relay, so the test waits for it.
        Rig.await(() -> tokens.m_performed.size() == 1);
        assertEquals("authorize", tokens.m_performed.get(0).m_action);

        // a token needs refresh: the keeper trades its refresh token for a new one
        RemoteCoreService.getInstance().getEventBus().post(new OAuthTokenNeedsRefreshEvent());
        Rig.await(() -> tokens.m_performed.size() == 2);
        OAuthTokenActionPerformedEvent refreshed = tokens.m_performed.get(1);
        assertEquals("refresh", refreshed.m_action);
        // The refresh request's code must equal the refresh token from the first result.
        assertEquals(tokens.m_performed.get(0).m_refreshToken, refreshed.m_code);
        assertNotEquals(tokens.m_performed.get(0).m_oauthToken, refreshed.m_oauthToken);
    }
}
