/*
 * Robolectric tests of the Venues activity, run against the test server that ServerTest provides.
 * Each test sets up the institute, logs in, builds Venues from the intent that logIn returns, and
 * then checks the list, the dialogs, the next started activity and what was saved to the
 * preferences. Conditions such as an older app version, a stale session key, being offline or a
 * dead server address are set before the activity is built. The static helpers wait for
 * asynchronous results through await and walk the window's view tree depth-first.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;

import java.net.InetAddress;
import java.net.ServerSocket;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.model.MemberListResponse;
import app.prefs.AppPreferences;

public class VenuesTest extends ServerTest {
    /**
     * Gets the list's adapter through await, so callers count rows only after an adapter has been
     * set.
     */
    private static RecyclerView.Adapter<?> listed(Venues venues) {
        RecyclerView list = venues.findViewById(R.id.rv);
        return await(list::getAdapter);
    }

    private static void tapFirstRow(Venues venues) {
        RecyclerView list = venues.findViewById(R.id.rv);
        // RecyclerView creates row views only during a layout pass. measure(0, 0) passes
        // UNSPECIFIED specs, and layout then gives the list a 1000 by 2000 pixel frame. Without
        // these two calls, findViewHolderForAdapterPosition(0) would give null and the click would
        // throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lcv).performClick();
    }

    /** The update or relogin dialog once the version check has answered. */
    private static Dialog confirmDialog() {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Gives null while no dialog is open or while the latest dialog lacks the sucess
            // message view, so a different dialog is never returned as the update or relogin one.
            return d != null && d.findViewById(R.id.sucess) != null ? d : null;
        });
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the given type,
     * or null if there is none. The loop condition ends at once for a view that is not a
     * ViewGroup.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The whole text must match exactly, trailing spaces included, so a TextView that holds more
     * than this text does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void adminKeepsAVenueFixedFindsItAndOpensItsClasses() {
        setUpInstitute();
        Venues venues = Robolectric.buildActivity(Venues.class, logIn(ADMIN, ADMIN_PASSWORD)).setup().get();
        assertEquals(2, listed(venues).getItemCount());
        // Starting the screen stores today's date under the date key of the runningclass
        // preferences.
        assertEquals(DateTimeUtils.currentDate(), app.getSharedPreferences("runningclass", 0).getString("date", null));
        // At this point the latest dialog is the AlertDialog that asks for the venue mode. Its
        // negative button stores Yes as the venue selection, as asserted below.
        androidx.appcompat.app.AlertDialog mode = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        mode.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the screen a second of idle time so that the preference write and the version text
        // are in place before they are checked.
        idle(Duration.ofSeconds(1));
        assertEquals("Yes", new AppPreferences(app).getVenueSelect());
        assertTrue(shows(venues.getWindow().getDecorView(), "This is the app version your are using currently "));
        MenuBuilder menu = new MenuBuilder(venues);
        venues.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.refresh_new).isVisible());

        // Submit is false, so the text change alone filters the list, leaving 1 of the 2 venues.
        find(venues.getWindow().getDecorView(), SearchView.class).setQuery("north", false);
        assertEquals(1, listed(venues).getItemCount());
        tapFirstRow(venues);

        // In this mode the row opens VenueClasses_Fixed without the z extra. Instead, venue id 2,
        // its name and its beacon list are saved across the two preference stores.
        Intent classes = shadowOf(venues).getNextStartedActivity();
        assertEquals(VenueClasses_Fixed.class.getName(), classes.getComponent().getClassName());
        assertFalse(classes.hasExtra("z"));
        assertEquals("2", new AppPreferences(app).getVenueId());
        assertEquals("North Block", new AppPreferences(app).getVenueName());
        assertEquals("beacon-north-1", new app.prefs2.AppPreferences(app).getVenueBeacons());
    }

    @Test
    public void olderAppIsOfferedTheUpdateAndIgnoreGoesOnToTheVenues() {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        // Must come before the activity is built, so that the version check compares 0.9 with the
        // server's 1.0 and offers the update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Venues venues = Robolectric.buildActivity(Venues.class, next).setup().get();
        Dialog update = confirmDialog();
        assertTrue(text(update, R.id.sucess).startsWith("You are using 0.9 version,  1.0 version is available."));
        assertEquals("Update", text(update, R.id.dbtn_submit));
        // Ignoring the update still lets the venues load: 2 rows, as in the fixed-mode test.
        update.findViewById(R.id.dbtn_cancel).performClick();
        assertEquals(2, listed(venues).getItemCount());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the mode dialog stores No, so the tap below passes the row's
        // MemberRecord as the z extra and leaves the beacon list empty.
        assertEquals("No", new AppPreferences(app).getVenueSelect());
        tapFirstRow(venues);
        assertEquals("1", ((MemberListResponse.MemberRecord) shadowOf(venues).getNextStartedActivity().getSerializableExtra("z")).name);
        assertEquals("", new app.prefs2.AppPreferences(app).getVenueBeacons());
    }

    @Test
    public void updateOpensTheStorePage() {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Venues venues = Robolectric.buildActivity(Venues.class, next).setup().get();
        confirmDialog().findViewById(R.id.dbtn_submit).performClick();
        // The update button opens the market page for this package.
        assertEquals("market://details?id=com.obvaza.adminv2", shadowOf(venues).getNextStartedActivity().getDataString());
    }

    @Test
    public void sessionLiveElsewhereMustLogInAgain() {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        // Replaces the stored session key before the screen starts, so the server no longer
        // matches this login.
        sessionKey("token-of-an-older-login");
        Venues venues = Robolectric.buildActivity(Venues.class, next).setup().get();
        Dialog relogin = confirmDialog();
        // The relogin dialog cannot be dismissed, because its cancel button is GONE.
        assertEquals(View.GONE, relogin.findViewById(R.id.dbtn_cancel).getVisibility());
        assertEquals("Relogin", text(relogin, R.id.dbtn_submit));
        relogin.findViewById(R.id.dbtn_submit).performClick();
        assertEquals(Login.class.getName(), shadowOf(venues).getNextStartedActivity().getComponent().getClassName());
        // Relogin clears the blue attendance flag, and the list never gets an adapter.
        assertFalse(new AppPreferences(app).isBlueAtt());
        assertNull(((RecyclerView) venues.findViewById(R.id.rv)).getAdapter());
    }

    @Test
    public void offlineShowsTheErrorAndRetryListsTheVenuesOnceOnline() {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        // Going offline before the activity is built makes the first fetch fail with the
        // no-connection text.
        setOnline(false);
        Venues venues = Robolectric.buildActivity(Venues.class, next).setup().get();
        assertEquals("No internet connection", ((TextView) venues.findViewById(R.id.err)).getText().toString());
        setOnline(true);
        venues.findViewById(R.id.btn_Retry).performClick();
        assertEquals(2, listed(venues).getItemCount());
    }

    @Test
    public void unreachableServerShowsTheErrorAndRetryListsTheVenues() throws Exception {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        app.prefs2.AppPreferences config = new app.prefs2.AppPreferences(app);
        String address = config.getText();
        int closed;
        // Port 0 lets the system pick a free loopback port. Try-with-resources then closes the
        // socket, leaving nothing listening on that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Points the server address at the closed port. The original address is kept and restored
        // before Retry is pressed.
        config.setText("http://127.0.0.1:" + closed + "/");
        Venues venues = Robolectric.buildActivity(Venues.class, next).setup().get();
        TextView error = venues.findViewById(R.id.err);
        // The failure arrives asynchronously, so the error text is awaited rather than read at
        // once.
        await(() -> error.getText().toString().equals("Unable to fetch venues."));
        assertTrue(venues.findViewById(R.id.btn_Retry).isShown());
        config.setText(address);
        venues.findViewById(R.id.btn_Retry).performClick();
        assertEquals(2, listed(venues).getItemCount());
    }
}
