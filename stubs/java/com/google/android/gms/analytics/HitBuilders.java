// Stand-in for the Google Analytics hit builders of play-services-analytics, whose implementation
// is not served to this build. Builders only produce field maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hit builders stand-in: each nested builder produces a map of hit fields.
 */
public class HitBuilders {

    /** Event hit builder (category "&ec", action "&ea"). */
    public static class EventBuilder {

        private final Map<String, String> fields = new HashMap<String, String>();

        /** Creates an empty event hit builder. */
        public EventBuilder() {
        }

        /**
         * Sets the event category.
         *
         * @param category the category
         * @return this builder
         */
        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        /**
         * Sets the event action.
         *
         * @param action the action
         * @return this builder
         */
        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        /**
         * Builds the hit.
         *
         * @return a new map with the fields set so far plus "&t" -> "event"
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(fields);
            hit.put("&t", "event");
            return hit;
        }
    }

    /** Screen view hit builder. */
    public static class ScreenViewBuilder {

        /** Creates a screen view hit builder. */
        public ScreenViewBuilder() {
        }

        /**
         * Builds the hit.
         *
         * @return a new map with "&t" -> "screenview"
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
