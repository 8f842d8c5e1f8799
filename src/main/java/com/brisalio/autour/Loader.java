package com.brisalio.autour;

import android.content.SharedPreferences;

import com.brisalio.autour.db.ApplicationConfiguration;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Site;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.dialogs.AdminDialog;
import com.brisalio.autour.dialogs.Dialog;
import com.brisalio.autour.dialogs.DownloadSetFilterDialog;
import com.brisalio.autour.dialogs.LanguageDialog;
import com.brisalio.autour.dialogs.MessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * State machine run on its own "loader" thread. It talks to the UI only through the mediator.
 * Dialog dismissals and network responses reach it through mailboxes that share the notifier.
 */
public class Loader implements Runnable, DownloadSet.IOnDownloadProgressListener, DownloadSet.IOnDownloadCompleteListener {
	private static final boolean DEBUG_LOADER = true;
	private static final boolean DEBUG_FORCE_ADMIN = false;
	private static final boolean DEBUG_SKIP_CHECK = false;
	private static final boolean DEBUG_TRACE = false;
	private static final LoadState DEBUG_TRACE_STATE = LoadState.VERIFY_SNAPSHOT_DATA;

	// Public state enumeration. Client poll this state to show/hide
	// the loading dialog
	public enum LoadState {
		IDLE,					/* the loader is not running               */
		INIT,					/* the loader is initializing its context  */
		LANGUAGE,				/* the loader is choosing a language       */
		START,					/* the loader is deciding what to do       */
		CHECK_FOR_UPDATE,		/* the loader is starting the update check */
		SITE,					/* the loader is pulling in the site       */
		DEVICE,				    /* the loader is pulling in the device     */
		ADMIN,					/* the loadre is confirming admin settings */
		SNAPSHOT,				/* the loader is pulling in the snapshot   */
		CONFIGURATION,			/* the loader is pulling in the config     */
		REVERT_AND_VERIFY,		/* loader disregards new data + gets old   */
		VERIFY,					/* the loader is verifying the data        */
		VERIFY_LANGUAGE,        /* the loader is verifying language        */
		VERIFY_SNAPSHOT_DATA,	/* the loader is verifying the snapshot    */
		FILTER_DOWNLOAD_SET,	/* the loader is asking user to filter     */
		LANGUAGE2,              /* the loader is getting a valid language  */
		CONFIRM,				/* the loader is asking about downloading  */
		PREPARE_DOWNLOAD,		/* the loader is starting the download     */
		DOWNLOAD,				/* the loader is in the download state     */
		CLEAN, 					/* the loader is cleaning up the old data  */
		UPDATED,                /* the loader just installed an update     */
		POSTPONED,              /* the loader just bypassed the update     */
		COMPLETE,				/* the loader is done and exiting          */
		RETRY,					/* the identity data is inconsistent       */
		FAILED,					/* the load has failed                     */
		FAILED_NO_BUNDLE, 		/* the load has failed because content n/a */
		FAILED_NO_DEFAULT_LANGUAGE, /* the load has failed because we have */
			/*      no known default language                               */
		FAILED_DECLINED_MANDATORY_UPDATE, /* the load has failed because    */
            /* a mandatory update has been declined by the user             */
		FAILED_LANGUAGE_NOT_SUPPORTED, /* the load has failed because the   */
		    /* new version doesn't support the user's language            */
		FAILED_FATAL,            /* the load has failed because of fatal   */
			/* error that will prevent successful revert-and-verify       */
		FAILED_INVALID_APPLICATION_LANGUAGE, /* we are trying to set an app */
			/* language that is not supported on this platform            */
		KILLED                  /* the load has failed because version is */
			/* too old and has been killed by the server                  */
	};

    // Type of loader tasks to put the engine in to
	public enum LoaderTask {		/* the loader task to perform            */
		ENSURE_SNAPSHOT,			/* ensure a snapshot is loaded if needed */
	    ENSURE_SNAPSHOT_PROMPTING_LANGUAGE,
	                                /* ensure a snapshot is loaded if        */
	                                /* needed, but always prompt for         */
	                                /* language choice if it changed         */
		ENSURE_UPDATED_DEVICE, 		/* ensure the device has no dialog       */
		ENSURE_UPDATE				/* ensure all data is up to date         */
	};

	// Type of content bundle to load
	public enum BundleType {
		PRODUCTION,
		STAGING,
		HEAD,
		CUSTOM
	};

	// Maximum number of retries before prompting (download mode)
	private final static int MAX_RETRIES = 3;

	/////////////////////////////////////////// member variables

	LoaderMediator mediator;			/* the communication mediator for        */
										/* communication with the UI             */
	
	Site site;							/* loaded active site                    */
	Snapshot snapshot;					/* loaded active snapshot                */
	Device device;						/* loaded active device                  */
	BundleType bundle;					/* the bundle to load                    */
	
	Thread thread; 			/* loader thread on which events are         */
										/* received                              */
	Notifier notifier;					/* notifier for sleeping/waking the      */
										/* thread                                */
	Mailbox<Dialog> dismissed_dialogs; 		/* queue of dialogs dismissed            */
	Mailbox<WebConnection.Response> receiver;		/* receives responses                    */
	LoadState state;

	Flag exit;						/* does the loader need to exit?         */

	int retry_count;					/* number of retries (download mode)     */
	DownloadSet downloadset;			/* the download set (download mode)      */

	boolean language_state_handled;	    /* indicates whether or not a state      */
		/* 								   needed to be handled for the language */
		/* 								   (this is used when certain downstream */
		/* 								   events shortcut our usual flow, like  */
		/* 								   an invalid or outdated snapshot)      */

	boolean force_language_selection_to_show_once;
		/* indicates whether or not we need to force the display of the        */
		/* language dialog regardless of our other settings                    */

	LoaderTask currentTask;

	/////////////////////////////////////////// public methods

