// Stand-in for the Google Analytics tracker (not served): only a field of this type is declared (MainMenu).
package com.google.android.gms.analytics;

public class Tracker {
    private Tracker() {}
}
