// Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders,
// obfuscated as "c"), which are not available in this build. Builders only produce field maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hit builders stand-in: each nested builder produces a map of hit fields.
 */
public class c {

    /** Event hit builder (category "&ec", action "&ea"). */
    public static class a {

        private final Map<String, String> fields = new HashMap<String, String>();

        /** Creates an empty event hit builder. */
        public a() {
        }

        /**
         * Sets the event category.
         *
         * @param category the category
         * @return this builder
         */
        public a a(String category) {
            fields.put("&ec", category);
            return this;
        }

        /**
         * Sets the event action.
         *
         * @param action the action
         * @return this builder
         */
        public a b(String action) {
            fields.put("&ea", action);
            return this;
        }

        /**
         * Builds the hit.
         *
         * @return a new map with the fields set so far plus "&t" -> "event"
         */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>(fields);
            hit.put("&t", "event");
            return hit;
        }
    }

    /** Screen view hit builder. */
    public static class c_2 {

        /** Creates a screen view hit builder. */
        public c_2() {
        }

        /**
         * Builds the hit.
         *
         * @return a new map with "&t" -> "screenview"
         */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