	public Loader (LoaderMediator _mediator) {
		mediator = _mediator;					
		notifier = new Notifier ();
		dismissed_dialogs = new Mailbox<Dialog> (10, notifier);
		receiver = new Mailbox<WebConnection.Response> (500, notifier);
		bundle = Loader.BundleType.PRODUCTION;
		state = LoadState.IDLE;
		exit = new Flag (notifier);
	}

    public boolean update_is_mandatory (Site application, Snapshot snapshot, Loader.BundleType bundletype, String language) {
        // Missing site or snapshot counts as mandatory. HEAD and CUSTOM are never mandatory.
        boolean rv = true;
        if (application != null && snapshot != null) {
            rv = false;
            // The minimum used is picked by the loader's bundle field. Example: snapshot uid 40
            // with production_id_min 42 is mandatory; uid 42 in the same language is not.
            switch (bundle) {
                case PRODUCTION:
                    rv |= (snapshot.uid < application.production_id_min) || (!snapshot.language.equals(language));
                    break;
                case STAGING:
                    rv |= (snapshot.uid < application.staging_id_min) || (!snapshot.language.equals(language));
                    break;
                case HEAD:
                    rv = false;
                    break;
                case CUSTOM:
                    rv = false;
                    break;
            }
        }
        return rv;
    }

	// starts a new loader task if its state is idle
	public synchronized void startTask (LoaderTask task) {		
		// doStartTask runs before thread.start(), so the first state is already set and the
		// notifier woken before the loop first blocks.
		if (thread == null) {					/* first task +                  */
												/* thread start fn called        */
			exit.set (false);
			thread = new Thread (this, "loader");
			doStartTask (task);
			thread.start ();
		}
		else {									/* new task starts on this       */
												/* thread                        */
			if (!this.isTaskRunning()) {
				doStartTask (task);
			} else {
				// The new task is dropped; only an assert reports it.
				assert (false) : "tried to start a new loader task when one was already running";
			}
		}
	}

	private boolean isTaskRunning () {
		return state != LoadState.IDLE;
	}

	private void doStartTask (LoaderTask task) {
		Debug.print("Loader: Starting task " + task);
		assert (!isTaskRunning ());
		
		// Also written for every other task, so a request to force the picker never carries over
		// from an earlier task.
		force_language_selection_to_show_once = (task == LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE);
		
		// This local shadows the field. The field is only written through goto_state so that
		// state_handled and the wake lock stay in step.
		LoadState state;
		switch (task) {
		case ENSURE_SNAPSHOT:
		case ENSURE_SNAPSHOT_PROMPTING_LANGUAGE:
			state = LoadState.INIT;
			break;
		default:
			state = LoadState.CHECK_FOR_UPDATE;
			break;
		}
		currentTask = task;
		goto_state (state);					/* get task started!             */
	}
	
	public LoadState get_state () {
		return state;
	}
	
	public void goto_state (LoadState new_state) {
		Debug.print ("goto_state(" + new_state + ") called at " + System.currentTimeMillis() + " from: " + Debug.caller(), DEBUG_LOADER);
		LoadState old_state = state;
		state = new_state;
		// Clearing the flag is what makes run() handle the new state. Only the state set last
		// before the loop looks at it gets handled.
		state_handled = false;
		notifier.wakeUp ();
		
		// The wake lock stays on only for states doing network or database work. The loading
		// dialog is shown for some of those, and is never hidden here.
		switch (new_state) {
		case DEVICE:
		case SNAPSHOT:
		case VERIFY_SNAPSHOT_DATA:
		case COMPLETE:
			mediator.setWakeLock(true);
			mediator.setLoadingDialogVisible(true);
			break;
		case DOWNLOAD:
			mediator.setWakeLock(true);
			break;
		default:
			mediator.setWakeLock(false);
		}
	}
	
	public int get_download_size () {
		// 0 while no download set exists.
		return downloadset == null ? 0 : downloadset.getDownloadSize();
	}
	
	public int get_download_progress () {
		return downloadset == null ? 0 : downloadset.getDownloadProgress();
	}

	/////////////////////////////////////////// threading

	boolean state_handled;			// TODO: make this more robust - we should be able to
									// TODO: handle multiple simultaneous goto_state()s

	@Override
	public void run () {
	
		// Woken by goto_state, by a dialog or response pushed into a mailbox, and by the exit
		// flag, which all share one notifier.
		while (!exit.get()) {					
			notifier.block ();			

			if (exit.get()) return;

			// Each pass drains all dismissed dialogs, handles the current state at most once, then
			// takes one response. The loop goes on while responses keep arriving. States set by a
			// handler are picked up after the wakeUp in goto_state.
			for (;;) {				
				notify_dismissed_dialog ();

				if (!state_handled)					
					handle_state (state);	

				if (!notify_response ())		
					break;
			}
		}

		Debug.print("[Loader#run()]: exiting...", DEBUG_LOADER);
	}

	/////////////////////////////////////////// DownloadSet callbacks

	@Override
	public void onDownloadProgress(long bytesDownloaded, long bytesTotal) {
		mediator.updateDownloadProgressDialog();
	}

	@Override
	public void onDownloadComplete() {
		if (state == LoadState.DOWNLOAD) {
			// Re-entering DOWNLOAD clears state_handled. The DOWNLOAD handler then runs again and
			// sees the completed set. This callback can come from the download code rather than
			// the loader thread.
			goto_state(LoadState.DOWNLOAD);
		}
	}

	/////////////////////////////////////////// state handler

