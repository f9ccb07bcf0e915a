/*
 * Holds shared test steps that walk the app the way a user would. backoffice points the app at one
 * BackofficeStub and makes AsyncTasks run inline; start builds an activity and drains the main
 * looper; next, clickRow and click follow each tap to what it started. chooseLanguage and
 * facilities chain these from the launcher onward. The stub sits in a static field, so every test
 * in one JVM shares it.
 */
package com.Ixtadex.Aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackofficeStub;

import java.io.File;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: the backoffice stand-in, and screens started the way the app starts them.
 */
final class Flow {
    private static BackofficeStub stub;

    /** Starts the stand-in once, points the app at it, and runs each AsyncTask's background part in turn. */
    static BackofficeStub backoffice() throws Exception {
        // Built only on first use and then reused, so tests that check its recorded orders compare
        // counts rather than expect an empty log.
        if (stub == null) stub = new BackofficeStub(new File("stubs/backoffice"), 0);
        pointAt(stub);
        return stub;
    }

    static void pointAt(BackofficeStub backoffice) {
        System.setProperty("aicn.svcbaseurl", "http://127.0.0.1:" + backoffice.port() + "/");
        // Runs AsyncTask work on the calling thread, so a request made in doInBackground has
        // finished before the call returns; results posted to the main thread wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Points the app at a loopback port where nothing listens, as when the backoffice can't be reached. */
    static void pointAtNothing() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed when the block ends, so the URL names a port with nothing
            // listening and requests fail with a refused connection.
            System.setProperty("aicn.svcbaseurl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    static Activity launch() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, launch);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create and resume and makes the window visible; idle then
        // runs the work those callbacks queued.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    /** The activity that from started last, started from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // picked up only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Clicks the list row whose view id is rowId, as a tap would. */
    static void clickRow(ListView list, int rowId) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getId() == rowId) {
                // performItemClick passes the same row, position and id that a real tap would, so
                // the app's item listener runs unchanged.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    static Welcome2Activity chooseLanguage(int languageId) throws Exception {
        Activity welcome = launch();
        // Language rows carry ids of 100000 plus the language id, so language 2 is row 100002.
        clickRow((ListView) welcome.findViewById(108), 100000 + languageId);
        return next(welcome, Welcome2Activity.class);
    }

    static FacilitiesActivity facilities(int languageId) throws Exception {
        Welcome2Activity w2 = chooseLanguage(languageId);
        // The button is found by the text that the fetched appbuttons gave it, not by id.
        click(w2, android.widget.Button.class, Welcome2Activity.appbuttons.GoToFacilities);
        return next(w2, FacilitiesActivity.class);
    }

    /** Clicks the view of type cls that shows text. */
    static void click(Activity activity, Class<? extends TextView> cls, CharSequence text) {
        click(activity.getWindow().getDecorView(), cls, text);
    }

    static void click(View root, Class<? extends TextView> cls, CharSequence text) {
        TextView v = find(root, cls, text);
        assertNotNull("nothing shows " + text, v);
        v.performClick();
        idle();
    }

    static <T extends TextView> T find(View root, Class<T> cls, CharSequence text) {
        // Searches depth-first and returns the first view of that class whose text equals text
        // exactly, or null when none matches.
        if (cls.isInstance(root) && ((TextView) root).getText().toString().equals(text.toString())) return cls.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String latestDialogTitle() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        return dlg == null ? null : shadowOf(dlg).getTitle().toString();
    }

    static String string(int id) {
        return app().getString(id);
    }
}
