/*
 * Two Robolectric tests run from the launcher: premium purchase and interstitial ads, plus public
 * static helpers for starting the app, opening and closing the editor and reading ad state. The
 * billing test checks that a failed purchase, and a clear, leave the app free. It also checks that
 * the text body is capped and that the cap's alert offers the purchase again. The ad test reopens
 * one record six times and tracks the "showAdd" counter and the private interstitialAd field
 * around each opening. The helpers rely on call order: editor() consumes the intent the main
 * screen just started for a result.
 */
package com.dorbero.transcriber.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.billing.BillingHelper;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 premium under the billing stand-in and J27 ads under the ad stand-in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAdsJobsTest {

    /**
     * The toast text expected each time a purchase attempt fails in these tests.
     */
    public static final String UNPAID = "Error: Billing unavailable 3";

    public static void idle() {
        // Runs only tasks already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh install whose intro was already seen. */
    public static MainActivity startApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_step", true).commit();
        // The cast assumes the launcher's activity is a MainActivity.
        MainActivity main = (MainActivity) Launcher.start();
        idle();
        return main;
    }

    /** The toolbar's own menu, as the user sees it. */
    public static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Starts the editor the main screen asked for. */
    public static ActivityController<EditorActivity> editor(MainActivity main) {
        ActivityController<EditorActivity> c = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        idle();
        return c;
    }

    /** Closes the editor and hands its result back to the main screen. */
    public static void close(MainActivity main, ActivityController<EditorActivity> c) {
        c.get().finish();
        c.pause().stop().destroy();
        // The controller's intent is the one MainActivity started, so the cancelled result reaches
        // its pending request.
        shadowOf(main).receiveResult(c.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
    }

    /** The interstitial MainActivity holds (the ad service's own view of it). */
    public static InterstitialAd ad(MainActivity main) throws Exception {
        // Reads the private field by name; renaming it breaks this with NoSuchFieldException. The
        // value may be null.
        Field f = MainActivity.class.getDeclaredField("interstitialAd");
        f.setAccessible(true);
        return (InterstitialAd) f.get(main);
    }

    public static int counter(MainActivity main) {
        // -1 means the counter was never written.
        return main.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).getInt("showAdd", -1);
    }

    @Test
    public void premiumBuyFailsAppStaysFreeAndTextIsCapped() throws Exception {
        MainActivity main = startApp();
        // Found by position: item 5 of the submenu under the toolbar's third item. The assertion
        // below guards against reordering.
        MenuItem buy = menu(main).getItem(2).getSubMenu().getItem(4);
        assertEquals(R.id.action_billing, buy.getItemId());

        menu(main).performIdentifierAction(R.id.action_billing, 0);
        idle();
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        assertEquals(BillingHelper.STATUS_APP_FREE, new BillingHelper(main).getStatusApp());
        assertTrue(buy.isVisible());

        menu(main).performIdentifierAction(R.id.action_billing_clear, 0);
        idle();
        // Clearing adds no toast: the count stays at 1 from the failed purchase.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(BillingHelper.STATUS_APP_FREE, new BillingHelper(main).getStatusApp());
        assertTrue(buy.isVisible());

        main.findViewById(R.id.fab_dic).performClick();
        idle();
        EditText body = (EditText) editor(main).get().findViewById(R.id.txtBody);
        // A string of 300001 'a' characters, built by replacing the NUL chars of a fresh char
        // array.
        body.append(new String(new char[300001]).replace('\0', 'a'));
        idle();
        // The body keeps only 299999 of the appended characters and raises the max-length alert.
        assertEquals(299999, body.length());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_alert_max_length),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's positive button attempts the purchase again, giving a second UNPAID toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyFourthEditorOpeningShowsAnInterstitialOnReturn() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        ActivityController<EditorActivity> c = editor(main);
        ((EditText) c.get().findViewById(R.id.txtBody)).append("a note to reopen");
        close(main, c);

        // Starts at "1", the counter after the first dictation opening. Each pass appends "
        // open/close" readings.
        StringBuilder seen = new StringBuilder("1");
        int loads = 0, shows = 0;
        for (int i = 0; i < 6; i++) {
            InterstitialAd before = ad(main);
            ((RecyclerView) main.findViewById(R.id.main_recycler_view)).getChildAt(0).performClick();
            idle();
            InterstitialAd ad = ad(main);
            // A new, already loaded ad after the click counts as a load.
            if (ad != before && ad.isLoaded())
                loads++;
            c = editor(main);
            seen.append(" ").append(counter(main));
            close(main, c);
            // An ad that is new for this pass, still held after closing and no longer loaded
            // counts as shown.
            if (ad != null && ad == ad(main) && ad != before && !ad.isLoaded())
                shows++;
            seen.append("/").append(counter(main));
        }
        // The counter climbs 2, 3, 4 across the openings and reads 0 after the return from the
        // opening that hit 4, then climbs again to 3.
        assertEquals("1 2/2 3/3 4/0 1/1 2/2 3/3", seen.toString());
        // Over six reopenings there is exactly one load and one show, matching the single reset.
        assertEquals(1, loads);
        assertEquals(1, shows);
    }
}
