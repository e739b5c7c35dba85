/*
 * Sends analytics events to a Google Analytics tracker and a Piwik tracker, both held in static
 * fields that init fills. Events are named through Category and Action wrappers whose toString is
 * the text sent, and they travel as Google hit maps that are also translated into Piwik event
 * parameters. setReferrer copies the stored referrer, the cached user id and the referral visitor
 * id onto the trackers, and createEvent adds campaign parameters taken from that referrer.
 * Commercial records a checkout in progress: each update stores it as a JSON preference and then
 * sends ecommerce screen-view hits whose content depends on the step reached. init must run before
 * events are sent.
 */
package com.beldenix.logging;

import android.content.Context;

import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;
import com.beldenix.util.ApplicationBuildVersion;
import com.beldenix.util.Validator;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.UUID;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.QueryParams;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;

public class ReporterHelper {
    /**
     * Null until init runs.
     */
    private static com.google.android.gms.analytics.Tracker tracker;
    /**
     * Stays null when init cannot build the Piwik tracker; every Piwik use checks for this.
     */
    private static Tracker piwikTracker;
    /**
     * Last referrer read from storage; createEvent parses campaign parameters from it.
     */
    private static String referrer;

    /**
     * Starts a new checkout with a random transaction id at step 0; update stores it but sends no
     * hit, since hits need a step above 0.
     */
    public static void startNewCommercial(Context context) {
        Commercial commercial = new Commercial();
        commercial.transactionId = UUID.randomUUID().toString();
        commercial.step = 0;
        commercial.update(context);
    }

    public static Commercial getCurrentCommercial(Context context) {
        // Reads back the JSON that Commercial.update stores under the class's canonical name.
        return BeldenixOperation.getJsonPreference(context, Commercial.class
                .getCanonicalName(), Commercial.class, true);
    }

    /**
     * Reporters init
     */
    public static void init(Context context) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        tracker = googleAnalytics.newTracker(R.xml.google_analytics);

