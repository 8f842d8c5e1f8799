/*
 * Coordinates a background Loader with whichever activity is currently attached, through one
 * static instance that tracks the current phase in `task`. Timers, battery changes, resume and
 * loader callbacks add events. While the mediator is WAITING or FAILED, runEvents folds all
 * pending events into a single next task, and startTask hands it to the loader. Work that touches
 * the activity goes into `app_notifications` and is posted one item at a time to the activity's
 * handler, and only while an activity is attached. Dialogs are built through DialogCreator so the
 * last one can be rebuilt after a pause. create must run first, because every other static method
 * dereferences `instance`.
 */
package com.brisalio.autour;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.common.collect.Lists;
import com.brisalio.autour.Loader.LoaderTask;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AdminDialog;
import com.brisalio.autour.dialogs.AutoUpdatingDialog;
import com.brisalio.autour.dialogs.Dialog;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.DownloadProgressDialog;
import com.brisalio.autour.dialogs.DownloadSetFilterDialog;
import com.brisalio.autour.dialogs.LanguageDialog;
import com.brisalio.autour.dialogs.MessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoaderMediator implements DialogListener, AutourIAP.DataSource {
	/**
	 * Gates the logging in create; other output goes through Debug.print regardless.
	 */
	private static final boolean DEBUG_LOADERMEDIATOR = true;

	private static LoaderMediator instance = null;
	/**
	 * Set to null by pause and restored by resume; queued UI runnables wait in `app_notifications`
	 * until it is non-null again.
	 */
	private AutourActivityBase app; // may be null!
	private Loader loader;

	/**
	 * Phase of the mediator. Events only run in WAITING or FAILED, so they accumulate during
	 * SNAPSHOT, WAITING_APP and DEVICE. During UPDATE they are dropped unless a restart is
	 * pending.
	 */
	public enum MediatorTask {
		SNAPSHOT,
		WAITING_APP,
		WAITING,
		DEVICE,
		UPDATE,
		FAILED
	}

	// events
	private boolean dataReady = false; 
	/**
	 * Set when create is called again to force a new snapshot. It lets addEvent accept events even
	 * during UPDATE and keeps loaderIsComplete from restarting the app. startTask(SNAPSHOT) clears
	 * it.
	 */
	private boolean restarting = false;
	private Handler handler = new Handler();

	/**
	 * A concurrent queue, because loader-side code adds entries while the handler thread polls
	 * them.
	 */
	private Queue<Runnable> app_notifications = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * The dialog last shown. Its `context` string is what isDialogVisible compares against, and it
	 * is used to rebuild the dialog after pause.
	 */
	private DialogCreator dialog_creator_last = null;

	private MediatorTask task = MediatorTask.SNAPSHOT;
	private PowerConnectionReceiver power = new PowerConnectionReceiver();

	// pending events waiting to be processed
	private List<IMediatorEvent> events = new ArrayList<LoaderMediator.IMediatorEvent>();

	/**
	 * Evaluated lazily in runEvents against the device that is active at that moment, not the one
	 * active when the event was queued.
	 */
	private interface IMediatorEvent {
		MediatorTask taskToStart(Device d);
	}

	// download progress state
	private long progress_bytes_last;
	/**
	 * Last progress values sent to the UI; showDownloadProgressDialog resets both to -1 so the
	 * next update always passes the throttle.
	 */
	private long progress_total_last;

	/**
	 * Repeating timer whose interval is in minutes; for example, 60 becomes 60 * 60 * 1000 =
	 * 3,600,000 ms.
	 */
	private abstract class Timer implements Runnable, IMediatorEvent {
		private long interval; 
		private long intervalMs() { return interval * 60 * 1000; }

		public void start(long interval) {
			this.interval = interval;
			handler.postDelayed(this, intervalMs());
		}

		public void stop() {
			handler.removeCallbacks(this);
		}

		public void run() {
			// Reposts itself before queuing its event, so the timer keeps firing until stop
			// removes the callback.
			handler.postDelayed(this, intervalMs());
			addEvent(this);
		}
	}
	private Timer deviceUpdateTimer = new Timer() {
		@Override public MediatorTask taskToStart(Device d) { return MediatorTask.DEVICE; }
	}; 
	private Timer chargeUpdateTimer = new Timer() {
		// Both charge timers always run; each one yields UPDATE only in its own charging state and
		// WAITING otherwise.
		@Override public MediatorTask taskToStart(Device d) { return isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING; }
	};
	private Timer noChargeUpdateTimer = new Timer() {
		@Override public MediatorTask taskToStart(Device d) { return isCharging() ? MediatorTask.WAITING : MediatorTask.UPDATE; }
	};
		
	// IAP: forward calls from IAP and maintain the instance  
	private AutourIAP iap = new AutourIAP(this);

	private boolean forceLanguageSelection;
	
	/**
	 * The first call builds the mediator, the battery receiver and the Loader, then starts the
	 * snapshot load; later calls can only request a restart.
	 */
	public static void create(boolean force_language_selection) {
		if (instance == null) {
			// create the loader
			instance = Autour.getApp().createLoaderMediator();
			// Sticky battery broadcasts feed PowerConnectionReceiver, which isCharging reads.
			IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
			Autour.getAndroidApplication().registerReceiver(instance.power, filter);
			instance.loader = new Loader(instance);
			
			instance.task = MediatorTask.SNAPSHOT;
			instance.loader.startTask(force_language_selection ? 
							LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE :
							LoaderTask.ENSURE_SNAPSHOT);
		}
		else synchronized (instance) {
			// unless we're starting, bail out; its too late to change the snapshot at this point
			if (!force_language_selection && instance.task != MediatorTask.FAILED)
				return;

			if (DEBUG_LOADERMEDIATOR)
				Log.i("loader", "dataReady = false: create()");
			instance.dataReady = false;
			instance.restarting = true;
			instance.forceLanguageSelection = force_language_selection;
			// A SNAPSHOT result overrides any UPDATE queued before it in runEvents, so the
			// snapshot reload wins unless a later DEVICE event displaces it.
			instance.addEvent(new IMediatorEvent() {
				@Override
				public MediatorTask taskToStart(Device d) {
					return MediatorTask.SNAPSHOT;
				}
			});
		}
	}

	public static void pause() {
		Debug.print("Pausing loader events");
		// Holding the instance lock while detaching keeps schedule_notifications from posting to
		// the outgoing activity.
		synchronized (instance) {
			instance.app = null;
		}

		// Close the dialog if there is one - we'll reopen it when we know which
		// which activity to attach it to
	    if (instance.dialog_creator_last != null)
	    {
	    	// Hides the dialog without clearing `dialog_creator_last`, so its creator survives for
	    	// the reopen below.
	    	instance.dialog_creator_last.dialog.hide();

	    	// set a reminder to reopen the dialog ourselves if the activity
	    	// does not come back in time
	    	instance.runOnUiThread(new Runnable() {
	    		@Override public void run() {
	    			if (instance.dialog_creator_last != null && 
	    					!instance.dialog_creator_last.dialog.isVisible()) 
	    				instance.dialog_creator_last.create().show();
	    		}
	    	});
	    }
	}

	public static void resume(AutourActivityBase app) {
		Debug.print("Resuming loader events");
		synchronized (instance) {
			instance.app = app;

			// Becomes UPDATE only if the active device asks for updates on resume; with no device
			// it is WAITING.
			instance.addEvent(new IMediatorEvent() { 
				@Override public MediatorTask taskToStart(Device d) {
					return d != null && d.is_update_on_resume() ? MediatorTask.UPDATE : MediatorTask.WAITING;
				} 
			});
		}
		
		// Flushes UI work that was queued while no activity was attached.
		instance.schedule_notifications();
	}

	public static void applicationIsLoaded() {
		// Leaves WAITING_APP. Entering WAITING starts the timers and runs the events that piled up
		// since loading finished.
		instance.startTask(MediatorTask.WAITING);
	}
	
	public static boolean isDataReady() {
		synchronized (instance) {
			return instance.dataReady; 
		}
	}

	public static AutourActivityBase getActivityContext() {
		return instance.app;
	}

	public static AutourIAP getIAP() {
		return instance.iap;
	}
	
	// private methods

	private synchronized void addEvent(IMediatorEvent t) {
		// Events that arrive during an update are discarded unless a restart is pending. In any
		// other non-waiting phase they are stored and run when the mediator next returns to
		// WAITING.
		if (task == MediatorTask.UPDATE && !restarting)
			return;

		events.add(t);

		if (task == MediatorTask.WAITING || task == MediatorTask.FAILED)
			runEvents();
	}
	
	private synchronized void runEvents() {
		assert task == MediatorTask.WAITING || task == MediatorTask.FAILED;
		
		// Precedence depends on order: SNAPSHOT and DEVICE each overwrite task_new, and UPDATE
		// applies only while task_new is still WAITING. For example, [DEVICE, UPDATE] gives
		// DEVICE, while [UPDATE, SNAPSHOT] gives SNAPSHOT.
		MediatorTask task_new = MediatorTask.WAITING;
		Device device = Datastore.get_active_device();
		
		// Collect the non-device events, to be kept if a device update runs first
		ArrayList<IMediatorEvent> events_reduced = new ArrayList<IMediatorEvent>(events.size());

		for (IMediatorEvent e: events) {
			MediatorTask mt = e.taskToStart(device);
			assert mt != MediatorTask.WAITING_APP;

			if (mt == MediatorTask.DEVICE) {
				task_new = MediatorTask.DEVICE;
				continue;
			}

			events_reduced.add(e);

			if ((mt == MediatorTask.UPDATE && task_new == MediatorTask.WAITING)
					|| (mt == MediatorTask.SNAPSHOT)) 
				task_new = mt;
		}

		// Only keep the remaining events if a device update is started
		if (task_new == MediatorTask.DEVICE)
			events = events_reduced;
		else
			events.clear();
		
		startTask(task_new);
	}

	private synchronized void startTask(MediatorTask task_new) {
		// Returning early here also prevents recursion: runEvents calls startTask(WAITING) while
		// already WAITING.
		if (task_new == task)
			return;

		// Timers only tick in WAITING or FAILED, so leaving either state silences them.
		if (task == MediatorTask.WAITING
			|| task == MediatorTask.FAILED)
			stopAllTimers();

		// FAILED is left only through a new snapshot; any other request just stops the timers and
		// stays failed.
		if (task == MediatorTask.FAILED && task_new != MediatorTask.SNAPSHOT)
			return;

		task = task_new;
		
		if (task == MediatorTask.DEVICE) 
			loader.startTask(LoaderTask.ENSURE_UPDATED_DEVICE);
		else if (task == MediatorTask.UPDATE) {	
			// Checked after `task` is set, so shouldShowAutoupdate sees UPDATE rather than the
			// previous phase.
			if (shouldShowAutoupdate())
				showAutoUpdate();
			loader.startTask(LoaderTask.ENSURE_UPDATE);
		}
		else if (task == MediatorTask.SNAPSHOT) {
			restarting = false;
			// Clears the persisted failure flag as soon as a fresh snapshot attempt begins.
			setFailed(false);
			loader.startTask(forceLanguageSelection ? 
							LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE :
							LoaderTask.ENSURE_SNAPSHOT);
		}
		else if (task == MediatorTask.WAITING) {
			restartTimers();
			runOnUiThread(new Runnable() {
				@Override public void run() {
					hideAutoUpdate();
				}
			});
            // Runs the events that accumulated during the previous task; runEvents's own
            // startTask(WAITING) then returns immediately.
            runEvents();
		}
		else if (task == MediatorTask.FAILED) {
			setFailed(true);
		}
	}
	
	// ui events
	private void runOnUiThread(Runnable task) { 
		// Runnables run in FIFO order, one per handler turn, and only while an activity is
		// attached.
		app_notifications.add(task); 
		schedule_notifications();
	}

	private synchronized void schedule_notifications() {
		if (app == null || app_notifications.isEmpty())
			return;

		Debug.print("scheduling notification");
		
		// Each post runs at most one queued runnable and then reschedules, so the queue drains one
		// item at a time. Each runnable runs while holding the mediator lock.
		app.getHandler().post(new Runnable() {
			@Override public void run() { 
				synchronized (LoaderMediator.this) {
					if (app != null) {
						Debug.print("executing notification");
						Runnable r = app_notifications.poll();
						if (r != null)
							r.run();
					}
				}

				schedule_notifications();
			}
		});
	}
	
 	// from loader 
	public void loaderIsIdle() { }

	public void loaderIsComplete(LoaderTask task) {
		MediatorTask t = MediatorTask.WAITING;
		// Completing anything other than a device refresh counts as a startup or reload finishing.
		boolean is_startup = task != LoaderTask.ENSURE_UPDATED_DEVICE;

		Debug.print("Loader: task complete " + task);

		// if we completed anything other than a device update, then startup is complete
		synchronized (this) {
			if (is_startup && !dataReady && !restarting) {
				dataReady = true;
				// The first completion with data not yet ready goes to WAITING_APP, which holds
				// events and timers until applicationIsLoaded. After an update or language change
				// clears `dataReady`, the next completion starts the app again the same way.
				t = MediatorTask.WAITING_APP;
                runOnUiThread(new Runnable() { @Override public void run() { app.startApp(); } });
			}

			startTask(t);
		}
	}

	/**
	 * Queues a device refresh followed by a conditional update; runEvents keeps the second event
	 * and decides it against the refreshed device.
	 */
	public synchronized void loaderIsPostponed() {
		addEvent(new IMediatorEvent() { 
			@Override public MediatorTask taskToStart(Device d) { 
				return MediatorTask.DEVICE; 
			} 
		});

		addEvent(new IMediatorEvent() { 
			@Override public MediatorTask taskToStart(Device d) { 
				return d == null || d.is_update_on_startup() ? MediatorTask.UPDATE : MediatorTask.WAITING; 
			} 
		});
	}

	public synchronized void loaderIsUpdated() {
	}

	public void loaderWillChangeLanguage() {
		// Cleared before the activity is stopped, so isDataReady reports false for the whole
		// change.
		synchronized (this) {  dataReady = false; }
		runOnUiThread(new Runnable() { @Override public void run() { app.stopApp(); } });
	}

	public void loaderWillUpdate() {
		synchronized (this) {  dataReady = false; }
		runOnUiThread(new Runnable() { @Override public void run() { app.stopApp(); } });
	}

	// Timed tasks
	private void stopAllTimers() {
		if (deviceUpdateTimer != null)
			deviceUpdateTimer.stop();

		if (chargeUpdateTimer != null)
			chargeUpdateTimer.stop();

		if (noChargeUpdateTimer != null)
			noChargeUpdateTimer.stop();
	}

	private void restartTimers() {
		stopAllTimers();

		// Device refresh runs every 60 minutes; the charge-based intervals come from the device,
		// or from defaults when none is active.
		deviceUpdateTimer.start(60);

		Device d = Datastore.get_active_device();
		chargeUpdateTimer.start(d != null ? d.get_update_frequency_when_charging() : Device.DEFAULT_UPDATE_FREQ_WHEN_CHARGING);
		noChargeUpdateTimer.start(d != null ? d.get_update_frequency_when_not_charging() : Device.DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING);
	}

	// BatteryManager
	private boolean isCharging() {
		return power.isCharging();
	}

	public static void batteryChargeStateChanged(boolean charging) {
		// for now we'll see if the device cares.
		boolean doUpdate = charging;
		Device d = Datastore.get_active_device();
		if (d != null && instance != null) {
			doUpdate = charging ? d.is_update_on_start_charge() : d.is_update_on_stop_charge();
		}

		if (doUpdate) {
			instance.addEvent(new IMediatorEvent() {
				public MediatorTask taskToStart(Device d) {
					return MediatorTask.UPDATE;
				}
			});
		}
	}
	
	// Devices
	public void setApplicationLanguage(final String lang) {
		// Blocks the caller until the UI thread has applied the language and notified. wait
		// releases the monitor so the queued runnable can acquire it. The runnable runs only while
		// an activity is attached.
		synchronized (this) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (LoaderMediator.this) {
						app.setLanguage(lang);
						LoaderMediator.this.notify();
					}
				}});

			try { wait(); } 
			catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	public synchronized String getApplicationLanguage() {
		return Datastore.get_language();
	}

	private synchronized boolean shouldShowAutoupdate() {
		// Never during a snapshot load; otherwise only if the active device has auto-update
		// enabled.
		if (task == MediatorTask.SNAPSHOT)
			return false;

		Device d = Datastore.get_active_device();
		return d != null && d.is_auto_update();
	}

	private boolean isDialogVisible(String context) { 
		// Compares the context tag of the last shown dialog; this is not a check of on-screen
		// visibility.
		return dialog_creator_last != null && context.equals(dialog_creator_last.context); 
	}

	private DownloadProgressDialog getProgressDialog() { 
		      return isDialogVisible("progress-dialog") ? (DownloadProgressDialog) dialog_creator_last.dialog : null; 
	}
	
	private void hideAutoUpdate()
	{
		// Clears `dialog_creator_last` so a later pause will not resurrect the auto-update dialog.
		if (isDialogVisible("autoupdate-dialog"))
		{
			dialog_creator_last.dialog.hide();
			dialog_creator_last = null;
		}
	}
	
	private void showAutoUpdate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				// A visible progress dialog takes priority over the auto-update dialog; any other
				// dialog is hidden and replaced.
				if (!isDialogVisible("progress-dialog") && !isDialogVisible("autoupdate-dialog"))
				{
					// an existing dialog is open that is not the progress dialog
					if (dialog_creator_last != null)
						dialog_creator_last.dialog.hide();
					
					dialog_creator_last = new DialogCreator("autoupdate-dialog") {
						protected Dialog doCreate() {
							return new AutoUpdatingDialog(LoaderMediator.this);
						}
					};
					
					app.setLoadingDialogVisible(false);
		
					Dialog d = dialog_creator_last.create();
					d.show();
				}
			}
		});
	}
	
	private void doShowDialog(final DialogCreator dialog_creator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {					
				hideAutoUpdate();	
				Dialog d = dialog_creator.create();
				app.setLoadingDialogVisible(false);

				Debug.print("showing dialog " + d.context, true);

				d.show();
				// Recorded only after the dialog is shown on the UI thread, so isDialogVisible
				// lags until the queued runnable runs.
				dialog_creator_last = dialog_creator;
			}
		});
	}
	
	private void showDialog(DialogCreator dialog_creator) {
		// Progress and failure dialogs always appear. While auto-update is active, every other
		// dialog is suppressed: the auto-update dialog is shown instead, and the built dialog goes
		// straight back to the loader as if it had been dismissed.
		boolean immediate = "progress-dialog".equals(dialog_creator.context) ||
								"failed-dialog".equals(dialog_creator.context) ||
								!shouldShowAutoupdate(); 
		
		if (immediate)
			doShowDialog(dialog_creator);
		else
		{
			showAutoUpdate();

			// fake dialog dismissal for this dialog so that another is cued up
			Dialog d = dialog_creator.create();
			dialogWasDismissed(d);
		}
	}
		
	public void showLanguageChangeMandatoryDialog() {
		showDialog(new DialogCreator("language-change-mandatory-dialog") {
    		protected Dialog doCreate() {
    	    	String message = S.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY();
    	    	String[] buttons = { S.YES(), S.NO() };

    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
    	});
	}


	public void showLanguageChangeOptionalDialog() {
		showDialog(new DialogCreator("language-change-optional-dialog") {
    		protected Dialog doCreate() {
    	    	String message = S.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL();
    	    	String[] buttons = { S.YES(), S.NO() };

    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
    	});
	}
	
	public void showLanguageDialog(final List<String> languages) {		
		showDialog(new DialogCreator("language-dialog") {
			protected Dialog doCreate() {
				return new LanguageDialog(LoaderMediator.this, languages);
			}
		});
	}

		
	public void showAdminDialogWithOptions(final Map<String, Integer> options) {
		showDialog(new DialogCreator("admin-dialog") {
			protected Dialog doCreate() {
				return new AdminDialog(LoaderMediator.this, options);
			}
		});
	}


	public void showConfirmDownloadDialog() {
		final long bytes = loader.get_download_size();

		showDialog(new DialogCreator("confirm-dialog-optional") {
    		protected Dialog doCreate() {
    			// Converts to KB, switching to MB above 1024 KB; for example, 3,145,728 bytes is
    			// 3072 KB, which displays as 3.0 with the megabyte unit.
    			float download_f = (float) bytes / 1024.0f;
    			String unit = "";
    			if (download_f > 1024.0f) {
    				download_f = download_f / 1024.0f;
    				unit = S.MEGABYTES();
    			}
    			else unit = S.KILOBYTES();

    	    	String message = String.format(S.DOWNLOAD_IS_OPTIONAL(), download_f, unit);
    	    	String[] buttons = { S.YES(), S.NO() };
    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
		});
	}
	

	public void showMandatoryConfirmDownloadDialog() {
		final long bytes = loader.get_download_size();

		showDialog(new DialogCreator("confirm-dialog-mandatory") {
    		protected Dialog doCreate() {
    			float download_f = (float) bytes / 1024.0f;
    			String unit = "";
    			if (download_f > 1024.0f) {
    				download_f = download_f / 1024.0f;
    				unit = S.MEGABYTES();
    			}
    			else unit = S.KILOBYTES();
    	    	String message = String.format(S.DOWNLOAD_IS_NEEDED(), download_f, unit);
    	    	String[] buttons = { S.YES(), S.NO() };

    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
		});
	}


	public void showRetryDialog() {
		showDialog(new DialogCreator("retry-dialog") {
    		protected Dialog doCreate() {
    	    	String message = S.DOWNLOAD_RETRY();
    	    	String[] buttons = { S.YES(), S.NO() };

    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
    	});
	}

	public void showFailDialog(final String message) {
		showDialog(new DialogCreator("failed-dialog") {
    		protected Dialog doCreate() {
    	    	// No buttons, so this dialog offers no choice to the user.
    	    	String[] buttons = { };
    	    	return new MessageDialog(LoaderMediator.this, message, buttons);
    		}
		});
	}
	

	public void showDownloadProgressDialog() {
		// -1 differs from any real total, so the first progress update always reaches the dialog.
		progress_bytes_last = -1;
		progress_total_last = -1;

		showDialog(new DialogCreator("progress-dialog") {
			protected Dialog doCreate() {
				return new DownloadProgressDialog(LoaderMediator.this);
			}
		});
	}

	public void updateDownloadProgressDialog() {
		final long bytes = loader.get_download_progress();
		final long total = loader.get_download_size();

		// don't fire events too often for the UI, but let the one of completion through
		if (total != progress_total_last ||
			bytes == total ||
			(double)(bytes - progress_bytes_last) / total > 0.01)
		{
			progress_bytes_last = bytes;
			progress_total_last = total;

			runOnUiThread(new Runnable() {
				@Override public void run() {
					// Progress that arrives before the progress dialog is recorded as shown is
					// silently skipped.
					DownloadProgressDialog pd = getProgressDialog();
					if (pd != null)
						pd.setDownloaded(bytes, total);
				}
			});
		}
	}

	public void hideDownloadProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isDialogVisible("progress-dialog")) {
					dialog_creator_last.dialog.hide();
					dialog_creator_last = null;
				}
			}
		});
	}

	protected boolean isItemMandatory(SnapshotItem asset) {
		// An item is mandatory when flagged or tagged "mandatory" and its content language is
		// empty or matches the current application language.
		boolean asset_mand = asset.mandatory != 0 || asset.hasTag("mandatory");
		boolean asset_lang = 
				asset.content_language.length() == 0 ||
				asset.content_language.equals(getApplicationLanguage());

		return asset_mand && asset_lang;
	}

	// Download set filter
	protected static boolean isCacheAll() {
		Device d = Datastore.get_active_device();
		return d != null && d.is_cache_all();
	}

	protected static List<String> screenModifierTags() {
		Application c = Autour.getAndroidApplication();
		boolean isTablet = Platform.isTabletDevice(c);
		boolean isHDPI = Platform.isHighDensityDevice(c);

		// Yields three tags; for example, a tablet without high density gives ["xlarge-mdpi",
		// "xlarge", "mdpi"].
		String screen = isTablet ? "xlarge" : "normal",
			   density = isHDPI ? "xhdpi" : "mdpi";

		return Lists.newArrayList(screen + "-" + density, screen, density);
	}

	protected static boolean itemMatchesTags(SnapshotItem item, Collection<String> tags) {
		// Null tag collections match nothing rather than failing.
		if (tags == null)
			return false;
		
		for (String tag : tags) {
			if (item.hasTag(tag))
				return true;
		}
		
		return false;
	}

	protected DownloadSet.IDownloadPred downloadPredFile() {
		// Settings are captured once here, so the returned predicate does not see later changes to
		// cache-all, screen or purchases.
		final boolean cacheAll = isCacheAll();
		final Collection<String> screenTags = screenModifierTags();
		final Collection<String> parcelTags = Datastore.get_purchased_tags();

		return new DownloadSet.IDownloadPred() {
			public boolean shouldDownload(SnapshotItem item) {
				return cacheAll ||
						isItemMandatory(item) ||
						itemMatchesTags(item, screenTags) ||
						itemMatchesTags(item, parcelTags); 
			}
		};
	}

	protected DownloadSet getRequiredDownloadset(long snapshot_id) {
		Snapshot ss = Datastore.get_snapshot(snapshot_id);

		// Passes an accept-everything predicate followed by the device filter from
		// downloadPredFile.
		return DownloadSet.fromSnapshot(ss, 
			new DownloadSet.IDownloadPred() {
				public boolean shouldDownload(SnapshotItem item) { return true; }
			},

			downloadPredFile()
		);
	}

	public void showDownloadSetFilterDialog(final long snapshot_id) { 
		final DownloadSet required = getRequiredDownloadset(snapshot_id);

		// The dialog is never shown; reporting it as dismissed hands the loader this download set
		// directly.
		Dialog d = new DownloadSetFilterDialog(this) {
			@Override public DownloadSet getDownloadSet() { return required; }
		};
		d.context = "filter-downloadset";
		dialogWasDismissed(d);
	}

	// In-app purchase api 
	public DownloadSet getDownloadSetForIAPTag(final String iapTag) {
		// The first predicate rejects everything; the second selects only items carrying the
		// purchase tag.
		return DownloadSet.fromSnapshot(
			Datastore.get_active_snapshot(),

			new DownloadSet.IDownloadPred() {
				public boolean shouldDownload(SnapshotItem item) { return false; }
			},

			new DownloadSet.IDownloadPred() {
				public boolean shouldDownload(SnapshotItem item) { return item.hasTag(iapTag); }
			});
	}
	
	// Other dialog events
	public void dialogWasDismissed(Dialog d) {
	    // Null-checked because a dialog can be reported before create has assigned the loader.
	    if (loader != null)
	    	loader.push_dismissed_dialog(d);
	    // Forgets the last dialog only when the dismissed one has the same context, so a stale
	    // dismissal does not clear a newer dialog.
	    if (isDialogVisible(d.context))
	    	dialog_creator_last = null;
	}
	
	/**
	 * Keeps the factory rather than only the instance, so pause and resume can rebuild the dialog
	 * for a new activity. Each create replaces `dialog` and stamps the context on it.
	 */
	private abstract class DialogCreator {
		public final String context;
		public Dialog dialog = null;

		public DialogCreator(String context) {
		      this.context = context; 
		}

		public Dialog create() {
			dialog = doCreate();
			dialog.context = this.context;
			return dialog;
		}

		@Override
		public String toString() { return "[DialogCreator " + context + "]"; }

		protected abstract Dialog doCreate();
	}
	
	public void quitApplication()
	{
		// The state is switched before the quit is queued, so the failure flag is persisted even
		// if no activity is attached yet.
		startTask(MediatorTask.FAILED);
		
		runOnUiThread(new Runnable() {
			@Override public void run() {
				app.mediatorQuit();
			}
		});
	}
	 
	public void setLoadingDialogVisible(final boolean visible)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.setLoadingDialogVisible(visible);
			}});
	}
	
	public void setWakeLock(final boolean enabled)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.setWakeLock(enabled);
			}});
	}
	
	public void setFailed(final boolean failed)
	{
        // Persists the failure under "AppLoaderFailed"; commit writes synchronously on the calling
        // thread.
        SharedPreferences settings = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("AppLoaderFailed", failed);
        prefsEditor.commit();
	}
}
