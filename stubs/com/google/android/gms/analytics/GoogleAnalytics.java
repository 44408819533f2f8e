// Stand-in for Google Analytics (not served): only a field of this type is declared (MainMenu); it sends nothing.
package com.google.android.gms.analytics;

public class GoogleAnalytics {
    private GoogleAnalytics() {}
}
