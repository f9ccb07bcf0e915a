/*
 * Robolectric tests of WelcomeActivity, the first screen. With the default BackofficeStub data it
 * shows the welcome texts and banners of all four languages, a header image and a language list.
 * It stores colours, app name and "showPlanButton" in "aicn_global" and stays put until a language
 * is chosen. With a one-language backoffice it moves on to Welcome2Activity by itself. Choosing a
 * language opens the second screen with the service's buttons and the app's own strings in that
 * language.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackofficeStub;

import com.Ixtadex.aicnlib.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() throws Exception {
        backoffice();
    }

    @Test
    public void welcomeShowsTheLanguagesTextsBannerAndStoresColours() throws Exception {
        Activity welcome = launch();
        // The four welcome texts are joined with blank lines (\r\n\r\n). The banners below are
        // joined with five spaces.
        assertEquals("Welkom in het natuurgebied!\r\n\r\nWelcome to the nature site!\r\n\r\n"
                + "Willkommen im Naturgebiet!\r\n\r\nBienvenue dans le site naturel !",
                ((TextView) welcome.findViewById(107)).getText().toString());
        assertEquals("Vandaag: vogelexcursie     Today: bird walk     Heute: Vogelwanderung     "
                + "Aujourd'hui : balade ornithologique", ((TextView) welcome.findViewById(105)).getText().toString());
        assertNotNull(((ImageView) welcome.findViewById(102)).getDrawable());

        SharedPreferences sp = welcome.getSharedPreferences("aicn_global", 0);
        // Colours are stored as ints parsed from "#RRGGBB" strings. The 0 default would fail the
        // check if nothing had been written.
        assertEquals(Color.parseColor("#2F4F2F"), sp.getInt("BackgroundColour", 0));
        assertEquals(Color.parseColor("#6B8E23"), sp.getInt("ButtonBackgroundColour", 0));
        assertEquals("Natuursite", sp.getString("AppName", null));
        // The default is false, so reading true proves the value was stored.
        assertTrue(sp.getBoolean("showPlanButton", false));

        ListView list = (ListView) welcome.findViewById(108);
        // populateItems makes the ListView create its rows, so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals(4, list.getChildCount());
        TextView english = (TextView) list.getChildAt(1).findViewById(R.id.language_list_item_text);
        assertEquals("English", english.getText().toString());
        assertEquals(100002, list.getChildAt(1).getId());
        assertNotNull(list.getChildAt(1).findViewById(R.id.language_list_item_image).getBackground());
        // With several languages nothing is started: the screen waits for a choice.
        assertTrue(shadowOf(welcome).getNextStartedActivity() == null);
    }

    @Test
    public void oneLanguageGoesOnByItself() throws Exception {
        // Uses a separate data folder. Port 0 makes HttpServer bind any free port.
        BackofficeStub one = new BackofficeStub(new File("src/test/resources/onelanguage"), 0);
        pointAt(one);
        Activity welcome = launch();
        Welcome2Activity w2 = next(welcome, Welcome2Activity.class);
        // The only language, id 3, is taken without a choice, and its buttons are in German.
        assertEquals(3, Welcome2Activity.languageid);
        assertNotNull(find(w2.getWindow().getDecorView(), Button.class, "Einrichtungen"));
        // The default here is true, so reading false proves the one-language data's false was
        // stored.
        assertFalse(welcome.getSharedPreferences("aicn_global", 0).getBoolean("showPlanButton", true));
    }

    @Test
    public void choosingALanguageOpensTheSecondScreenInIt() throws Exception {
        Welcome2Activity w2 = chooseLanguage(2);
        assertEquals(2, Welcome2Activity.languageid);
        assertEquals("Facilities", Welcome2Activity.appbuttons.GoToFacilities);
        assertNotNull(find(w2.getWindow().getDecorView(), Button.class, "Facilities"));
        // The app's own strings follow the chosen language.
        assertNotNull(find(w2.getWindow().getDecorView(), Button.class, "Site plan"));
        // Besides the service texts, the app's own resources now resolve in English.
        assertEquals("Site plan", w2.getString(R.string.btn_plan));
    }
}
