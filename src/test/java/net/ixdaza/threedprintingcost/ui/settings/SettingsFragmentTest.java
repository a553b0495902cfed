/*
 * Robolectric tests drive the settings screen through a MainActivity set up anew for each test.
 * They click preferences by key and check the activity the click started or the toast shown
 * afterwards. Callbacks such as BillingClient's answers run on the main looper, so clicks idle it
 * before anything is checked. BillingClient's purchase switch is static and shared across tests,
 * so it is reset after each one. Chosen settings persist in MainActivity's static prefs, which the
 * language and premium tests read directly.
 */
package net.ixdaza.threedprintingcost.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;

import net.ixdaza.threedprintingcost.MainActivity;
import net.ixdaza.threedprintingcost.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.ixdaza.threedprintingcost") // so that its clock is Robolectric's
public class SettingsFragmentTest {

    /**
     * The store page's web address: the rate test expects it as the fallback, and the share text
     * ends with it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=net.ixdaza.threedprintingcost";

    /**
     * JUnit makes a new test instance per method, so each test gets its own created, started,
     * resumed and visible activity.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void closeStore() {
        // The switch is static and outlives the test instance, so without this reset a test that
        // bought could let later tests buy too.
        BillingClient.letPurchasesThrough(false);
    }

    private static Preference preference(ActivityController<MainActivity> activity, String key) {
        // Looks the preference up in the fragment MainActivity placed in android.R.id.content; an
        // unknown key yields null and fails at the caller.
        return ((SettingsFragment) activity.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private Intent click(String key) {
        preference(main, key).performClick();
        // Runs every task queued on the main looper, so posted callbacks finish before results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the next started activity, or null if none was started; the buy tests ignore it for
        // that reason.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void assertVideoOnResume(int rawVideo) {
        main.pause().resume();
        assertEquals("android.resource://net.ixdaza.threedprintingcost/" + rawVideo,
                shadowOf((android.widget.VideoView) ShadowToast.getLatestToast().getView()).getVideoPath());
    }

    @Test
    public void opensTheSettingsScreen() {
        assertEquals("Version:      1.1.2", preference(main, "txt_viewVersion").getTitle());
        assertEquals("3D Printing Cost Calculator", preference(main, "app_applicationName").getTitle());
        assertEquals("en", ((ListPreference) preference(main, "language")).getValue());
        // Hidden in English; the Arabic test below expects it visible after switching.
        assertFalse(preference(main, "btn_khamsat").isVisible());
    }

    @Test
    public void choosingArabicRecreatesTheScreenInArabicAndTheCurrentLanguageChangesNothing() {
        // Reselecting the language already in use must not write the lang key.
        preference(main, "language").callChangeListener("en");
        assertFalse(MainActivity.prefs.contains("lang"));

        preference(main, "language").callChangeListener("ar");
        // Idling lets the recreation run, so the same lookup then reaches the new fragment with
        // Arabic titles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ar", MainActivity.prefs.getString("lang", null));
        assertEquals("الإصدار:      1.1.2", preference(main, "txt_viewVersion").getTitle());
        assertTrue(preference(main, "btn_khamsat").isVisible());
    }

    @Test
    public void eachLinkOpensItsOwnAddress() {
        // Each entry is key:host; for example, github:github clicks btn_github and expects the
        // opened URI's host to contain github.
        for (String link : new String[] {"addNewLang:transifex", "github:github", "facebook:facebook", "freelancer:freelancer", "khamsat:khamsat"}) {
            Intent intent = click("btn_" + link.split(":")[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getData().getHost().contains(link.split(":")[1]));
        }
    }

    @Test
    public void rateOpensTheStoreAppElseItsWebAddress() {
        // With activity checks off, the market: intent counts as started even though nothing
        // handles it.
        assertEquals("market://details?id=net.ixdaza.threedprintingcost", click("btn_rateAppOnPlayStore").getDataString());

        // Once checks are on and only the web address resolves, starting market: fails, so the
        // click must fall back to STORE.
        shadowOf(main.get().getApplication()).checkActivities(true);
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), new ResolveInfo());
        assertEquals(STORE, click("btn_rateAppOnPlayStore").getDataString());
    }

    @Test
    public void shareSendsTheStoreAddressThenShowsPleaseShareWithinTenSecondsElseThanks() {
        // The started intent carries the actual share intent in EXTRA_INTENT, as a chooser does.
        Intent share = click("btn_shareThisApp").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Calculate what your 3D prints cost: " + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
        // Resuming with no time passed since sharing expects please_share.
        assertVideoOnResume(R.raw.please_share);

        click("btn_shareThisApp");
        // Eleven seconds is past the ten-second window in the test's name, so thanks_share is
        // expected on resume.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertVideoOnResume(R.raw.thanks_share);
    }

    @Test
    public void buyingUnpaidLeavesPremiumOffAndAPurchaseSavesItForTheNextStart() {
        // With purchases not let through, BillingClient answers USER_CANCELED with no purchase, so
        // premium stays off and no_money plays.
        click("btn_buyPremiumVersion");
        assertFalse(MainActivity.isPremiumVersion());
        assertVideoOnResume(R.raw.no_money);

        BillingClient.letPurchasesThrough(true);
        // Now the flow answers OK with one purchase; premium is saved, the button is disabled and
        // retitled, and a fresh activity reading the same prefs hides it.
        click("btn_buyPremiumVersion");
        assertTrue(MainActivity.isPremiumVersion());
        assertFalse(preference(main, "btn_buyPremiumVersion").isEnabled());
        assertEquals(main.get().getString(R.string.app_restartAppMsgPremium), preference(main, "btn_buyPremiumVersion").getTitle());
        assertVideoOnResume(R.raw.thanks_money);
        assertFalse(preference(Robolectric.buildActivity(MainActivity.class).setup(), "btn_buyPremiumVersion").isVisible());
    }

    @Test
    public void buyingBeforeTheStoreIsReadySaysSo() {
        // Unlike main, this activity stops after start without being resumed, which is the case
        // the test treats as the store not yet being ready.
        ActivityController<MainActivity> starting = Robolectric.buildActivity(MainActivity.class).create().start();
        preference(starting, "btn_buyPremiumVersion").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(starting.get().getString(R.string.app_billingProblemMessage), ShadowToast.getTextOfLatestToast());
    }
}
