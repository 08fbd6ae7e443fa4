package com.syvivio.upixarena.Model;

/**
 * One seat descriptor of a Tribune: its label and the values the user can pick. A value may carry
 * '#' marks, which are stripped when it is saved.
 */
public final class Zone {
    public String mLabelZone;
    public String[] mValeurs;
}
