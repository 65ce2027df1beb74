/*
 * Robolectric tests of the rules premium status and ads depend on: the stored app status, the
 * toast shown when a purchase fails, and the interstitial counter. The helpers startApp, idle,
 * editor, menu, ad, counter and close, and the UNPAID text, come from the static import of
 * PremiumAdsJobsTest.
 */
package com.dorbero.transcriber.billing;

import android.content.Context;
import android.view.MenuItem;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.EditorActivity;
import com.dorbero.transcriber.gui.MainActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dorbero.transcriber.gui.PremiumAdsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules premium and ads rest on: the stored status, the purchase failure, the ad counter. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Test
    public void statusReadsEmptyUntilTheStoreIsAskedThenFree() throws Exception {
        // Built with create only, so the activity is not started or resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Launcher.launchIntent()).create().get();
        BillingHelper billing = new BillingHelper(main);
        // A new helper reads empty until the store has been queried.
        assertEquals(BillingHelper.STATUS_APP_EMPTY, billing.getStatusApp());

        final boolean[] done = new boolean[1];
        // done is checked as soon as the call returns, so the listener has to be called
        // synchronously here.
        billing.refreshStatusApp(new IabHelper.OnIabProcessFinishedListener() {
            @Override
            public void onIabProcessFinished(boolean success) {
                done[0] = success;
            }
        });
        assertTrue(done[0]);
        assertEquals(BillingHelper.STATUS_APP_FREE, billing.getStatusApp());
        // A second, fresh helper also reads FREE, so the status survives beyond the instance that
        // queried the store.
        assertEquals(BillingHelper.STATUS_APP_FREE, new BillingHelper(main).getStatusApp());
    }

    @Test
    public void editorBuyEntryToastsThePurchaseFailure() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        EditorActivity editor = editor(main).get();
        // Third toolbar item, seventh submenu entry; the id check that follows makes a reordered
        // menu fail here rather than later.
        MenuItem buy = menu(editor).getItem(2).getSubMenu().getItem(6);
        assertEquals(R.id.action_billing, buy.getItemId());
        assertTrue(buy.isVisible());

        menu(editor).performIdentifierAction(R.id.action_billing, 0);
        idle();
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        // After the failure the buy entry stays visible, since nothing was bought.
        assertTrue(buy.isVisible());
    }

    @Test
    public void adCounterLeftPastFourLoadsOnTheNextOpeningAndRestartsOnShow() throws Exception {
        // A session that ended inside the editor left the counter at 4 and no interstitial.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt("showAdd", 4).commit();
        // The counter is written with commit before the app starts, so MainActivity reads 4 on
        // creation.
        MainActivity main = startApp();
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        InterstitialAd ad = ad(main);
        // One editor opening moved the counter from 4 to 5 and loaded the interstitial.
        assertEquals(5, counter(main));
        assertTrue(ad.isLoaded());

        ActivityController<EditorActivity> c = editor(main);
        // Closing the editor shows the ad: the counter restarts at 0 and the ad no longer reads as
        // loaded.
        close(main, c);
        assertEquals(0, counter(main));
        assertFalse(ad.isLoaded());
    }
}
