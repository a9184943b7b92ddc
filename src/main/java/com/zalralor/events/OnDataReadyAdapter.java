/*
 * Data callback base with empty methods, so a listener overrides only what it needs.
 */
package com.zalralor.events;

public class OnDataReadyAdapter {
	
	public void onDataReady(Object data) {
	}
	
	public void onDataError(Exception e) {
	}
}
