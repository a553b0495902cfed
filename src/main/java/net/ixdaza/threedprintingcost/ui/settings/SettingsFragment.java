/*
 * Builds the settings screen from a preference XML resource and wires its entries to store, share
 * and external-link intents, a language switch, and a premium in-app purchase through the Play
 * Billing client. onCreatePreferences sets up every handler and starts the billing connection. The
 * buy handler queries product details and launches the purchase flow, and the purchases listener
 * records success in MainActivity.prefs. The share handler and the billing callbacks set the
 * shared field stateShareAndBuy before the user leaves the screen. On return, onResume reads it to
 * pick a short video shown in a toast, then resets it.
 */
package net.ixdaza.threedprintingcost.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.collection.ArrayMap;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

import net.ixdaza.threedprintingcost.MainActivity;
import net.ixdaza.threedprintingcost.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Kept as a field so the purchase callback can disable and retitle the button after a
     * successful purchase.
     */
    private Preference btn_premiumUpgrade;
    private BillingClient billingClient;
    /**
     * Wall-clock milliseconds of the last share click; onResume compares it with the current time
     * to judge how long the user was away, then resets it to 0.
     */
    long previousShareTime;
    /**
     * 0 means nothing pending, 1 a share was started, 2 a share counted as done, 3 a purchase flow
     * was launched, and 4 a purchase completed; onResume maps 1 to 4 onto videos.
     */
    private int stateShareAndBuy = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);

        // Captured once, so the change listener compares against the language in effect when the
        // screen was built.
        final String curLang = MainActivity.getLocale();

        // Appends a fixed version string to the title text loaded from XML.
        findPreference("txt_viewVersion").setTitle(findPreference("txt_viewVersion").getTitle() + ":      1.1.2");
        findPreference("app_applicationName").setTitle("3D Printing Cost Calculator");

        Preference btn_khamsat = findPreference("btn_khamsat");
        btn_khamsat.setOnPreferenceClickListener(new openLink());
        // This link entry stays visible only under the "ar" locale.
        if (!MainActivity.getLocale().equals("ar"))
            btn_khamsat.setVisible(false);

        ArrayMap<String, String> langCodeAndName = new ArrayMap<>();
        langCodeAndName.put("ar", "عربي");
        langCodeAndName.put("en", "English");

        ListPreference listPreference = findPreference("language");
        // A failure while applying the stored locale is only printed, so the remaining preferences
        // are still wired below.
        try {
            listPreference.setValue(MainActivity.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only a different language is saved under "lang" and triggers a rebuild; picking
                // the current one changes nothing. Returning true lets the ListPreference keep the
                // new value as well.
                if (!newValue.equals(curLang)) {
                    MainActivity.prefs.edit().putString("lang", newValue.toString()).apply();
                    try {
                        // recreate rebuilds the activity so the new locale applies; if this
                        // throws, the user is asked to restart the app instead.
                        getActivity().recreate();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), getString(R.string.please_restart_application), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
        // These entries share openLink, which chooses the URL from a substring of the preference
        // key.
        findPreference("btn_addNewLang").setOnPreferenceClickListener(new openLink());
        findPreference("btn_github").setOnPreferenceClickListener(new openLink());
        findPreference("btn_facebook").setOnPreferenceClickListener(new openLink());
        findPreference("btn_freelancer").setOnPreferenceClickListener(new openLink());

        btn_premiumUpgrade = findPreference("btn_buyPremiumVersion");
        // Hidden once the app reports premium, so only non-premium users see the upgrade entry.
        btn_premiumUpgrade.setVisible(!MainActivity.isPremiumVersion());
        btn_premiumUpgrade.setOnPreferenceClickListener(new buyPremiumVersion());

        findPreference("btn_rateAppOnPlayStore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String appPackageName = getActivity().getPackageName();
                try {
                    // Tries the store app's market URI first; if no activity handles that scheme,
                    // the catch opens the web listing for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return false;
            }
        });

        findPreference("btn_shareThisApp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String appPackageName = getActivity().getPackageName();
                // Marks a share in progress so onResume reacts when the user comes back from the
                // chooser.
                stateShareAndBuy = 1;
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The "%1" placeholder in the string resource is replaced by the store web link
                // for this package.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_textShareThisApp).replace("%1", "https://play.google.com/store/apps/details?id=" + appPackageName));
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Share 3D Printing App"));

                // Stamped after the chooser starts; onResume measures the time away from this
                // moment.
                previousShareTime = System.currentTimeMillis();
                return false;
            }
        });

        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Only a successful result with a non-null list is processed; otherwise
                        // stateShareAndBuy stays as the buy handler left it.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // Stores the premium flag under "premium_upgrade"; the button
                                    // is disabled and retitled with a restart message rather than
                                    // hidden.
                                    MainActivity.prefs.edit().putBoolean("premium_upgrade", true).apply();
                                    stateShareAndBuy = 4;
                                    btn_premiumUpgrade.setEnabled(false);
                                    btn_premiumUpgrade.setTitle(R.string.app_restartAppMsgPremium);
                                    // Consuming the token lets the in-app product be bought again;
                                    // the consume result is not checked.
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String s) {
                                        }
                                    });

                                    // Acknowledgement is requested only for purchases not yet
                                    // acknowledged; its result is ignored.
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // The setup result is not tracked; the buy handler calls the client directly when clicked.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a share or buy action set a nonzero state.
        if (stateShareAndBuy > 0) {
            // The old timestamp plus 9999 ms is compared to now, and the field is overwritten with
            // now in the same expression. Example: share at 1,000,000, resume at 1,012,000 gives
            // 1,009,999 < 1,012,000, so state 1 becomes 2 (thanks video). Resume at 1,005,000
            // keeps state 1 (please-share video). Only state 1 is ever promoted here.
            if (previousShareTime + 9999 < (previousShareTime = System.currentTimeMillis())) {
                if (stateShareAndBuy == 1)
                    stateShareAndBuy = 2;
            }
            Toast toast = new Toast(getContext());

            VideoView videoView = new VideoView(getContext());
            int rawVideo = 0;
            switch (stateShareAndBuy) {
                case 1:
                    rawVideo = R.raw.please_share;
                    break;
                case 2:
                    rawVideo = R.raw.thanks_share;
                    break;
                case 3:
                    rawVideo = R.raw.no_money;
                    break;
                case 4:
                    rawVideo = R.raw.thanks_money;
            }
            // Builds an android.resource URI from the package name and the raw resource id to play
            // the chosen clip.
            videoView.setVideoPath(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + rawVideo).toString());
            videoView.start();
            // The toast uses the VideoView as a custom view, centered and shown for the long
            // duration.
            toast.setView(videoView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // Reset on every resume, so each share or buy plays one video and later resumes show
        // nothing.
        stateShareAndBuy = 0;
        previousShareTime = 0;
    }

    private class openLink implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Each key is matched by a substring found after index 0, so "btn_github" matches
            // "github" at index 4.
            final String preferenceKey = preference.getKey();
            String url = null;
            if (preferenceKey.lastIndexOf("addNewLang") > 0) {
                url = "https://www.transifex.com/example-org/3d-printer-calculator";
            } else if (preferenceKey.lastIndexOf("khamsat") > 0) {
                url = "https://khamsat.com/user/example-user";
            } else if (preferenceKey.lastIndexOf("facebook") > 0) {
                url = "https://www.facebook.com/example.user";
            } else if (preferenceKey.lastIndexOf("github") > 0) {
                url = "https://github.com/ExampleOrg";
            } else if (preferenceKey.lastIndexOf("freelancer") > 0) {
                url = "https://www.freelancer.com/u/exampleuser";
            }
            // Opens the chosen URL with whatever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return false;
        }
    }

    private class buyPremiumVersion implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            // Asks for one in-app product id, "premium.upgrade"; the first returned detail drives
            // the purchase flow.
            List<String> skuList = Collections.singletonList("premium.upgrade");
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    // A null or empty detail list shows the billing-problem toast and launches no
                    // flow.
                    if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        billingClient.launchBillingFlow(getActivity(), flowParams);
                        // Set after launching, so returning without a purchase plays the no-money
                        // video. When onPurchasesUpdated runs first on success, it overwrites this
                        // with 4.
                        stateShareAndBuy = 3;

                    } else {
                        Toast.makeText(getContext(), R.string.app_billingProblemMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Returning false leaves the click not marked as handled by this listener; the
            // purchase work continues asynchronously in the callback above.
            return false;
        }
    }
}