        // If the Piwik tracker cannot be built, the exception is logged and only Piwik stays
        // unset; the Google tracker is already in place.
        try {
            Piwik piwik = Piwik.getInstance(context);
            piwikTracker = piwik.newTracker("http://stats.example", 3);
            piwikTracker.setApplicationDomain("Android " + ApplicationBuildVersion.getVersionName(context));
        } catch (MalformedURLException e) {
            L.e(e);
        }
        // Runs last so the referrer and ids go onto the trackers just created.
        setReferrer(context);
    }

    /**
     * Referrer update
     */
    public static void updateReferrer(Context context, String param) {
        // Stores the new value first, because setReferrer reads it back from storage.
        BeldenixOperation.setReferrer(context, param);
        setReferrer(context);
    }

    public static void setReferrer(Context context) {
        referrer = BeldenixOperation.getReferrer(context);
        // When cached user data exists, its id becomes the user id in Piwik and the client id in
        // Google Analytics.
        GetUserData.Response userInfoDroid = GetUserData.cached(context);

        if ((piwikTracker != null) && (userInfoDroid != null)) {
            piwikTracker.setUserId(userInfoDroid.id);
        }

        if ((tracker != null) && (userInfoDroid != null)) {
            tracker.setClientId(userInfoDroid.id);
        }

        if (referrer != null) {
            L.d("Set referrer to %s", referrer);
            // When the referral info has a visitor id, it becomes the Piwik visitor id and is
            // passed to the Google tracker's setReferrer.
            BeldenixInstallReffererReceiver.RefferalInfo refferalInfo = BeldenixOperation.getRefferal(context);
            if ((piwikTracker != null) && (refferalInfo != null) && !Validator.isEmpty(refferalInfo.getPk_visitor())) {
                piwikTracker.setVisitorId(refferalInfo.getPk_visitor());
            }
            if ((refferalInfo != null) && !Validator.isEmpty(refferalInfo.getPk_visitor())) {
                tracker.setReferrer(refferalInfo.getPk_visitor());
            }
        }
    }


    /**
     * Event with action, without label
     */
    public static void event(Category category, Action action) {
        event(category, action, null, null);
    }

    /**
     * Event with action and label as string
     */
    public static void event(Category category, Action action, String label) {
        event(category, action, label, null);
    }

    /**
     * Event with action, label as string and value as Long
     */
    public static void event(Category category, Action action, String label, Long value) {
        // Builds the Google hit map, then shares the map-based path with callers who build maps
        // themselves.
        event(createEvent(category, action, label, value).build());
    }

    /**
     * Simple event with constructed HashMaps
     */
    public static void event(Map<String, String> params) {
        // The map goes to Google unchanged; for Piwik the Google keys &ec, &ea, &el and &ev are
        // mapped to event category, action, name and value, and any absent key is left unset.
        tracker.send(params);
        if (piwikTracker != null) {
            TrackMe mapPiwik = new TrackMe();
            if (params.containsKey("&ec")) {
                mapPiwik.set(QueryParams.EVENT_CATEGORY, params.get("&ec"));
            }
            if (params.containsKey("&ea")) {
                mapPiwik.set(QueryParams.EVENT_ACTION, params.get("&ea"));
            }
            if (params.containsKey("&el")) {
                mapPiwik.set(QueryParams.EVENT_NAME, params.get("&el"));
            }
            if (params.containsKey("&ev")) {
                mapPiwik.set(QueryParams.EVENT_VALUE, params.get("&ev"));
            }
            piwikTracker.track(mapPiwik);
        }

        // In debug mode the map is logged one "key = value" line per entry.
        if (BeldenixApplication.DEBUG_MODE) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : params.keySet()) {
                stringBuilder.append(String.format("%s = %s\n", s, params.get(s)));
            }
            L.d("Analytics event:\n" + stringBuilder.toString());
        }
    }

    /**
     * Constructs event builder
     */
    public static HitBuilders.EventBuilder createEvent(Category category, Action action, String label, Long value) {
        // E.g. Auth with Register and no label or value gives category "Auth" and action
        // "Register" plus campaign parameters from the stored referrer, with no label or value
        // set.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setAction(action.toString())
                    .setCategory(category.toString())
                    .setCampaignParamsFromUrl(referrer);

            if (label != null) {
                eventBuilder = eventBuilder.setLabel(label);
            }

            if (value != null) {
                eventBuilder = eventBuilder.setValue(value);
            }
        return eventBuilder;
    }

    /**
     * The constructor is private, so only the instances below exist; toString returns the text
     * that is sent.
     */
    public static final class Category {

        public static final Category Call = new Category("Call");
        public static final Category Auth = new Category("Auth");
        public static final Category Balance = new Category("Balance");
        public static final Category DIDs = new Category("DIDs");
        public static final Category OutboundSMS = new Category("OutboundSMS");
        public static final Category OutboundSMSError = new Category("OutboundSMS");
        public static final Category Application = new Category("Application");
        public static final Category RewardedVideo = new Category("RewardedVideo");
        private final String toString;

        private Category(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }




    /**
     * The constructor is private, but buildSpecial can make extra instances. The text sent is the
     * constructor argument, not the field name; e.g. PayIntent is sent as "Method".
     */
    public static class Action {
        public static final Action Social = new Action("Social");
        public static final Action Register = new Action("Register");
        public static final Action Confirm = new Action("Confirm");
        public static final Action Success = new Action("Success");
        public static final Action SuccessDID = new Action("SuccessDID");
        public static final Action SuccessBalance = new Action("SuccessBalance");
        public static final Action Fail = new Action("Fail");
        public static final Action Send = new Action("Send");
        public static final Action FailDID = new Action("FailDID");
        public static final Action FailBalance = new Action("FailBalance");
        public static final Action ForgotIntent = new Action("ForgotIntent");
        public static final Action Forgot = new Action("Forgot");
        public static final Action NoSMS = new Action("NoSMS");
        public static final Action Demo = new Action("Demo");
        public static final Action Refill = new Action("Refill");
        public static final Action PayIntent = new Action("Method");
        public static final Action Change = new Action("");
        public static final Action BuyIntent = new Action("BuyIntent");
        public static final Action BuyType = new Action("BuyType");
        public static final Action BuyCountry = new Action("BuyCountry");
        public static final Action BuyArea = new Action("BuyArea");
        public static final Action BuyNumber = new Action("BuyNumber");
        public static final Action BuyPeriod = new Action("BuyPeriod");
        public static final Action Settings = new Action("Settings");
        public static final Action Basket = new Action("Basket");
        public static final Action ShowButton = new Action("ShowButton");
        public static final Action Error = new Action("Error");
        public static final Action Start = new Action("Start");
        public static final Action Click = new Action("Click");
        public static final Action Closed = new Action("Closed");
        public static final Action Completed = new Action("Completed");
        public static final Action SupportOffer = new Action("Support Offer");
        public static final Action Rate = new Action("Rate");
        public static final Action Choice = new Action("Choice");
        public static final Action Inbound = new Action("Inbound");
        public static final Action InboundResult = new Action("InboundResult");
        public static final Action OutboundCallerId = new Action("OutboundCallerId");
        public static final Action Outbound = new Action("Outbound");
        public static final Action OutboundResult = new Action("OutboundResult");
        public static final Action Quality = new Action("Quality");
        public static final Action ShareIntent = new Action("ShareIntent");
        public static final Action SharedWith = new Action("SharedWith");
        public static final Action CallerIdIntent = new Action("CallerIdIntent");
        public static final Action CallerIdResult = new Action("CallerIdResult");
        public static final Action Statistics = new Action("Statistics");
        public static final Action Support = new Action("Support");
        public static final Action Launch = new Action("Launch");


        private final String toString;

        private Action(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }

        /**
         * Makes an Action with any text, for events outside the fixed set.
         */
        public static Action buildSpecial(String s) {
            return new Action(s);
        }
    }

    /**
     * Checkout state filled in step by step; the step decides which fields are reported.
     */
    public static class Commercial {
        public String transactionId;
        public float price;
        public String country;

        public DID.Feature type;
        /**
         * update unboxes this in comparisons, so it must be set before update runs.
         */
        public Integer step;

        public void update(Context context) {
            // Stored before any reporting, so getCurrentCommercial returns this state even when no
            // hit is sent.
            BeldenixOperation.setJsonPreference(context, Commercial.class.getCanonicalName(), this);

            Product product = new Product();
            product.setQuantity(1);
            // Step thresholds: 1 adds the name of type, 2 adds country as the id, 4 adds the
            // price; e.g. step 3 reports name and id but no price.
            if (step >= 1) {
                product.setName(type.name());
            }

            if (step >= 2) {
                product.setId(country);
            }

            if (step >= 4) {
                product.setPrice(price);
            }

            // Nothing is sent at step 0 or before init has created the tracker.
            if ((tracker != null) && (step > 0)) {
                ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT);
                productAction.setTransactionId(transactionId);
                productAction.setCheckoutStep(step);

                // A checkout hit that carries the transaction id and step, with the "&cd"
                // parameter set to "BuyNumber".
                HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(productAction)
                    .addProduct(product)
                    .set("&cd", ReporterHelper.Action.BuyNumber.toString());
                Map<String, String> build = screenViewBuilder.build();
                L.d("Report commercial event " + build.toString());
                tracker.send(build);


                // Step 3 also sends a detail hit that lists the product as an impression in
                // "Search Results".
                if (step == 3) {
                    ProductAction productAction2 = new ProductAction(ProductAction.ACTION_DETAIL);
                    productAction2.setTransactionId(transactionId);
                    product.setQuantity(1);
                    HitBuilders.ScreenViewBuilder screenViewBuilder2 = new HitBuilders.ScreenViewBuilder()
                        .setProductAction(productAction2)
                        .addProduct(product)
                        .addImpression(product, "Search Results");
                    screenViewBuilder2.set("&cd", ReporterHelper.Action.BuyNumber.toString());
                    tracker.send(screenViewBuilder2.build());
                }

                // Step 6 also sends an add hit for the same product.
                if (step == 6) {
                    ProductAction productAction2 = new ProductAction(ProductAction.ACTION_ADD);
                    productAction2.setTransactionId(transactionId);
                    product.setQuantity(1);
                    HitBuilders.ScreenViewBuilder screenViewBuilder2 = new HitBuilders.ScreenViewBuilder()
                        .setProductAction(productAction2)
                        .addProduct(product);
                    screenViewBuilder2.set("&cd", ReporterHelper.Action.BuyNumber.toString());
                    tracker.send(screenViewBuilder2.build());
                }
            }

        }
    }
}
