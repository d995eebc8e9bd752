package com.IxneNo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

/**
 * Counts started activities so that foreground and background changes are reported once per
 * transition, not once per activity.
 */
public class AndromoApplication extends AirBopApplication
{
	/**
	 * Listener notified when the application moves between foreground and background.
	 */
	public static interface ForegroundListener { void onForegroundChanged(boolean inForeground); }
	/**
	 * The foreground listener for this application.
	 */
	public static ForegroundListener foregroundListener;

	/**
	 * The number of started activities.
	 */
	public int activeActivityCount = 0;

	/**
	 * Get the application context.
	 * @return a global application context
	 */
	public static Context getAppContext()
	{
		// Null until onCreate has run.
		return appContext;
	}

	/**
	 * Passes the application's foreground or background state on.
	 * @param inForeground true when the application is in the foreground
	 */
	static void notifyForegroundState(boolean inForeground)
	{
		if (inForeground)
		{
			AppVisibilityHandler.onAppForeground();
		} else
		{
			AppVisibilityHandler.onAppBackground(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// MultiDex.install must run here, before onCreate, so classes in secondary dex files can
		// be loaded later.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		foregroundListener = AndromoApplication::notifyForegroundState;

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public final void onActivityCreated(Activity activity, Bundle bundle)
			{

			}

			public final void onActivityDestroyed(Activity activity)
			{

			}

			public final void onActivityPaused(Activity activity)
			{

			}

			public final void onActivityResumed(Activity activity)
			{

			}

			public final void onActivitySaveInstanceState(Activity activity, Bundle bundle)
			{

			}

			public final void onActivityStarted(Activity activity)
			{
				AndromoApplication.this.activeActivityCount++;
				// The count going from 0 to 1 means the app has just come to the foreground.
				if (AndromoApplication.this.activeActivityCount == 1)
				{
					if (AndromoApplication.foregroundListener != null)
					{
						AndromoApplication.foregroundListener.onForegroundChanged(true);
					}
				}
			}

			public final void onActivityStopped(Activity activity)
			{
				AndromoApplication.this.activeActivityCount--;
				// Back at 0, no activity is started, so the app is in the background. Moving
				// between activities keeps the count above 0, because the new one starts before
				// the old one stops.
				if (AndromoApplication.this.activeActivityCount == 0)
				{
					if (AndromoApplication.foregroundListener != null)
					{
						AndromoApplication.foregroundListener.onForegroundChanged(false);
					}
				}
			}
		});


		resources = getResources();
		appContext = getApplicationContext();

		SdkInitializer.initialize();

		AnalyticsInitializer.initialize(this);

		// Configure the rating prompt, then record the install date and count this launch.
		AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(2).setMessage(R.string.rate_popup_text).monitor();
	}

	private static Resources resources;

	private static Context appContext;

}
