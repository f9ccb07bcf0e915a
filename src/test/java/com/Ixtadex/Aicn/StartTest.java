/*
 * Checks that a launch with no reachable service still lands on WelcomeActivity, whose latest
 * dialog is the network-error one. AsyncTasks run inline so their outcome is in place before the
 * assertions.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWithoutServiceShowsNetworkError() throws Exception {
        pointAtNothing();
        // Runnable::run makes every AsyncTask execute on the calling thread as soon as it is
        // started, instead of waiting in a paused queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(app() instanceof AicnApplication);
        assertEquals(75, WebService.BackofficeAppId);
        assertTrue(launch() instanceof WelcomeActivity);
        assertEquals(string(R.string.title_networkerror), latestDialogTitle());
    }
}
