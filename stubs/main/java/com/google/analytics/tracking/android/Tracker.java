/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It holds only the members
 * the app calls and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

/**
 * Both methods discard their arguments, unlike the real Tracker.
 */
public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendTransaction(Transaction transaction) {
	}
}
