/*
 * Selection state for up to four zones. All zones start enabled, only the first is on by default,
 * and every pick starts at 0. selectedZone and pendingSeat start at -1.
 */
package com.syvivio.upixarena.Views;

public final class SeatSelection {
    public int selectedZone = -1;
    public final boolean[] zoneEnabled = new boolean[]{true, true, true, true};
    public final boolean[] zoneDefault = new boolean[]{true, false, false, false};
    public final int[] pickIndex = new int[]{0, 0, 0, 0};
    public int pendingSeat = -1;
    public int selectionStep = 0;
}
