// Stands in for Google Analytics (com.google.android.gms.analytics): builds hits as plain maps of
// parameters for the Tracker stand-in.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Hits carry these plain keys in this stub; the library's built maps use its own '&'-prefixed
     * parameter keys instead.
     */
    public static final String HIT_TYPE = "hitType";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";
    public static final String VALUE = "value";

    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put(HIT_TYPE, hitType);
        }

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set(CATEGORY, category);
        }

        public EventBuilder setAction(String action) {
            return set(ACTION, action);
        }

        public EventBuilder setLabel(String label) {
            return set(LABEL, label);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {

        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set(CATEGORY, category);
        }

        /**
         * The time in milliseconds.
         */
        public TimingBuilder setValue(long value) {
            return set(VALUE, String.valueOf(value));
        }

        public TimingBuilder setLabel(String label) {
            return set(LABEL, label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
