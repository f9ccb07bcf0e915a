/*
 * Robolectric tests of push registration and incoming push messages, run against the
 * BackofficeStub returned by backoffice(). Each launch is judged by two things:
 * "gcm_registration_id" in the "aicn_global" preferences and the stub's devices list. Registration
 * is skipped while the service can't be reached and happens on the next reachable start. It is not
 * repeated while an id is kept, and it is redone when the stored "app_version" is stale. A GCM
 * broadcast must then yield one notification whose custom view shows the title and message and
 * whose tap opens WelcomeActivity.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;

import backoffice.BackofficeStub;

import com.Ixtadex.DrentsLandschap.Manifest;
import com.Ixtadex.aicnlib.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackofficeStub backoffice;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        backoffice = backoffice();
        sp = app().getSharedPreferences("aicn_global", 0);
    }

    @Test
    public void registersOnceAndShowsIncomingMessages() throws Exception {
        // Counted first so the assertions measure only the devices this test adds.
        int known = backoffice.devices.size();
        // Unreachable at first: nothing is kept, so the next start registers.
        pointAtNothing();
        launch();
        // After the unreachable launch the preference is still empty, which is what makes the next
        // launch register.
        assertEquals("", sp.getString("gcm_registration_id", ""));
        pointAt(backoffice);
        launch();
        String regid = sp.getString("gcm_registration_id", "");
        assertFalse(regid.isEmpty());
        assertEquals(known + 1, backoffice.devices.size());
        assertEquals(regid, backoffice.devices.get(known));
        // The third launch finds the kept id and sends no second registration.
        launch();
        assertEquals(known + 1, backoffice.devices.size());

        // GCM holds SEND and broadcasts to the app under its C2D_MESSAGE permission.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("title", "Storm warning").putExtra("message", "The bird hide is closed today."),
                Manifest.permission.C2D_MESSAGE);
        // Lets the broadcast's receiver and any work it posts run before the notification manager
        // is inspected.
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification shown = all.get(0);
        // contentView is a RemoteViews. Applying it inflates the custom layout, so notify_title
        // and notify_message can be read as TextViews.
        android.view.View content = shown.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Storm warning", ((TextView) content.findViewById(R.id.notify_title)).getText().toString());
        assertEquals("The bird hide is closed today.", ((TextView) content.findViewById(R.id.notify_message)).getText().toString());
        // The PendingIntent's saved intent shows that tapping the notification opens
        // WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registersAgainAfterAnAppUpdate() throws Exception {
        // A kept "old-id" with app_version 0 is expected not to match the running version. The
        // launch must therefore register again and replace the id.
        sp.edit().putString("gcm_registration_id", "old-id").putInt("app_version", 0).commit();
        int known = backoffice.devices.size();
        launch();
        assertEquals(known + 1, backoffice.devices.size());
        assertFalse("old-id".equals(sp.getString("gcm_registration_id", "")));
    }
}
