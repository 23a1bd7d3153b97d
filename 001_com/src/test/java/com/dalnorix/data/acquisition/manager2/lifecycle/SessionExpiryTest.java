/*
 * Tests session expiry through the activity lifecycle callbacks. setUp initialises the SDK with
 * default data and resets the tracker's started count, so each test begins with no activity
 * started. ReportInfo's user tag identifies the session: if the tag changes after a return to the
 * foreground, a new session has begun.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.DefaultInitData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.manager2.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A session ends after 30 minutes without use: coming back from the background after that starts
 * a new one, a shorter stay keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionExpiryTest {
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long TIMEOUT_MILLIS = 30 * 60 * 1000;
    private ActivityCallbacks callbacks;

    @Before
    public void setUp() {
        STCBigData.init(RuntimeEnvironment.getApplication(), new DefaultInitData());
        // The tracker is a singleton, so its count outlives a test; resetting it keeps one test's
        // starts from leaking into the next.
        ActivityLifecycleTracker.getInstance().startedCount = 0;
        callbacks = new ActivityCallbacks(ActivityLifecycleTracker.getInstance());
    }

    @Test
    public void aSessionExpiresAfterThirtyMinutes() {
        SessionManager sessions = AcquisitionEngine.getInstance().getSessionManager();
        // now is taken from System.nanoTime in milliseconds, the clock the timestamps passed to
        // isExpired are built on here.
        long now = System.nanoTime() / 1000000;
        // Last use 29 minutes ago (now − 1,800,000 + 60,000) is not expired; 1 ms past 30 minutes
        // (now − 1,800,001) is.
        assertFalse(sessions.isExpired(now - TIMEOUT_MILLIS + 60000));
        assertTrue(sessions.isExpired(now - TIMEOUT_MILLIS - 1));
    }

    @Test
    public void aShortBackgroundStayKeepsTheSession() {
        // Start then stop puts the app in the background, and the immediate restart counts as a
        // short stay.
        callbacks.onActivityStarted(null);
        callbacks.onActivityStopped(null);
        String session = ReportInfo.getInstance().getUserTag();
        callbacks.onActivityStarted(null);
        assertEquals(session, ReportInfo.getInstance().getUserTag());
    }

    @Test
    public void comingBackAfterTheTimeOutStartsANewSession() {
        callbacks.onActivityStarted(null);
        callbacks.onActivityStopped(null);
        String session = ReportInfo.getInstance().getUserTag();
        // Moving backgroundMillis back by 1,800,001 makes the stay one millisecond longer than the
        // timeout, without the test having to wait.
        callbacks.backgroundMillis -= TIMEOUT_MILLIS + 1;
        callbacks.onActivityStarted(null);
        assertNotEquals(session, ReportInfo.getInstance().getUserTag());
    }
}