	private void handle_state (LoadState state) {
		Debug.print("handling state " + state, DEBUG_LOADER);
		state_handled = true;
		
		switch (state) {
		case IDLE:					/* EVENT: loader canceled -   */
									/* THREADING: main            */
									/* THREAD: main               */
            if (downloadset != null) {
                // Returning to IDLE cancels any download still in progress.
                downloadset.cancelDownloads();
                downloadset = null;
            }
			mediator.loaderIsIdle ();
			break;
			
		case INIT:					/* EVENT: loader starting up  */
									/* THREADING: main            */
									/* THREAD: loader             */
			site = Datastore.get_active_site();
			snapshot = Datastore.get_active_snapshot();
			device = Datastore.get_active_device();
			
			goto_state(LoadState.LANGUAGE);
			break;
			
		case LANGUAGE:
			// before we can proceed, we may need to get a language from the user

			// load the a good guess at what language to show
			SharedPreferences prefs = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", 0);
			// The stored language is read first, with the device language as fallback.
			String default_application_language = prefs.getString("ActiveLanguage", Platform.getDeviceLanguage());

			// apply the stored language only if this platform supports it
			if (Platform.isLanguageSupported(default_application_language)) {
				mediator.setApplicationLanguage(default_application_language);
			}							

			if (site == null || snapshot == null) {
				// no point in making this determination if we are going to 
				// fetch both the snapshot and configuration anyway
				goto_state(LoadState.START);

			} else {

				// get the configuration and related languages
				ApplicationConfiguration configuration = Datastore.get_application_configuration(snapshot.configuration_id, snapshot.configuration_version_id); 

				if (configuration == null) {
					// This can happen at this point if we expect there to be a configuration
					// but it somehow wasn't loaded.  We can continue, though--we will load
					// the configuration as part of the START state handler.
					goto_state(LoadState.START);
					
				} else if (configuration.languages.size() == 0) {
					// no language is available, we can't proceed
					goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);
					
				} else {
					// Make a list of possible supported languages
					boolean show_language_selection = true;
					// Filter the list to languages that are selectable
					ArrayList<String> supportedLoadedLanguages = new ArrayList<String>();
					for (int i = 0; i < configuration.languages.size(); ++i) {
						String configuration_language = configuration.languages.get(i);
						if (Platform.isLanguageSupported(configuration_language)) {
							supportedLoadedLanguages.add(configuration_language);

							if (default_application_language.equals(configuration_language)) {
								// we found a match
								show_language_selection = false;
							}
						}
					}

					// If there is only one supported language, select it
					if (show_language_selection && supportedLoadedLanguages.size() == 1) {
						default_application_language = supportedLoadedLanguages.get(0);
						show_language_selection = false;
					}

					if (device != null && device.is_force_language_selection()) {	
						show_language_selection = true;		// force the language picker
					}								
					
					if (force_language_selection_to_show_once) {
						show_language_selection = true;
					}
					
					// Work on Android to force language selection
					if (Autour.getConfig().forceLanguageSelection() && supportedLoadedLanguages.size()>1) {
						show_language_selection = true;
					}

					if (!show_language_selection) {
						// transition to loader start state with the given language
						mediator.setApplicationLanguage(default_application_language);
						goto_state (LoadState.START);
					} else {
						mediator.showLanguageDialog(new ArrayList<String>(supportedLoadedLanguages));
					}

					// Set whether or not the dialog is shown, so VERIFY_LANGUAGE does not send the
					// user to LANGUAGE2 again.
					language_state_handled = true;
				}

			}
			break;			
			
		case START:					/* EVENT: loader starting     */
			/* THREADING: main            */
			/* THREAD: loader             */
			
			// NOTE: if this load start state was arrived at 
			// immediately after the language selection (e.g.
			// after the snapshot was loaded from the database
			// and no language detected issues exist), we will
			// proceed to the normal workflow. otherwise, we
			// will execute our snapshot version check below.
			
			boolean isPostponed = false;
			if (snapshot != null) {
				// Postponed only when the stored snapshot is in the current language and is
				// COMPLETED, the state CLEAN writes after activating it.
				isPostponed = snapshot.language.equals(mediator.getApplicationLanguage()) != false && snapshot.state == Snapshot.COMPLETED;
			}
			
			if (isPostponed) {
				goto_state(LoadState.POSTPONED);
			} else {				
				goto_state(LoadState.CHECK_FOR_UPDATE);
			}
			break;

		case CHECK_FOR_UPDATE:
			// Each update check starts with a fresh retry budget.
			retry_count = 0;
			goto_state(LoadState.SITE);
			break;

		case SITE: {
			// without a network connection, fail or stop early when the stored site
			// does not allow us to continue
			if ( !DEBUG_SKIP_CHECK && !WebConnectionManager.hasNetworkConnection() ) {
				if (site == null) {
					Debug.print("failing due to no site and no network", DEBUG_LOADER);
					goto_state (LoadState.FAILED);
					break;
				} else if (site.min_version != null && site.min_version.compareTo(Platform.getApplicationVersion()) > 0) {
					goto_state (LoadState.KILLED);
					break;
				} else if (site.is_disabled()) {
					goto_state (LoadState.KILLED);
					break;
				} 
			}
			WebConnection.Request request = new WebConnection.Request (receiver, Hosts.address_for_application_version(Autour.getConfig().getSiteIdentifier()));
			// When the request cannot be sent, an existing stored site lets the loader carry on
			// without an update.
			if (!sendRequest(request)) {
				if (site != null) {
					goto_state (LoadState.DEVICE);
				} else {
					goto_state (LoadState.FAILED);
					Debug.print("failing due to no site and send request failed", DEBUG_LOADER);
				}
			}
			break;
		}

		case DEVICE: {
			// without a network connection, stop early if the stored device is disabled
			if ( !DEBUG_SKIP_CHECK && !WebConnectionManager.hasNetworkConnection() ) {
				if (device != null && device.is_disabled()) {
					goto_state (LoadState.KILLED);
					break;
				}
			}
			String device_id = Platform.getDeviceID();

			String parms = "?";
			// Requires site to be non-null. Both paths into DEVICE from SITE ensure it.
			parms += String.format("application_id=%d", site.uid);
			parms += "&";
			parms += String.format("udid=%s", device_id);

			WebConnection.Request request = new WebConnection.Request (receiver,
																Hosts.address_for_device_id() + parms);
			if (!sendRequest(request)) 
				goto_state (LoadState.SNAPSHOT);
			break;
		}

		case ADMIN:
			// present the administration dialog
			Map<String, Integer> options = new HashMap<String, Integer>(3);
			options.put("staging", (device.can_access_staging()) ? 1 : 0 );
			options.put("head", (device.can_access_head()) ? 1 : 0 );
			options.put("custom", device.custom_snapshot_pointer_uid());
			mediator.showAdminDialogWithOptions(options);
			break;
			
		case SNAPSHOT: {
			// without a network connection, stop early if the stored device or
			// site is disabled
			if ( !DEBUG_SKIP_CHECK && !WebConnectionManager.hasNetworkConnection() ) {
				if (device != null && device.is_disabled()) {
					goto_state (LoadState.KILLED);
					break;
				} else if (site.is_disabled()) {
					goto_state (LoadState.KILLED);
					break;
				}
			}
			String snapshot_address;
			// HEAD is always fetched from the network, never taken from the datastore.
			if (bundle == BundleType.HEAD) {
				snapshot_address = Hosts.address_for_head_snapshot(site.uid);
			} else {
				long snapshot_id = 0;
				switch (bundle) {
				case PRODUCTION:
					snapshot_id = site.production_id;
					break;
				case STAGING:
					snapshot_id = site.staging_id;
					break;
				case CUSTOM:
					if (device != null) {
						snapshot_id = device.custom_snapshot_pointer_uid();
					}
					break;
				}

				// A non-positive id, such as CUSTOM with no device, means there is no bundle to
				// load. A snapshot already stored under this id skips the network.
				if (snapshot_id > 0) {
					Snapshot stored_snapshot = Datastore.get_snapshot(snapshot_id);
					
					if (stored_snapshot != null) {
						snapshot = stored_snapshot;
						goto_state(LoadState.CONFIGURATION);
						break;
					}
				} else {
					goto_state (LoadState.FAILED_NO_BUNDLE);
					break;
				}
							
				snapshot_address = Hosts.address_for_snapshot(snapshot_id);
			}
		
			WebConnection.Request request = new WebConnection.Request (receiver, snapshot_address);
			// If the request cannot be sent, a snapshot already held lets the load continue from
			// the stored data.
			if (!sendRequest(request)) {
				if (site == null || snapshot == null) {
					Debug.print("failing due to no site or snapshot " + this.site + " " + this.snapshot, DEBUG_LOADER);
					goto_state (LoadState.FAILED);
				} else {
					goto_state (LoadState.CONFIGURATION);
				}
			}
			break;
		}
			
		case CONFIGURATION:

			// check before doing network stuff to ensure that the network connection
			// is there and that we need to continue
			if ( !DEBUG_SKIP_CHECK && !WebConnectionManager.hasNetworkConnection() && snapshot == null) {
				goto_state (LoadState.KILLED);					
			} else {
				long conf_id = snapshot.configuration_id;
				long conf_version = snapshot.configuration_version_id;
				
				ApplicationConfiguration config = Datastore.get_application_configuration(conf_id, conf_version);				
				// A configuration already stored needs no request.
				if (config != null) {
					// TODO: Check if the language is supported here
					goto_state(LoadState.VERIFY);
				} else {
					WebConnection.Request request = new WebConnection.Request (receiver, Hosts.address_for_version (conf_id, conf_version));
					if (!sendRequest(request))
						goto_state (LoadState.REVERT_AND_VERIFY);
				}
			}
			break;

		case REVERT_AND_VERIFY:			
			// The in-memory site, snapshot and device are discarded in favour of the stored active
			// ones.
			site = Datastore.get_active_site();
			snapshot = Datastore.get_active_snapshot();
			device = Datastore.get_active_device();
			
			goto_state(LoadState.VERIFY);
			break;
	
		// Common re-entry point after a language choice, a finished download, a retry or a revert.
		case VERIFY:
			goto_state(LoadState.VERIFY_LANGUAGE);
			break;

		case VERIFY_LANGUAGE:
		// We get to this state from completing the VERIFY state.
        // If the language is supported, we proceed.
        // If the language is not supported, we inform the user and:
        //      - If the update is mandatory, the user has to pick another
        //          language or give up
        //      - Otherwise the user can pick another language or revert
			if (site == null || snapshot == null) {
				Debug.print("failing could not verify language " + this.site + " " + this.snapshot, DEBUG_LOADER);
				goto_state (LoadState.FAILED);
			} else {
				ApplicationConfiguration configuration = Datastore.get_application_configuration(snapshot.configuration_id, snapshot.configuration_version_id); 
				if (configuration == null) {
					// without a configuration we can't go on
					goto_state(LoadState.FAILED_FATAL);
					
				} else if (configuration.languages == null || configuration.languages.size() == 0) {
					// no language is available, we can't proceed
					goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);

				} else {
					// Determine if we have an available application language
					String application_language;
					boolean has_valid_application_language = false;
					application_language = mediator.getApplicationLanguage();
					for (int i = 0; i < configuration.languages.size(); ++i) {
						if (application_language.equals(configuration.languages.get(i))) {
							has_valid_application_language = true;
							break;
						}
					}

					Snapshot active_snapshot = Datastore.get_active_snapshot();
					if (active_snapshot != null) {
						if (!has_valid_application_language) {
							// a language is forced, but the language for this user is not in the list
							// this means they have been updated by the back-end so we will show these language
							// choices
							if (update_is_mandatory (site, active_snapshot, bundle, application_language)) {
								mediator.showLanguageChangeMandatoryDialog ();
							} else {
								// there is a working application version so use it
								// TODO: maybe we should calculate what the user was previously using and default to that?
								mediator.showLanguageChangeOptionalDialog ();
							}							
						} else if (!language_state_handled) {
							// we've previously loaded an installed snapshot and the language is in
							// the list of choices, but the user was not prompted for it this time 
							// around, so transition to the language selection state
							goto_state (LoadState.LANGUAGE2);
	
						} else {
							// the loaded snapshot is supported with this version, 
							// so all is well. we do not confirm download with user 
							goto_state(LoadState.VERIFY_SNAPSHOT_DATA);	// transition to verify state
						}
					} else {												
						// language_state_handled is set only where the LANGUAGE or LANGUAGE2
						// handler reached its language decision. Until then the user has not been
						// asked, so LANGUAGE2 runs.
						if (!language_state_handled) {
							// no snapshot exists so transition to the language selection state
							goto_state(LoadState.LANGUAGE2);
						} else {
							// An active snapshot doesn't exist, but we still own the language choosers
							if (has_valid_application_language) {
								goto_state(LoadState.VERIFY_SNAPSHOT_DATA);		// transition to verify state
							} else {
								goto_state(LoadState.FAILED_FATAL);
							}
							
						}
					}														
				}
			}
			break;
					
