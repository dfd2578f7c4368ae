package com.valvivo.ieepteacher.business_modules.live.IM;

import android.util.Log;

/**
 * Base worker. start() runs onStart, then onLiveProcImp with a sleep_ms pause between calls, then
 * onStop, all on one new thread.
 */
public class LiveAgent {
	boolean is_running;
	boolean is_stop_request;
	int sleep_ms = 1000,sleep_dec=0;

	public void start() {
		// While the old loop is still finishing after stop(), is_running is still true, so a new
		// start() is ignored.
		if (is_running) {
			return;
		}
		is_running = true;
		is_stop_request = false;	
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("show_live_agent", "live proc");
				onLiveProc();
			}
		});
		thread.start();
	}
	
	public void stop(){
		// Only sets a flag. The loop exits after the current step and its pause.
		is_stop_request=true;
	}
	protected void sleep( int ms) {
		try {
			Thread.sleep( ms);
		} catch (Exception e) {
			Log.d("show_live_agent:sleep", e.getLocalizedMessage());
		}
	}
	
	// sleeps one second at a time so a stop request is noticed early
	protected void sleepSeconds(int seconds) {
		if (seconds <= 0) {
			return;
		}
		int count = 0;
		while (true) {
			if (!is_running) {
				return;
			}
			if (is_stop_request) {
				return;
			}
			if (count >= seconds) {
				break;
			}
			sleep(1000);
			
			count += 1;
		}
	}

	protected void onStart(){
		
	}
	
	protected void onStop(){
		
	}
	
	protected void onLiveProcImp(){
		
	}
	
	private void onLiveProc() {
		onStart();
		while (true) {
			if (!is_running) {
				break;
			}
			if (is_stop_request) {
				break;
			}
			try {
				onLiveProcImp();
				if (this.sleep_ms > 0) {
					sleep( this.sleep_ms);
				}
			} catch (Exception ex) {
				// Pausing after a failure keeps a step that keeps throwing from spinning the
				// thread.
				sleep(1000);
				Log.d("show_live_agent:LProc", ex.getLocalizedMessage());
			}
		}
		this.onStop();
		// Cleared after onStop, so start() cannot run again during cleanup.
		this.is_running = false;
	}

}
