// Stand-in for the preference-activity fork (not served): one navigation entry, read from a <header> element.
package de.fennolio.android.preference.activity;

public class PreferenceHeader {
    CharSequence title;
    int iconId;
    String fragment;

    public void setTitle(CharSequence title) { this.title = title; }

    public void setIconId(int iconId) { this.iconId = iconId; }
}