		case VERIFY_SNAPSHOT_DATA:
			// The post-increment lets three passes through after CHECK_FOR_UPDATE resets the count
			// to 0. The fourth pass sees 3 and goes to RETRY.
			if (retry_count++ >= MAX_RETRIES) {
				goto_state (LoadState.RETRY);
			} else if (site == null || snapshot == null) {
				Debug.print("failing could not verify snapshot data " + this.site + " " + this.snapshot, DEBUG_LOADER);
				goto_state (LoadState.FAILED);
			} else {

				// a snapshot in the application language that is not still
				// downloading can be activated right away
				if (snapshot.language.equals(mediator.getApplicationLanguage()) && snapshot.state != Snapshot.IN_PROGRESS) {
					goto_state (LoadState.CLEAN);
				} else {
					if (snapshot.language.equals(mediator.getApplicationLanguage()) && downloadset != null) {
						downloadset.cancelDownloads();
						downloadset = null;

						goto_state(LoadState.CLEAN);						
					} else {
						assert(downloadset == null);
						goto_state(LoadState.FILTER_DOWNLOAD_SET);
					}
				}
			}
			break;
		
		case FILTER_DOWNLOAD_SET:
			mediator.showDownloadSetFilterDialog(snapshot.uid);
			break;

		case LANGUAGE2:
			// LANGUAGE2 is set in VERIFY_LANGUAGE when the language still has
			// to be chosen or confirmed by the user.
		
