/*
 * Receives a chosen seat letter, an animation-screen navigation request and seatSeekBar0.
 */
package com.syvivio.upixarena.Controllers;

public interface SeatSelectionCallback {
 
	void onSeatSelected(String seatLetter);
	void SeatGotoAnimationFragment();
	void seatSeekBar0();
	
}
