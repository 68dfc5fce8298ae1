/*
 * Splash activity that fixes the screen orientation by device type, makes sure
 * VideoIPMobileService is running, and then opens VideoGateActivity and closes itself. If the
 * service is not ready yet, it is started as a foreground service on Android O and later, or as a
 * plain service before that. A background thread then checks isReady every 100 ms and hands
 * control back to the main thread through the Handler.
 */
package br.com.pelretra.videogate.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.integration.VideoIPMobileService;

public class VideoGateLauncherActivity extends Activity {
	private Handler mHandler;
	private ServiceWaitThread mThread;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.launcher);
		// Created on the main thread before either path can reach onServiceReady, which posts to
		// it; posts therefore run on the main thread.
		mHandler = new Handler();
		if (VideoIPMobileService.isReady()) {
			// Service is already running, launch app right now
			onServiceReady();
		}
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(android.content.Intent.ACTION_MAIN).setClass(this, VideoIPMobileService.class));
			}
			else {
				startService(new Intent(android.content.Intent.ACTION_MAIN).setClass(this, VideoIPMobileService.class));
			}			
			mThread = new ServiceWaitThread();
			mThread.start();
		}		
	}

	/**
	 * Called when the VideoIPMobileService is ready.
	 */	
	protected void onServiceReady() {
		// Registered before launching, so incoming calls bring up VideoGateActivity.
		VideoIPMobileService.getInstance().setActivityToLaunchOnIncomingReceived(VideoGateActivity.class);
		final Class<?> classToStart = VideoGateActivity.class;
				
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				// Passes the launcher intent's data URI on to the next activity, then finish
				// removes the launcher from the back stack.
				startActivity(new Intent().setClass(VideoGateLauncherActivity.this, classToStart).setData(getIntent().getData()));
				finish();
			}
		}, 1000);		
	}
	
	
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!VideoIPMobileService.isReady()) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the thread with an unchecked exception, so onServiceReady
					// is never posted.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}

			// onServiceReady touches the activity, so it is sent to the main thread instead of
			// being run on this worker thread.
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					onServiceReady();					
				}
			});
			mThread = null;
		}
	}	
}
