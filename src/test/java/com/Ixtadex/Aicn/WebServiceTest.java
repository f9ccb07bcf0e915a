/*
 * Robolectric tests of WebService against BackofficeStub: unknown apps, languages or items give
 * null or an empty plan part, and WebImgCache falls back to a previously stored image.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.Ixtadex.Aicn.WebService.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    @Before
    public void setUp() throws Exception {
        backoffice();
    }

    @Test
    public void unknownAppLanguageOrItemGivesNull() {
        WebService ws = new WebService();
        assertNull(ws.GetFacility(99, 2));
        // An unknown language or item makes the service answer with an error status, which
        // WebService turns into null.
        assertNull(ws.GetRecreation(5, 0, 7, 9));
        assertEquals("", WebService.getPlanFilePart("99"));
        // The rest of the test runs as another app id. Reference "12", which has a plan under the
        // default id, then gives "".
        WebService.BackofficeAppId = 1;
        assertNull(ws.GetLanguages(app()));
        assertEquals("", WebService.getPlanFilePart("12"));
    }

    @Test
    public void imageCacheFallsBackToTheStoredCopy() {
        String images = WebService.GetSvcBaseUrl() + "images/";
        // Order matters here. The first call fetches body.png (48 px wide) and stores it under
        // "Cached". The second call's download fails and returns that stored copy. A key never
        // stored gives null.
        assertEquals(48, WebService.WebImgCache(app(), images + "body.png", "Cached").getWidth());
        assertEquals(48, WebService.WebImgCache(app(), images + "missing.png", "Cached").getWidth());
        assertNull(WebService.WebImgCache(app(), images + "missing.png", "NeverStored"));
    }
}
