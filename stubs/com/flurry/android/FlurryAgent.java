// Stand-in for the Flurry analytics library (not served): logged events go nowhere.
package com.flurry.android;

import java.util.Map;

public final class FlurryAgent {

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
