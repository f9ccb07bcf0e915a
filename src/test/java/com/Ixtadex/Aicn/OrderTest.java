/*
 * Walks the order flow against the BackofficeStub: start text, article list, delivery details,
 * confirm and completion, and the rules enforced along the way. Helpers reach a screen either by
 * setting an activity's static fields and starting it or by tapping through from the screen
 * before, and Flow.next picks up each screen started. The stub's orders list records what was
 * sent, and tests compare its size before and after a confirm tap. Facilities 7 and 8 come from
 * the stub data, with 8 expected to need 30 minutes' notice.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import backoffice.BackofficeStub;

import com.Ixtadex.Aicn.Order.Order;
import com.Ixtadex.Aicn.Order.OrderFacilityActivity;
import com.Ixtadex.Aicn.Order.OrderFacilityCompleteActivity;
import com.Ixtadex.Aicn.Order.OrderFacilityConfirmActivity;
import com.Ixtadex.Aicn.Order.OrderFacilityDeliveryActivity;
import com.Ixtadex.Aicn.Order.OrderFacilityStart;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * The same stub instance that Flow keeps, so orders can already hold entries from earlier
     * tests.
     */
    private BackofficeStub backoffice;

    @Before
    public void setUp() throws Exception {
        backoffice = backoffice();
    }

    private static OrderFacilityStart orderStart(int id) {
        OrderFacilityStart.OrderFacilityId = id;
        OrderFacilityStart.languageid = 2;
        // Filled by a real request, so backoffice() must have run first.
        OrderFacilityStart.appbuttons = new WebService().GetButtons(2);
        return start(OrderFacilityStart.class);
    }

    private static OrderFacilityActivity articles(int id) {
        OrderFacilityStart start = orderStart(id);
        click(start, Button.class, string(R.string.order_article_nextbutton));
        return next(start, OrderFacilityActivity.class);
    }

    /** The article list with one of articleId in the order, after next was pressed. */
    private static OrderFacilityActivity orderOne(int facilityId, int articleId) {
        OrderFacilityActivity list = articles(facilityId);
        // One plus tap from a count of 0 gives 1.
        order(list, articleId, 1, 0);
        click(list, Button.class, string(R.string.order_article_nextbutton));
        return list;
    }

    /** Taps the article's row, sets its quantity with the popup's buttons, and adds it. */
    private static void order(OrderFacilityActivity list, int articleId, int plus, int minus) {
        // Tapping the row opens the quantity popup, and the latest popup window is taken to be
        // that popup.
        clickRow((ListView) list.findViewById(107), articleId);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View content = popup.getContentView();
        for (int i = 0; i < plus; i++) content.findViewById(R.id.popup_article_count_plus).performClick();
        for (int i = 0; i < minus; i++) content.findViewById(R.id.popup_article_count_min).performClick();
        click(content, Button.class, string(R.string.order_article_add));
    }

    /**
     * Reads the count column of the article's row, whose view id is the article id.
     */
    private static String rowCount(OrderFacilityActivity list, int articleId) {
        ListView lv = (ListView) list.findViewById(107);
        shadowOf(lv).populateItems();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (row.getId() == articleId) {
                return ((TextView) row.findViewById(R.id.orderfacility_listimage_item_count)).getText().toString();
            }
        }
        throw new AssertionError("no row " + articleId);
    }

    private static Calendar nextWeekday(int dayOfWeek) {
        Calendar c = Calendar.getInstance();
        do {
            // Starts from tomorrow, so the result is always 1 to 7 days ahead: if today is
            // Tuesday, nextWeekday(TUESDAY) gives next week's Tuesday.
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek);
        return c;
    }

    /**
     * View 202 opens the date picker and 203 the time picker; each field shows the picked value
     * once it is accepted.
     */
    private static void pick(OrderFacilityDeliveryActivity delivery, Calendar c, int hour, int minute) {
        delivery.findViewById(202).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button hands the date to the activity's listener as a user's OK
        // would.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        // A negative hour picks only the date, for tests that stop at a refused date.
        if (hour < 0) return;
        delivery.findViewById(203).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Views 204 to 207 take name, location, phone and email; phone and email are fixed.
     */
    private static void details(OrderFacilityDeliveryActivity delivery, String name, String location) {
        ((EditText) delivery.findViewById(204)).setText(name);
        ((EditText) delivery.findViewById(205)).setText(location);
        ((EditText) delivery.findViewById(206)).setText("0612345678");
        ((EditText) delivery.findViewById(207)).setText("anna@example.org");
    }

    private static void pressNext(OrderFacilityDeliveryActivity delivery) {
        click(delivery, Button.class, string(R.string.order_article_nextbutton));
    }

    @Test
    public void orderFromStartToCompletion() throws Exception {
        OrderFacilityStart start = orderStart(7);
        assertEquals("Order rolls and drinks; we deliver or you pick up.", text(start, 106));
        click(start, Button.class, string(R.string.order_article_nextbutton));
        OrderFacilityActivity list = next(start, OrderFacilityActivity.class);

        // Three plus taps and one minus tap from 0 leave 2 of article 71.
        order(list, 71, 3, 1);
        order(list, 72, 1, 0);
        assertEquals("2", rowCount(list, 71));
        assertEquals("1", rowCount(list, 72));
        // The total in view 112 uses the default locale's decimal mark, as String.format does, so
        // the expected text is built the same way.
        assertEquals(String.format("€ %.2f", 6.25), text(list, 112));

        click(list, Button.class, string(R.string.order_article_nextbutton));
        OrderFacilityDeliveryActivity delivery = next(list, OrderFacilityDeliveryActivity.class);
        assertEquals("Order at the kiosk", text(delivery, 105));
        details(delivery, "Anna", "Pitch 12");
        Calendar tuesday = nextWeekday(Calendar.TUESDAY);
        pick(delivery, tuesday, 12, 30);
        assertEquals("12:30", text(delivery, 203));
        ((Spinner) delivery.findViewById(208)).setSelection(0);
        // Spinner position 0, set just above, is expected to be sent as Method "1".
        pressNext(delivery);
        OrderFacilityConfirmActivity confirm = next(delivery, OrderFacilityConfirmActivity.class);
        assertEquals("Order at the kiosk", text(confirm, 105));
        assertTrue(find(confirm.getWindow().getDecorView(), TextView.class, "Cheese roll") != null);

        int kept = backoffice.orders.size();
        // A second tap while the order is on its way sends nothing more.
        Button confirmButton = find(confirm.getWindow().getDecorView(), Button.class, string(R.string.order_confirm_button));
        // Both taps come before idle lets the first result through, and only one order may reach
        // the stub.
        confirmButton.performClick();
        confirmButton.performClick();
        idle();
        assertEquals(kept + 1, backoffice.orders.size());
        Map<String, String> sent = backoffice.orders.get(kept);
        assertEquals("1", sent.get("Method"));
        // DateTime must end in the picked time after a space.
        assertTrue(sent.get("DateTime").endsWith(" 12:30"));
        // After a successful order, every screen of the flow, back to the start screen, is
        // finishing.
        assertTrue(start.isFinishing() && list.isFinishing() && delivery.isFinishing() && confirm.isFinishing());
        OrderFacilityCompleteActivity complete = next(confirm, OrderFacilityCompleteActivity.class);
        // The completion text shows the date as day-month-year plus ", 12:30", and the OrderNr
        // that the stub returned.
        String when = new SimpleDateFormat("dd-MM-yyyy").format(tuesday.getTime()) + ", 12:30";
        assertTrue(find(complete.getWindow().getDecorView(), TextView.class,
                String.format(string(R.string.order_complete_text), when, sent.get("OrderNr"))) != null);
    }

    @Test
    public void nextOnAnEmptyOrderGivesTheToast() {
        OrderFacilityActivity list = articles(7);
        // A plus tap then a minus tap leaves 0, and adding 0 must leave the order empty.
        order(list, 72, 1, 1);
        click(list, Button.class, string(R.string.order_article_nextbutton));
        assertEquals(string(R.string.order_empty), ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only; no activity intent is queued.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void emptyOrTooLargeCountIsNotTakenAsANumber() {
        OrderFacilityActivity list = articles(7);
        clickRow((ListView) list.findViewById(107), 72);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View content = popup.getContentView();
        EditText count = (EditText) content.findViewById(R.id.popup_article_count);
        count.setText("");
        // An empty field counts as 0: plus makes it 1, and minus stays at 0, never going below.
        content.findViewById(R.id.popup_article_count_plus).performClick();
        assertEquals("1", count.getText().toString());
        count.setText("");
        content.findViewById(R.id.popup_article_count_min).performClick();
        assertEquals("0", count.getText().toString());
        // Eleven digits exceed int's maximum of 2147483647, so the add is refused and the popup
        // stays open; 2 is then accepted.
        count.setText("99999999999");
        click(content, Button.class, string(R.string.order_article_add));
        assertTrue(popup.isShowing());
        count.setText("2");
        click(content, Button.class, string(R.string.order_article_add));
        assertEquals("2", rowCount(list, 72));
    }

    @Test
    public void deliveryRefusesMissingOrUnavailableInput() {
        OrderFacilityDeliveryActivity delivery = next(orderOne(7, 71), OrderFacilityDeliveryActivity.class);

        // Checks run in order: name and location first, then date and time, each with its own
        // toast.
        pressNext(delivery);
        assertEquals(string(R.string.order_delivery_details_namelocation_required), ShadowToast.getTextOfLatestToast());
        details(delivery, "Anna", "Pitch 12");
        pressNext(delivery);
        assertEquals(string(R.string.order_delivery_details_datetime_required), ShadowToast.getTextOfLatestToast());

        // Facility 7 is expected to take no orders on Monday and none at 21:00 on Tuesday; each
        // refused pick clears its field.
        pick(delivery, nextWeekday(Calendar.MONDAY), -1, 0);
        assertEquals(string(R.string.order_delivery_details_date_notavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(delivery, 202));
        pick(delivery, nextWeekday(Calendar.TUESDAY), 21, 0);
        assertEquals(string(R.string.order_delivery_details_time_notavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(delivery, 203));
        assertEquals(null, shadowOf(delivery).getNextStartedActivity());
    }

    @Test
    public void deliveryRefusesATimeWithinTheLeadMinutes() {
        OrderFacilityDeliveryActivity delivery = next(orderOne(8, 81), OrderFacilityDeliveryActivity.class);
        details(delivery, "Anna", "Pitch 12");
        // Ten minutes from now falls inside facility 8's 30-minute lead, so the message shows 30.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        pick(delivery, soon, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        pressNext(delivery);
        assertEquals(String.format(string(R.string.order_delivery_details_datetime_minimal), 30),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(delivery).getNextStartedActivity());
    }

    @Test
    public void backFromDeliveryKeepsTheDetails() {
        OrderFacilityActivity list = orderOne(7, 71);
        OrderFacilityDeliveryActivity delivery = next(list, OrderFacilityDeliveryActivity.class);
        details(delivery, "Anna", "Pitch 12");
        click(delivery, Button.class, string(R.string.order_article_back));
        assertTrue(delivery.isFinishing());
        // A new delivery screen is built, yet it must show the name and location typed before
        // going back.
        click(list, Button.class, string(R.string.order_article_nextbutton));
        OrderFacilityDeliveryActivity again = next(list, OrderFacilityDeliveryActivity.class);
        assertEquals("Anna", text(again, 204));
        assertEquals("Pitch 12", text(again, 205));
    }

    @Test
    public void refusedOrderGivesTheErrorToast() {
        OrderFacilityActivity list = articles(8);
        order(list, 81, 2, 0);
        // Sets the details directly instead of through the delivery screen, with method 1 and next
        // Tuesday at the current time of day.
        Order.SetDetails(app(), "Anna", "Pitch 12", "", "", nextWeekday(Calendar.TUESDAY).getTimeInMillis(), 1);
        // The bakery only has pick-up: the backoffice refuses a delivery.
        OrderFacilityConfirmActivity.OrderFacilityId = 8;
        OrderFacilityConfirmActivity.languageid = 2;
        // A real request, so the confirm screen sees facility 8's own settings.
        OrderFacilityConfirmActivity.apporderfacility = new WebService().GetOrderFacility(8, 2);
        OrderFacilityConfirmActivity confirm = start(OrderFacilityConfirmActivity.class);
        int kept = backoffice.orders.size();
        click(confirm, Button.class, string(R.string.order_confirm_button));
        assertEquals(string(R.string.order_confirm_error), ShadowToast.getTextOfLatestToast());
        // A refused order is not added to the stub's orders, and the confirm screen stays open for
        // another try.
        assertEquals(kept, backoffice.orders.size());
        assertTrue(!confirm.isFinishing());
        click(confirm, Button.class, string(R.string.order_confirm_button));
        // The second tap is handled too and gives a second toast, so a refusal leaves the button
        // usable.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
