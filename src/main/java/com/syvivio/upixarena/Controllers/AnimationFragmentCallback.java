/*
 * Receives animation and banner choices by number, plus first-load, clock, statistics and
 * navigation requests.
 */
package com.syvivio.upixarena.Controllers;

public interface AnimationFragmentCallback {
 
	boolean AnimationFragFirstLoad();
	void onAnimationSelected(int animNum);
	void onBannerSelected(int banNum);
	void SelectEventFirst();
	
	void updateAnimationClock();
	void getStatistics();
	
	void backToEventFrag();

}
