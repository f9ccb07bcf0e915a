/*
 * Robolectric tests of RecreationActivity for recreation 5 in language 2. They cover the week view
 * and its paging, the registration form's checks and what reaches BackofficeStub's registrations,
 * and sharing after a successful registration. Sharing either starts the Facebook login or builds
 * a feed WebDialog when a session is open. setUp clears the Facebook session, stores "Natuursite"
 * as AppName and sets the activity's static RecreationId, languageid and appbuttons, all before
 * start(). Every test therefore begins on a freshly created activity showing the current week.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import backoffice.BackofficeStub;

import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecreationTest {
    private BackofficeStub backoffice;
    private RecreationActivity recreation;

    @Before
    public void setUp() throws Exception {
        backoffice = backoffice();
        // The SDK keeps its session and token cache in statics, across tests.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        // Closing and nulling the active session makes each test start without login, whatever a
        // previous test opened.
        Session.setActiveSession(null);
        app().getSharedPreferences("aicn_global", 0).edit().putString("AppName", "Natuursite").commit();
        RecreationActivity.RecreationId = 5;
        RecreationActivity.languageid = 2;
        // The button texts are fetched from the service the test points at, for the same language
        // 2 the activity is given.
        RecreationActivity.appbuttons = new WebService().GetButtons(2);
        recreation = start(RecreationActivity.class);
    }

    /**
     * Formats today plus offset days as dd-MM-yyyy, the pattern BackofficeStub uses for PeriodFrom
     * and PeriodTo, so the period label compares as plain text. Calendar.add rolls over month and
     * year ends, for example from 31 Dec plus 1 to 01-01 of the next year.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    private String period() {
        // The first child of the container with id 106 holds the "from - to" period text.
        return ((TextView) ((LinearLayout) recreation.findViewById(106)).getChildAt(0)).getText().toString();
    }

    private ViewAnimator animator() {
        // The content root's first child is the ViewAnimator. openForm and the success path show
        // that child 1 is the form and child 0 the week view.
        return (ViewAnimator) ((ViewGroup) recreation.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void weekIsShownAndOtherWeeksFetched() {
        assertEquals("Excursions", ((TextView) recreation.findViewById(107)).getText().toString());
        assertEquals(day(0) + " - " + day(6), period());
        assertEquals(8, ((LinearLayout) recreation.findViewById(106)).getChildCount());
        // "Next week" shifts the period by seven days, to day 7 through day 13.
        click(recreation, Button.class, "Next week");
        assertEquals(day(7) + " - " + day(13), period());
        click(recreation, Button.class, "Previous week");
        // Two steps back from +7 land on -7 to -1. Earlier weeks are fetched too rather than being
        // stopped at today.
        click(recreation, Button.class, "Previous week");
        assertEquals(day(-7) + " - " + day(-1), period());
    }

    private void openForm() {
        click(recreation, Button.class, recreation.getString(R.string.reg_btnregister));
        // Child 1 is the registration form. Opening it must switch the animator there.
        assertEquals(1, animator().getDisplayedChild());
    }

    private void fill(String first, String last, String number, String age) {
        ((EditText) recreation.findViewById(R.id.register_editfirstname)).setText(first);
        ((EditText) recreation.findViewById(R.id.register_editlastname)).setText(last);
        ((EditText) recreation.findViewById(R.id.register_editnumber)).setText(number);
        ((EditText) recreation.findViewById(R.id.register_editage)).setText(age);
    }

    private void submit() {
        recreation.findViewById(R.id.register_submit).performClick();
        idle();
    }

    @Test
    public void registrationIncompleteStoredOrFailed() throws Exception {
        int kept = backoffice.registrations.size();
        openForm();
        // The summary starts with the recreation's name, "Excursions", on its own line.
        assertTrue(((TextView) recreation.findViewById(R.id.register_summary1)).getText().toString().startsWith("Excursions\n"));
        // An empty last name is refused in the app itself: the incomplete dialog appears and
        // nothing is added to registrations.
        fill("Anna", "", "12", "9");
        submit();
        assertEquals(recreation.getString(R.string.reg_incomplete), latestDialogTitle());
        assertEquals(kept, backoffice.registrations.size());
        // The age 99999999999 is beyond int range (2147483647) and is treated as incomplete, again
        // without reaching the service.
        fill("Anna", "Jansen", "12", "99999999999");
        submit();
        assertEquals(recreation.getString(R.string.reg_incomplete), latestDialogTitle());
        assertEquals(kept, backoffice.registrations.size());

        fill("Anna", "Jansen", "12", "9");
        submit();
        assertEquals(recreation.getString(R.string.reg_dlgsuccess), latestDialogTitle());
        // After success the animator goes back to child 0, the week view.
        assertEquals(0, animator().getDisplayedChild());
        assertEquals(kept + 1, backoffice.registrations.size());
        Map<String, String> registration = backoffice.registrations.get(kept);
        assertEquals("Jansen", registration.get("LastName"));
        assertEquals("9", registration.get("Age"));
        // Start begins with End's first ten characters, the dd-MM-yyyy date, so both fall on the
        // same day.
        assertTrue(registration.get("Start").startsWith(registration.get("End").substring(0, 10)));

        // With no service reachable, submitting gives the failure title instead of success or
        // incomplete.
        pointAtNothing();
        openForm();
        submit();
        assertEquals(recreation.getString(R.string.reg_dlgfailed), latestDialogTitle());
    }

    private void registerAndShare() {
        openForm();
        fill("Piet", "Bakker", "40", "42");
        submit();
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // The success dialog's positive button starts the sharing. idle() then lets the SDK calls
        // it posts run.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void shareWithoutSessionStartsTheLogin() {
        registerAndShare();
        // Without an open session, sharing starts the Facebook SDK's LoginActivity for a result.
        assertEquals("com.facebook.LoginActivity",
                shadowOf(recreation).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void shareWithOpenSessionBuildsTheFeedDialog() {
        // Opens the active session from a made-up token, so sharing takes the open-session path
        // without a login screen.
        Session.openActiveSessionWithAccessToken(recreation, AccessToken.createFromExistingAccessToken("token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("public_profile")), null);
        assertTrue(Session.getActiveSession().isOpened());
        registerAndShare();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog);
        // WebDialog loads its feed URL into a WebView inside its window, so the decor view is
        // searched for it.
        WebView web = find(dialog.getWindow().getDecorView());
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(recreation.getString(R.string.reg_facebook_msg_name), url.getQueryParameter("name"));
        assertEquals(WebService.FacebookLink, url.getQueryParameter("link"));
        // The description is the start message, CRLF, the AppName set in setUp, CRLF, then the
        // summary text beginning with the recreation name.
        assertTrue(url.getQueryParameter("description").startsWith(recreation.getString(R.string.reg_facebook_msg_start)
                + "\r\nNatuursite\r\nExcursions\n"));
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