			if (site == null || snapshot == null) {
				goto_state (LoadState.FAILED_FATAL);						
			} else {
				ApplicationConfiguration configuration = Datastore.get_application_configuration(snapshot.configuration_id, snapshot.configuration_version_id); 				
				if (configuration == null) {
					// without a configuration we can't go on
					goto_state(LoadState.FAILED_FATAL);
					
				} else if (configuration.languages == null || configuration.languages.size() == 0) {
					// no language is available, we can't proceed
					goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);

				} else {
					String new_application_language;
					boolean show_language_dialog = true;
					new_application_language = mediator.getApplicationLanguage();

					// Determine if we have an available application language
					boolean has_valid_application_language = false;
					for (int i = 0; i < configuration.languages.size(); ++i) {
						if (new_application_language.equals(configuration.languages.get(i))) {
							has_valid_application_language = true;
							break;
						} 
					}
					// With a single configured language, it is chosen even if the current one is
					// not in the list.
					if (!has_valid_application_language && configuration.languages.size() == 1) {
						new_application_language = configuration.languages.get(0);
						has_valid_application_language = true;
					}
					if (has_valid_application_language) {
						// At this point, we can check if the application language can be set on our platform
						// If it can't, submit an error message, otherwise set it
						if (!Platform.isLanguageSupported(new_application_language)) {
							goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
							break;
						}								
						show_language_dialog = false;
						
					}
					
					if (device != null && device.is_force_language_selection()) {
						show_language_dialog = true;	// force the language picker
					}								
					
					if (force_language_selection_to_show_once) {
						show_language_dialog = true;
					}
					
					// Work on Android to force language selection
					if (Autour.getConfig().forceLanguageSelection() && configuration.languages != null && configuration.languages.size()>1) {
						show_language_dialog = true;
					}
					
					if (!show_language_dialog) {
						// transition to VERIFY state with the given language
						if (!new_application_language.equals(mediator.getApplicationLanguage())) {
							mediator.loaderWillChangeLanguage();
							mediator.setApplicationLanguage(new_application_language);
						}
						goto_state (LoadState.VERIFY);
										
					} else {
						// ask the user to pick from the languages of the configuration
						mediator.showLanguageDialog(new ArrayList<String>(configuration.languages));
						// Cleared after the picker is shown, so the next pass through LANGUAGE2
						// does not force it again.
						force_language_selection_to_show_once = false;
					}
					language_state_handled = true;
				}
			}

			break;
			
		case CONFIRM:
			Snapshot active_snapshot = Datastore.get_active_snapshot();
			boolean updateIsMandatory;
			if (active_snapshot == null) {
				updateIsMandatory = true;
			} else {
				updateIsMandatory = update_is_mandatory(site, active_snapshot, bundle, mediator.getApplicationLanguage());
			}
			
			if (updateIsMandatory) {
				mediator.showMandatoryConfirmDownloadDialog();
			} else {				
				mediator.showConfirmDownloadDialog ();
			}
			break;
		
		case PREPARE_DOWNLOAD:
			mediator.loaderWillUpdate ();				
			mediator.showDownloadProgressDialog ();
			goto_state (LoadState.DOWNLOAD);
			break;

		case DOWNLOAD:
			if (downloadset == null || downloadset.isDownloadComplete()) {
				mediator.hideDownloadProgressDialog ();
				downloadset = null;
				goto_state(LoadState.VERIFY);
			} else {
				downloadset.queueDownloads(); 				
			}
			break;

		case CLEAN:
			// If the snapshot has already been activated, we're good to go; goto updated
			if (snapshot.state == Snapshot.COMPLETED) {
				goto_state (LoadState.UPDATED);
				
			} else {
				// otherwise, set the active site and snapshot to the new
				// download and clean up the rest of the datastore
				Datastore.set_active_site(site);
				Datastore.set_active_snapshot(snapshot);
				
				Datastore datastore = new Datastore();
				boolean preserve = Autour.getConfig().preserveDataForAllLanguages();
				if (device != null && device.is_cache_all()) { preserve = true; }

				// finish() runs even if cleaning throws.
				try {
					datastore.clean_non_active(preserve);
				} finally {
					datastore.finish();
				}
				// Stamping the language and COMPLETED lets later passes through CLEAN go straight to
				// UPDATED, and lets START postpone.
				snapshot.language = mediator.getApplicationLanguage();
				snapshot.state = Snapshot.COMPLETED;
				Datastore.put_snapshot(snapshot);
							
				goto_state (LoadState.UPDATED);
			}
			break;
		
		case UPDATED:
			mediator.loaderIsUpdated	();
			goto_state (LoadState.COMPLETE);
			break;

		case POSTPONED:
			mediator.loaderIsPostponed();
			goto_state (LoadState.COMPLETE);
			break;
						
		case COMPLETE:				
			// IDLE is entered before the mediator is told, so isTaskRunning() is already false. A
			// new task started from inside loaderIsComplete is therefore accepted.
			goto_state(LoadState.IDLE);
			mediator.loaderIsComplete (currentTask);
			break;
			
		case RETRY:
			mediator.showRetryDialog();
			break;
		case FAILED:
			mediator.showFailDialog( S.DOWNLOAD_FAILED());
			break;
		case FAILED_NO_BUNDLE:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_NO_CONTENT());
			break;
		case FAILED_NO_DEFAULT_LANGUAGE:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_NO_LANGUAGE());
			break;
        case FAILED_DECLINED_MANDATORY_UPDATE:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_MANDATORY());
			break;
		case FAILED_LANGUAGE_NOT_SUPPORTED:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_NO_LANGUAGE());
			break;
		case FAILED_FATAL:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_FATAL());
			break;
		case FAILED_INVALID_APPLICATION_LANGUAGE:
			mediator.showFailDialog( S.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE());
			break;
		case KILLED:
			mediator.showFailDialog(S.DOWNLOAD_FAILED_VERSION_DEPRECATED());
			break;
			
		default:
			throw new RuntimeException (state.toString());
		}
	}
	
	private boolean sendRequest(WebConnection.Request request) {
		// A false return means the request was not sent. Callers then fall back on stored data or
		// fail.
		DownloadSet.addHeadersToRequest(request);
		return WebConnectionManager.sendRequest(request);
	}
	
	/////////////////////////////////////////////// state response handler
	
	private void handle_state_response (WebConnection.Response response) {
		Debug.print("handling state response " + state, DEBUG_LOADER);
		switch (state) {

		case SITE:
			if (response.code != 200) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}

			if (response.getHeader("content-type").indexOf("application/json") < 0) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}
	
			String payload;

			try {
				payload = new String(response.data);
			} catch (Exception e) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}
		
			JSONObject json = JSON.parseObjectOrNull(payload);
			Debug.print("decoded json for SITE response " + json, DEBUG_LOADER);
			if (json == null) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}
				
			Site dlsite = new Site ();
			dlsite.prop_load(json);			

			Debug.print("dlsite " + dlsite, DEBUG_LOADER);
			if (dlsite == null) {
				goto_state (LoadState.DEVICE);
				break;				
			}

			if (this.site == null) {
				Debug.print("putting dlsite " + dlsite, DEBUG_LOADER);
				Datastore.put_site(dlsite);
				Datastore.set_active_site(dlsite);
			} else {
				// A new site is stored only when version_id changes. It becomes active here only
				// if none was active before, or just below when the app is killed.
				if (this.site.version_id != dlsite.version_id) {
					// we've got a new site; put it in the Datastore
					Datastore.put_site(dlsite);
				}
			}		

			if (dlsite.min_version != null && dlsite.min_version.compareTo(Platform.getApplicationVersion()) > 0) {
				Datastore.set_active_site(dlsite);
				goto_state (LoadState.KILLED);
				break;
			} else if (dlsite.is_disabled()) {
				Datastore.set_active_site(dlsite);
				goto_state (LoadState.KILLED);
				break;
			} 
			
			{
				Snapshot activeSnapshot = Datastore.get_active_snapshot();
				if (activeSnapshot != null) {
                    if (update_is_mandatory(dlsite, activeSnapshot, bundle, mediator.getApplicationLanguage())) {
						// Any state other than COMPLETED keeps START from taking the POSTPONED path. A
						// mandatory update is therefore not skipped on the next start.
						activeSnapshot.state = Snapshot.KILLED;
						Datastore.put_snapshot(activeSnapshot);							
                    }
                }
            }
			
			this.site = dlsite;
			
			goto_state(LoadState.DEVICE);
			break;

		case DEVICE:
			// process response from device lookup
			if (response.code != 200 /* not in your databases */) {
				// For ENSURE_UPDATED_DEVICE every outcome of the device lookup ends the task. The
				// snapshot is never touched.
				if (currentTask == LoaderTask.ENSURE_UPDATED_DEVICE){
					goto_state (LoadState.COMPLETE);
				} else {
					goto_state (LoadState.SNAPSHOT);
				}
				break;
			}

			String data_string = new String(response.data);
			
			JSONObject json_obj = JSON.parseObjectOrNull(data_string);
			if (json_obj == null) {
				if (currentTask == LoaderTask.ENSURE_UPDATED_DEVICE){
					goto_state (LoadState.COMPLETE);
				} else {
					goto_state (LoadState.REVERT_AND_VERIFY);
				}
				break;
			}
				
			Device dldevice = new Device ();
			dldevice.prop_load(json_obj);
			
			Datastore.set_active_device(dldevice);
			this.device = dldevice;
			
			if (currentTask == LoaderTask.ENSURE_UPDATED_DEVICE){
				goto_state (LoadState.COMPLETE);
			} else {				
				if (dldevice.is_disabled()) {	
					goto_state (LoadState.KILLED);
				} else if (dldevice.can_access_staging() || dldevice.can_access_head() || dldevice.custom_snapshot_pointer_uid() != 0 ) {
					goto_state(LoadState.ADMIN);
				} else {
					goto_state(LoadState.SNAPSHOT);
				}
			}
			break;
			
		case SNAPSHOT:
			if (response.code != 200) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}
			
			// decode the response
			Snapshot dlsnapshot; 
			Datastore datastore = new Datastore();				
			boolean snapshot_verified;

			try {
				dlsnapshot = new Snapshot ();

				// assign the UID to snapshot based on the bundle type
				switch (bundle) {
				case PRODUCTION:
					dlsnapshot.uid = site.production_id;
					break;
				case STAGING:
					dlsnapshot.uid = site.staging_id;
					break;
				case HEAD:
					// HEAD has no fixed id, so each HEAD fetch gets a new uid from the clock.
					dlsnapshot.uid = System.currentTimeMillis();
					break;		
				case CUSTOM:
					if (device != null) {
						dlsnapshot.uid = device.custom_snapshot_pointer_uid();
					}
					break;
				}
												
				long snap_start = System.currentTimeMillis();
				Debug.print("STARTING SNAPSHOT PARSING at " + snap_start, DEBUG_LOADER);

				snapshot_verified = Datastore.load_snapshot_entries (dlsnapshot, response.data);

				// The language is set after parsing, so the snapshot is tagged with the language
				// active at download time.
				dlsnapshot.language = mediator.getApplicationLanguage ();

				// The snapshot counts as verified only if both parsing and storing succeed.
				snapshot_verified &= Datastore.put_snapshot(dlsnapshot);
				
				long snap_finish = System.currentTimeMillis();
				long snap_delta = snap_finish - snap_start;

				Debug.print("FINISHED SNAPSHOT PARSING at " + snap_finish + " delta " + snap_delta, DEBUG_LOADER);
			} 
			
			catch (Exception e) {
				Debug.error ("EXCEPTION READING SNAPSHOT");
				e.printStackTrace();
				// A parse failure falls back on the stored data.
				goto_state(LoadState.REVERT_AND_VERIFY);
				break;
			} finally {
				datastore.finish ();
			}

			if (dlsnapshot == null || !snapshot_verified) {
				goto_state(LoadState.REVERT_AND_VERIFY);
				
			} else {
				this.snapshot = dlsnapshot;
				
				// don't load up the version just yet, since
				// it is possible that a language selection
				// dialog will show later on in the process.
				
				goto_state(LoadState.CONFIGURATION);
			}
			break;

		case CONFIGURATION:
			if (response.code != 200) {
				goto_state (LoadState.REVERT_AND_VERIFY);
				break;
			}
			
			String content_type = response.getHeader("content-type");
			if (content_type.indexOf("application/json") == -1) {
				goto_state(LoadState.REVERT_AND_VERIFY);
				break;
			}

			payload = new String(response.data);
	
			json = JSON.parseObjectOrNull(payload);
			if (json == null) {
				goto_state(LoadState.REVERT_AND_VERIFY);
				break;
			}
				
			Debug.print("loaded json configuration: " + json.toString(), DEBUG_LOADER);

			// store the config in the db before verifying
			ApplicationConfiguration config = new ApplicationConfiguration ();
			config.prop_load(json);

			boolean success = Datastore.put_application_configuration(config);
			if (!success) {
				goto_state(LoadState.REVERT_AND_VERIFY);
				break;
			}
			
			goto_state(LoadState.VERIFY);
			
			break;

		case DOWNLOAD:
			Debug.print("remaining in state download", DEBUG_LOADER);
			// A response arriving during a download only makes the DOWNLOAD handler run again. It
			// can then queue more downloads or finish.
			goto_state(LoadState.DOWNLOAD);
			break;

		default:
			// TODO: handle the case where no state was found. can that happen? do we need to retry it once? if it
			// does happen, maybe we should goto the CONFIGURATION state again to attempt a load?
			break;
		}
	}	
	
	/////////////////////////////////////////// dialog handler
	
	private void handle_state_dialog_dismissal (Dialog dialog) {
		Debug.print("handling state dialog dismissal: state " + state + " dialog " + dialog, DEBUG_LOADER);
		// Dismissals are acted on only when both the loader state and the dialog's context match.
		// Anything else is dropped.
		switch (state) {

		case LANGUAGE:		/* the user has selected a new language */
			// set the new language in however the target platform needs to see it
			if (dialog.context.equals ("language-dialog")) {
				String language = ((LanguageDialog)dialog).getSelectedLanguageCode();
				if (!Platform.isLanguageSupported(language)) {
					goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
					break;					
				}
				
				mediator.setApplicationLanguage(language);
				goto_state(LoadState.START);
			}
			break;
			
		case ADMIN:		/* the user has pressed an option in the admin */
						/* dialog                                      */
			if (dialog.context.equals("admin-dialog")) {

				int option = ((AdminDialog)dialog).getBundleOption();

				// Any other option value keeps the current bundle and still moves on to SNAPSHOT.
				if (option == AdminDialog.AdminOptionBundleProduction) {
					this.bundle = BundleType.PRODUCTION;
				}
				else if (option == AdminDialog.AdminOptionBundleStaging) {
					this.bundle = BundleType.STAGING;
				}
				else if (option == AdminDialog.AdminOptionBundleHead) {
					this.bundle = BundleType.HEAD;
				}
				else if (option == AdminDialog.AdminOptionBundleCustom) {								
					this.bundle = BundleType.CUSTOM;
				}
				goto_state(LoadState.SNAPSHOT);
												
			}
			break;

		case VERIFY_LANGUAGE:
			if (dialog.context.equals("language-change-mandatory-dialog")) {
				switch (((MessageDialog) dialog).getSelectedButton()) {
				case 0:
					// We have validated that it's possible to choose a new language
					// so do that and then proceed with verify_snapshot
					force_language_selection_to_show_once = true;
					goto_state (LoadState.LANGUAGE2);	
					break;
				case 1:
					goto_state (LoadState.FAILED_LANGUAGE_NOT_SUPPORTED);	
					break;
				}
			} else if (dialog.context.equals("language-change-optional-dialog")) {
				switch (((MessageDialog) dialog).getSelectedButton()) {
				case 0:
                    // We have validated that it's possible to choose a new language
                    // so do that and then proceed with verify_snapshot
                    force_language_selection_to_show_once = true;
                    goto_state (LoadState.LANGUAGE2);
                    break;
                case 1:
                    goto_state (LoadState.REVERT_AND_VERIFY);
                    break;
                }
			}
			break;
			
		case FILTER_DOWNLOAD_SET:
			if (dialog instanceof DownloadSetFilterDialog) {
				DownloadSetFilterDialog filter_dialog = ((DownloadSetFilterDialog)dialog);
				downloadset = filter_dialog.getDownloadSet();
				// A null or already complete download set means nothing is left to fetch.
				if (downloadset == null || downloadset.isDownloadComplete()) {
					// no download set so clean instead
					// TODO: set the language
					downloadset = null;
					// The snapshot is marked DOWNLOADED. CLEAN then activates it, because only
					// COMPLETED skips activation.
					snapshot.state = Snapshot.DOWNLOADED;
					Datastore.put_snapshot(snapshot);	
					
					goto_state(LoadState.CLEAN);				
				} else {
					// Listeners are attached before CONFIRM so progress and completion reach this
					// loader once the download starts.
					downloadset.setOnDownloadProgressListener(this);
					downloadset.setOnDownloadCompleteListener(this);
					
					goto_state(LoadState.CONFIRM);				
				}
			}
			break;
			
		case LANGUAGE2:		/* the user has selected a new language */
			// set the new language in however the target platform needs to see it
			if (dialog.context.equals ("language-dialog")) {
				String language = ((LanguageDialog)dialog).getSelectedLanguageCode();
				if (!Platform.isLanguageSupported(language)) {
					goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
					break;					
				}
				mediator.setApplicationLanguage(language);
			
				goto_state(LoadState.VERIFY);
			}
			break;

		case CONFIRM: 		/* the user has confirmed the download */
			if (dialog.context.equals("confirm-dialog-optional")) {
				// Button 0 starts the download and button 1 reverts to the stored data. Any other
				// button throws.
				switch (((MessageDialog) dialog).getSelectedButton()) {
				case 0:
					goto_state (LoadState.PREPARE_DOWNLOAD);
					break;
				case 1: {
					goto_state (LoadState.REVERT_AND_VERIFY);
				}
					break; 	

				default:
					throw new RuntimeException("invalid button: " + ((MessageDialog) dialog).getSelectedButton());
				}
			}
			else if (dialog.context.equals("confirm-dialog-mandatory")) {
				// For a mandatory update, declining fails the load instead of reverting.
				switch (((MessageDialog) dialog).getSelectedButton()) {
				case 0:
					goto_state (LoadState.PREPARE_DOWNLOAD);
					break;
				case 1: {
					goto_state (LoadState.FAILED_DECLINED_MANDATORY_UPDATE);
				}
					break;
				default:
					throw new RuntimeException("invalid button: " + ((MessageDialog) dialog).getSelectedButton());
				}
			}
			break;					
			
		case RETRY:			/* the user has selected a button                 */
		if (dialog.context.equals("retry-dialog")) {
				switch (((MessageDialog) dialog).getSelectedButton()) {
					case 0:
						// Setting the count to MAX_RETRIES - 1 allows exactly one more attempt.
						// VERIFY_SNAPSHOT_DATA sees 2, passes and bumps it to 3, so the next
						// failure shows this dialog again.
						retry_count = MAX_RETRIES - 1;
						goto_state (LoadState.VERIFY);
						break;
					case 1:
						Debug.print("failing retry declined", DEBUG_LOADER);
						goto_state (LoadState.FAILED);
						break;
					default:
						throw new RuntimeException("invalid button: " + ((MessageDialog) dialog).getSelectedButton());
				}			
			}
			break;
			
		case FAILED:
		case FAILED_NO_BUNDLE:
		case FAILED_NO_DEFAULT_LANGUAGE:
        case FAILED_DECLINED_MANDATORY_UPDATE:
		case FAILED_LANGUAGE_NOT_SUPPORTED:
		case FAILED_FATAL:
		case KILLED:
			// Dismissing any of these failure dialogs quits the application and returns the loader
			// to IDLE.
			mediator.quitApplication();
			
			goto_state(LoadState.IDLE);  // TODO: fix this to handle other dialogs as well?  Post Vanilla?
			break;
			
			
		default:
		}
	}
	
	private void handle_dialog_dismissal (Dialog dialog) {
		handle_state_dialog_dismissal (dialog);		
	}
	
	/////////////////////////////////////////// thread helper methods

	void push_dismissed_dialog (Dialog dialog) {
		// Can be called from outside the loader thread. The dialog is handled when the loader loop
		// next drains the queue.
		dismissed_dialogs.push (dialog);		
	}
	
	private void notify_dismissed_dialog () { 
		for (;;) {
			Dialog dialog = dismissed_dialogs.pop ();
			if (dialog == null) break;

			handle_dialog_dismissal(dialog);
		}
	}	
	
	@SuppressWarnings("null")
	private boolean notify_response () { 
		// Handles one response per call. The return value tells run() whether to loop again.
		WebConnection.Response response = receiver.pop ();
		if (response == null)
			return false;
		
		handle_state_response (response);				
		return true;
	}
}
