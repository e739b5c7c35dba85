// Stand-in for Google Play services analytics (the real client needs the Google Play services app): hits are plain maps of "&"-keyed parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();
        private int products;
        private int impressions;

        @SuppressWarnings("unchecked")
        private T putAll(String prefix, Map<String, String> values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                params.put(prefix + e.getKey(), e.getValue());
            }
            return (T) this;
        }

        public T set(String key, String value) {
            return putAll("", Collections.singletonMap(key, value));
        }

        public T setProductAction(ProductAction action) {
            return putAll("", action.params);
        }

        public T addProduct(Product product) {
            return putAll("&pr" + (++products), product.params);
        }

        /**
         * Each call opens a new impression list with its own number and puts its product at pi1,
         * so two products sent under one list name land in two lists. The Google Analytics library
         * groups impressions by list name instead, so it would give &il1nm once with &il1pi1 and
         * &il1pi2.
         */
        public T addImpression(Product product, String listName) {
            set("&il" + (++impressions) + "nm", listName);
            return putAll("&il" + impressions + "pi1", product.params);
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T setCustomMetric(int index, float metric) {
            return set("&cm" + index, String.valueOf(metric));
        }

        /** Takes the utm_* parameters of a URL or query string as campaign parameters. */
        public T setCampaignParamsFromUrl(String url) {
            Map<String, String> campaign = new HashMap<>();
            String[] keys = {"utm_source", "&cs", "utm_medium", "&cm", "utm_campaign", "&cn", "utm_content", "&cc", "utm_term", "&ck"};
            for (String pair : url == null ? new String[0] : url.substring(url.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                for (int i = 0; i < keys.length; i += 2) {
                    if (kv.length == 2 && keys[i].equals(kv[0])) campaign.put(keys[i + 1], kv[1]);
                }
            }
            return putAll("", campaign);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", String.valueOf(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
