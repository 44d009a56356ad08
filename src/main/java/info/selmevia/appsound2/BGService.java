/*
 * Runs as a long-lived background service that keeps one ongoing notification posted, listens to
 * system broadcasts and plays a configured sound for numbered event slots through a single shared
 * static MediaPlayer. onCreate sets the static appContext, loads preferences, registers every
 * receiver and listener, then loads the event list. onStartCommand promotes the service to the
 * foreground using the notification built by showNotification. Event triggers inside this class
 * stamp a slot with touchEvent, then call playEnabledEvent, which checks isEventEnabled before
 * playEvent. The event lists, player, battery readings and warning timestamp are static fields
 * shared with the static helpers and with other classes.
 */
package info.selmevia.appsound2;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BGService extends Service {
	/**
	 * Within this class it is set only by updateWifiState, which runs once from onCreate.
	 */
	public static boolean wifiConnected = false;
	// Set to true when started on boot
	public static boolean startedOnBoot = false;

	/**
	 * Kept static so the static notification helpers can post without a service instance;
	 * registerReceivers sets it, and showNotification and cancelNotification fetch it lazily when
	 * it is still null.
	 */
	private static NotificationManager notificationManager;

	// BGService instance
	public static BGService instance = null;

	/**
	 * The one player shared by every play and stop method; each play path releases the old player
	 * before creating a new one, and the completion listeners set this back to null.
	 */
	public static MediaPlayer mediaPlayer;

	/**
	 * Filled once with defaults by loadEvents while it is empty; touchEvent and getEventTime test
	 * it for null before reading timestamps from the events list.
	 */
	public static ArrayList<EventSetting> cachedEvents = new ArrayList<EventSetting>();
	/**
	 * Replaced on every loadEvents call; findEvent searches this list, so slot lookups, enabled
	 * flags, volumes and timestamps all come from here.
	 */
	public static ArrayList<EventSetting> events = new ArrayList<EventSetting>();

	/**
	 * Set to the service in onCreate; playEnabledEvent returns early while it is null, so no event
	 * plays before the service has been created.
	 */
	public static Context appContext;

	public static boolean serviceRunning;

	private static int notificationColor = Color.parseColor("#558B2F");

	public static long lastStartTime;
	/**
	 * Zero means no full-battery warning is in effect; registerReceivers, unregisterReceivers and
	 * the battery receiver reset it to zero.
	 */
	private static long lastWarnTime = 0;

	/**
	 * Holds the most recently built notification so handleStart can pass the same object to
	 * startForeground.
	 */
	private static Notification lastNotification;

	/**
	 * Read from the "startbyuser" extra on each start; a null intent counts as not started by the
	 * user.
	 */
	public boolean startedByUser = false;
	
	/**
	 * The battery fields below are overwritten on each battery broadcast and hold -1 when the
	 * broadcast lacks the extra.
	 */
	public static int plugType;
	public static int batteryStatus;
	public static int batteryHealth;
	public static int batteryTemperature;
	public static int batteryVoltage;
	public static float batteryLevel;

	public static boolean headsetConnected;

	/**
	 * Called just before refreshEvent(32) so the 15-minute repeat window counts from the moment
	 * the warning fired.
	 */
	public static synchronized void markWarnTime() {
		lastWarnTime = System.currentTimeMillis();
	}

	/**
	 * Stamps the current time on the event with this slot, which getEventTime later returns; a
	 * slot with no event is silently ignored.
	 */
	public static synchronized void touchEvent(int eventSlot) {
		if (cachedEvents != null) {
			EventSetting eventSetting = findEvent(eventSlot);
			if (eventSetting != null) {
				eventSetting.timestamp = System.currentTimeMillis();
			}
		}
	}

	private ScreenReceiver screenReceiver;
	private USBReceiver usbReceiver;
	private InstallReceiver installReceiver;
	private HeadphoneStateReceiver headphoneReceiver;
	private NetworkChangeReceiver networkReceiver;
	private CallReceiver callReceiver;
	private BluetoothReceiver bluetoothReceiver;

	private PhoneCallListener phoneStateListener;
	private TelephonyManager telephonyManager;

	private ClipboardManager clipboardManager;
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

	private IntentFilter screenOnFilter;
	private IntentFilter screenOffFilter;
	private IntentFilter userPresentFilter;
	private IntentFilter packageFilter;
	private IntentFilter headsetFilter;
	private IntentFilter connectivityFilter;

	private int lastOrientation = -1;

	/**
	 * Called once from onCreate; each receiver is kept in a field so unregisterReceivers can undo
	 * the registration. screenReceiver is registered with three separate filters, and the single
	 * unregisterReceiver call later removes all three.
	 */
	private void registerReceivers() {

		screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, screenOnFilter);
		registerReceiver(screenReceiver, screenOffFilter);
		registerReceiver(screenReceiver, userPresentFilter);

		usbReceiver = new USBReceiver();
		IntentFilter intentFilter;
		intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		registerReceiver(usbReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(usbReceiver, intentFilter);

		// Registers call listening only when the phone-state permission is granted.
		initPhoneListener();

		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headphoneReceiver = new HeadphoneStateReceiver();
		registerReceiver(headphoneReceiver, headsetFilter);

		installReceiver = new InstallReceiver();
		packageFilter = new IntentFilter();
		// Package added and removed broadcasts carry a package: data URI, and a filter with no
		// data scheme would not match them.
		packageFilter.addDataScheme("package");
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		registerReceiver(installReceiver, packageFilter);

		connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkChangeReceiver();
		registerReceiver(networkReceiver, connectivityFilter);

		clipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
		// clipboard listener is not registered on Android 4.3
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// On each clipboard change this touches and plays slot 16, the same two steps
			// refreshEvent performs.
			clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					BGService.touchEvent(16);
					BGService.playEnabledEvent(16);
				}
			};
			clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
		}

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothReceiver = new BluetoothReceiver();
		registerReceiver(bluetoothReceiver, bluetoothIntentFilter);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
		// state right after registering and the battery fields fill without waiting for a change.
		IntentFilter statusChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, statusChangedFilter);

		// Cleared so a battery that is already full and charging can raise its warning straight
		// away.
		lastWarnTime = 0;
	}

	/**
	 * From API 16 up to but not including Oreo it sets minimum priority and a timestamp, the
	 * current time on 5.0 and later and 0 before; on Oreo and later it sets only minimum priority;
	 * below API 16 it changes nothing.
	 */
	private static void applyNotificationPriority(NotificationCompat.Builder builder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !AppUtils.isAndroidOreoOrLater()) {
			try {
				builder.setPriority(Notification.PRIORITY_MIN);
				if (AppUtils.isAndroid5OrLater()) {
					builder.setWhen(System.currentTimeMillis());
				} else {
					builder.setWhen(0L);
				}
			} catch (Exception e) {
				builder.setPriority(Notification.PRIORITY_MIN);
			}
		} else if (AppUtils.isAndroidOreoOrLater() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setPriority(Notification.PRIORITY_MIN);
		}
	}

	/**
	 * From API 26 a background start must use startForegroundService, and the service then has to
	 * call startForeground soon after, which handleStart does on every start.
	 */
	public static void startServiceCompat(Context context, Intent bgService) {
		if (context == null)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(bgService);
		else
			context.startService(bgService);
	}

	/**
	 * Same start path as startServiceCompat, but builds its own intent with the "high" extra set
	 * to true.
	 */
	public static void startHighPriority(Context context) {
		if (context == null) {
			return;
		}
		Intent i = new Intent();
		i.setClass(context, BGService.class);
		i.putExtra("high", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}

	/**
	 * Stopping the service leads to onDestroy, which unregisters the receivers; any exception is
	 * only printed.
	 */
	public static void stopBGService(Context context) {
		if (context == null) return;
		
		try {
			Intent intent = new Intent();
			intent.setClass(context, BGService.class);
			context.stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the player only while it is playing; an idle or absent player just gives
	 * the "nothing playing" toast, and any exception is swallowed without a toast.
	 */
	public static void stopSound(Context context) {
		if (context == null) return;
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
					Toast.makeText(context, context.getString(R.string.sound_stopped), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.no_sound_play), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, context.getString(R.string.no_sound_play), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same release as stopSound without any toast, so it can run where no Context is at hand.
	 */
	public static void stopMediaPlayer() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e)  {
		}
	}

	/**
	 * Plays with stopCurrent true, so a newly triggered event cuts off whatever sound is playing.
	 */
	public static void playEnabledEvent(int eventSlot) {
		try {
			if (appContext == null) return;
			if (isEventEnabled(appContext, eventSlot)) {
				playEvent(appContext, true, eventSlot);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each non-null receiver is unregistered and its field cleared, so a receiver is not
	 * unregistered twice. All steps share one try block, so an exception from one step skips the
	 * rest.
	 */
	private void unregisterReceivers() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			screenReceiver = null;

			if (usbReceiver != null) {
				unregisterReceiver(usbReceiver);
			}
			usbReceiver = null;

			if (installReceiver != null) {
				unregisterReceiver(installReceiver);
			}
			installReceiver = null;

			if (networkReceiver != null) {
				unregisterReceiver(networkReceiver);
			}
			networkReceiver = null;

			if (headphoneReceiver != null) {
				unregisterReceiver(headphoneReceiver);
			}
			headphoneReceiver = null;

			if (clipChangedListener != null) {
				clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
			}
			clipChangedListener = null;

			// LISTEN_NONE stops all callbacks to this listener.
			if (phoneStateListener != null) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			phoneStateListener = null;

			if (callReceiver != null) {
				unregisterReceiver(callReceiver);
			}
			callReceiver = null;

			if (bluetoothReceiver != null) {
				unregisterReceiver(bluetoothReceiver);
			}
			bluetoothReceiver = null;
			
			if(batteryReceiver!= null) {
				unregisterReceiver(batteryReceiver);
			}
			
			lastWarnTime = 0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Through reflection it creates the class named below and sets its customizedIcon field to
	 * true; the result is true only when every reflective step succeeds, and any Exception or
	 * Error, such as a missing class or field, gives false.
	 */
	private static boolean setMiuiCustomIcon() {
		boolean ok = false;
		try {
			if (!AppUtils.isXiaomiDevice()) {
				return false;
			}
			Class<?> classMiuiNotification = Class.forName("android.app.MiuiNotification");
			Object objMiuiNotification = classMiuiNotification.newInstance();
			Field field = objMiuiNotification.getClass().getDeclaredField("customizedIcon");
			field.setAccessible(true);
			field.set(objMiuiNotification, Boolean.TRUE);
			ok = true;
		} catch (Exception | Error e) {
		}
		return ok;
	}

	/**
	 * Checks run in order: indicator preference off gives false; during a call every slot except
	 * 21 to 26 gives false; on the lock screen slots 13 and 14 give false; otherwise the event's
	 * enabled flag decides, and an unknown slot gives false. Example: slot 13 with the keyguard
	 * locked returns false even when its event is enabled.
	 */
	public static boolean isEventEnabled(Context context, int eventSlot) {
		if (!AppPrefs.indicator) {
			return false;
		}
		if (!(eventSlot == 21 || eventSlot == 22
			|| eventSlot == 26 || eventSlot == 23
			|| eventSlot == 24 || eventSlot == 25)) {
			if (PhoneCallListener.inCall) {
				return false;
			}
		}

		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			if (eventSlot == 14 || eventSlot == 13) {
				return false;
			}
		}

		EventSetting ev = findEvent(eventSlot);

		if (ev != null) {
			return ev.enabled;
		} else {
			return false;
		}
	}

	/**
	 * Same release as stopMediaPlayer, but it catches only IllegalStateException and prints it.
	 */
	public static void stopSilently() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels id 1234, the id both showNotification and startForeground use.
	 */
	public static void cancelNotification(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationManager.cancel(1234);
	}

	/**
	 * Builds a plain-text share intent with the app label as subject and the store page link for
	 * the package as body, then shows it through a chooser.
	 */
	public static void shareApp(Context context, String packageName) {
		if (context == null) {
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		String title = AppUtils.getAppLabel(packageName, context);
		String url = "https://play.google.com/store/apps/details?id=" + packageName;
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
	}

	/**
	 * Returns "" for a null list, the no_event string for an empty list (or "" without a context),
	 * and otherwise "enabled / total"; for example five events with two enabled give "2 / 5".
	 */
	public static String getEnabledCountText(Context context, ArrayList<EventSetting> settings) {
		if (settings == null) {
			return "";
		}
		int allCount = settings.size();
		int enabledCount = 0;

		if (allCount == 0) {
			if (context != null) {
				return context.getString(R.string.no_event);
			} else {
				return "";
			}
		}

		for (int i = 0; i != settings.size(); i++) {
			if (settings.get(i).enabled) {
				enabledCount++;
			}
		}

		return enabledCount + " / " + allCount;
	}

	/**
	 * Linear scan in list order, so when two events share a slot the first one wins; it holds the
	 * class lock, the same lock used by touchEvent, getEventTime and refreshEvent.
	 */
	public static synchronized EventSetting findEvent(int eventSlot) {
		if (events != null) {
			for (int i = 0; i != events.size(); i++) {
				EventSetting ev = events.get(i);
				if (ev.slot == eventSlot) {
					return ev;
				}
			}
		}
		return null;
	}

	/**
	 * An unknown slot gives "", which playEvent treats as nothing to play.
	 */
	public static String getEventUri(int eventSlot) {
		EventSetting setting = findEvent(eventSlot);
		if (setting != null) {
			return setting.soundPath;
		}
		return "";
	}

	/**
	 * Returns -1 when the list is null or no event has the slot; onConfigurationChanged treats -1
	 * as "never fired".
	 */
	public static synchronized long getEventTime(int eventSlot) {
		if (cachedEvents != null) {
			EventSetting eventSetting = findEvent(eventSlot);
			if (eventSetting != null) {
				return eventSetting.timestamp;
			}
		}

		return -1;
	}
	
	/**
	 * Volume is stored as a percentage and converted to the 0 to 1 scale MediaPlayer.setVolume
	 * expects, so 75 becomes 0.75; an unknown slot plays at full volume.
	 */
	public static float getEventVolume(int eventSlot) {
		EventSetting setting = findEvent(eventSlot);
		if (setting != null) {
			return setting.volume / 100f;
		}
		return 1.0f;
	}

	public static float getVolumeScale(EventSetting eventSetting) {
		if (eventSetting != null) {
			return eventSetting.volume / 100f;
		}
		return 1.0f;
	}

	/**
	 * The service is only started, never bound, so binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Runs on every start command: records the start time, reads who started it, moves the service
	 * to the foreground under id 1234 and, on boot, fires slot 3. Before API 18 an empty
	 * Notification is used; later versions reuse lastNotification from showNotification.
	 */
	private void handleStart(Intent intent) {
		try {
			lastStartTime = System.currentTimeMillis();

			if (intent == null) {
				startedByUser = false;
			} else {
				startedByUser = intent.getBooleanExtra("startbyuser", false);
			}

			// flag indicate BGService is started
			serviceRunning = true;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				startForeground(1234, new Notification());
			} else {
				showNotification(appContext, false);
				if (!AppPrefs.indicator) {
					if (lastNotification == null) {
						showNotification(this, false);
					}

					startForeground(1234, lastNotification);
				} else {
					if (lastNotification == null) {
						showNotification(this, false);
					}
					startForeground(1234, lastNotification);
				}
			}

			// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TOP
			// brings an existing MainActivity to the front instead of stacking another.
			if (startedByUser) {
				Intent mainIntent = new Intent();
				mainIntent.setClass(this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A separate try block, so the boot handling still runs when the foreground setup above
		// throws.
		try {
			boolean onBoot = intent.getBooleanExtra("onboot", false);
			if (onBoot) {
				startedOnBoot = true;
				refreshEvent(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the current orientation as the baseline, so onConfigurationChanged plays a sound only
	 * on a real orientation change; the result of setMiuiCustomIcon is not used.
	 */
	private void initState() {
		lastStartTime = System.currentTimeMillis();
		lastOrientation = this.getResources().getConfiguration().orientation;
		setMiuiCustomIcon();
	}

	private void updateWifiState() {
		wifiConnected = AppUtils.isWifiConnected(appContext);
	}

	/**
	 * Defaults load only while cachedEvents is empty and a context is given, while events is
	 * reloaded on every call.
	 */
	public static void loadEvents(Context context) {
		if (context != null && cachedEvents.size() == 0) {
			cachedEvents = SoundEvents.getDefaultEvents(context);
		}

		events = SoundEvents.getEvents(context);
	}

	/**
	 * Plays the sound of one slot, falling back to resolveDefaultSound when the stored URI cannot
	 * play. With stopCurrent true a playing sound is cut off; with false a playing sound is left
	 * alone and nothing new starts. The notification with a Stop action is shown before playback
	 * and swapped back to the plain one on completion, error or exception.
	 */
	public static void playEvent(Context context, boolean stopCurrent, int eventSlot) {
		if (context == null) {
			return;
		}

		String stringUri = getEventUri(eventSlot);
		if (stringUri == null || stringUri == "") {
			return;
		}

		Uri soundUri = Uri.parse(stringUri);
		boolean cantPlay = AppUtils.cannotPlay(context, soundUri);

		// Set new URI to default sound if specified sound cannot play
		if (cantPlay) {
			soundUri = AppUtils.resolveDefaultSound(context, soundUri);
		}

		// do the play
		try {
			boolean shouldPlay = true;
			if (mediaPlayer != null) {
				if (!stopCurrent) {
					// When a sound is already playing and stopCurrent is false, shouldPlay becomes
					// false and the call ends without touching the player or the notification.
					shouldPlay = !mediaPlayer.isPlaying();
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					shouldPlay = true;
				}

			} else {
				// mediaPlayer is null, it needs to play the sound
			}

			if (shouldPlay) {
				showNotification(context, true);
				// A player can still be non-null here without playing, for example one created
				// while the notification volume was 0 and never started, so it is released before
				// being replaced.
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer();

				float scale = getEventVolume(eventSlot);
				mediaPlayer.setVolume(scale, scale);
				mediaPlayer.setDataSource(context, soundUri);

				AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int volumeLevel = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				// At notification volume 0 the player is never prepared or started, so no
				// completion fires and it stays idle until the next play or stop call replaces it.
				if (volumeLevel != 0) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}

				// Releases the finished player, clears the shared reference and reposts the
				// notification without the Stop action.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
						mediaPlayer = null;
						showNotification(appContext, false);
					}
				});

				// Returning false makes MediaPlayer also call the completion listener, which then
				// resets and releases the player.
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mediaPlayer = null;
						showNotification(appContext, false);
						return false;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			showNotification(context, false);
		}
	}

	/**
	 * Plays the given setting directly instead of looking up a slot, and shows playback on the
	 * optional preview button instead of the notification. The same stopCurrent rule applies; when
	 * nothing new starts, the button is set back to its play icon.
	 */
	public static void playPreview(Context context, boolean stopCurrent, EventSetting eventSetting, ImageView previewButton) {
		if (context == null) {
			return;
		}
		
		String stringUri = eventSetting.soundPath;
		if (TextUtils.isEmpty(stringUri)) {
			return;
		}

		Uri soundUri = Uri.parse(stringUri);
		boolean cantPlay = AppUtils.cannotPlay(context, soundUri);
		
		// Set new URI to default sound if specified sound cannot play
		if (cantPlay) {
			soundUri = AppUtils.resolveDefaultSound(context, soundUri);
		}

		// do the play
		try {
			boolean shouldPlay = true;
			if (mediaPlayer != null) {
				if (!stopCurrent) {
					shouldPlay = !mediaPlayer.isPlaying();
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					shouldPlay = true;
				}

			} else {
				// mediaPlayer is null, it needs to play the sound
			}

			if (shouldPlay) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer();

				float scale = getVolumeScale(eventSetting);
				mediaPlayer.setVolume(scale, scale);
				mediaPlayer.setDataSource(context, soundUri);

				AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int volumeLevel = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				if (volumeLevel != 0) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
					
					if(previewButton != null) {
						previewButton.setImageResource(R.drawable.ic_stop);
						// The "play" tag marks the button as playing; completion, error, no-play
						// and exception paths set it back to null with the play icon.
						previewButton.setTag("play");
					}
				}

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
						mediaPlayer = null;
						if(previewButton != null) {
							previewButton.setImageResource(R.drawable.ic_play_preview);
							previewButton.setTag(null);
						}
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mediaPlayer = null;
						if(previewButton != null) {
							previewButton.setImageResource(R.drawable.ic_play_preview);
							previewButton.setTag(null);
						}
						return false;
					}
				});
			} else {
				if(previewButton != null) {
					previewButton.setImageResource(R.drawable.ic_play_preview);
					previewButton.setTag(null);
				}
			}
		} catch (Exception e) {
			if(previewButton != null) {
				previewButton.setImageResource(R.drawable.ic_play_preview);
				previewButton.setTag(null);
			}
		}
	}

	/**
	 * Same playback steps as playPreview with no UI, plus a transient audio focus request that the
	 * completion listener gives up; every exception is swallowed.
	 */
	public static void playWithAudioFocus(Context context, boolean stopCurrent, EventSetting evSetting) {
		if (context == null) {
			return;
		}

		String stringUri = evSetting.soundPath;
		if (stringUri == null || stringUri == "") {
			return;
		}

		Uri soundUri = Uri.parse(stringUri);
		boolean cantPlay = AppUtils.cannotPlay(context, soundUri);
		// Set new URI to default sound if specified sound cannot play
		if (cantPlay) {
			soundUri = AppUtils.resolveDefaultSound(context, soundUri);
		}

		// do the play
		try {
			boolean shouldPlay = true;
			if (mediaPlayer != null) {
				if (!stopCurrent) {
					shouldPlay = !mediaPlayer.isPlaying();
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					shouldPlay = true;
				}

			} else {
				// mediaPlayer is null, it needs to play the sound
			}

			if (shouldPlay) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer();
				float scale = getVolumeScale(evSetting);
				mediaPlayer.setVolume(scale, scale);
				mediaPlayer.setDataSource(context, soundUri);

				final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int volumeLevel = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				if (volumeLevel != 0) {

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}

				final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
						Log.d(MainActivity.LOG_TAG, "*** audio focus changed: " + focusChange);
					}
				};
				// The result of the focus request is not checked and the listener only logs focus
				// changes; since onError returns false, the completion listener still runs after
				// an error and abandons focus.
				manager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						manager.abandonAudioFocus(focusListener);
						mp.reset();
						mp.release();
						mediaPlayer = null;
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mediaPlayer = null;
						return false;
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds and posts the ongoing notification under id 1234, replacing the previous one, and
	 * stores it in lastNotification for startForeground. Its text shows the enabled-event count,
	 * or the disabled text when the indicator preference is off; enableAction adds a Stop button
	 * that broadcasts NOTIFICATION_STOP_SOUND.
	 */
	public static void showNotification(Context ctx, boolean enableAction) {
		if (ctx == null)
			return;

		if (notificationManager == null) {
			notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Intent intent = new Intent(ctx, MainActivity.class);
		// A time-based action makes each intent distinct, so the PendingIntent is not matched
		// against one created earlier.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent pendingIntent = PendingIntents.getActivityPendingIntent(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = ctx.getString(R.string.app_name);

		String text = "";
		String textMiui = "";
		if (events != null) {
			text = ctx.getString(R.string.sound) + ": " + getEnabledCountText(ctx, events);
			textMiui = getEnabledCountText(ctx, events);
		}

		if (!AppPrefs.indicator) {
			text = ctx.getString(R.string.disabled);
			textMiui = text;
		}

		Notification notification;

		String channelId = AppUtils.getChannelId();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);

		// An ongoing, non-auto-cancel notification stays until cancelled; VISIBILITY_SECRET keeps
		// it off the lock screen.
		builder.setSmallIcon(R.drawable.ic_notify).setAutoCancel(false).setOngoing(true).setWhen(0).setVisibility(NotificationCompat.VISIBILITY_SECRET).setColor(notificationColor)
			.setShowWhen(false).setContentIntent(pendingIntent);

		addDeleteIntent(ctx, builder);

		if (enableAction) {
			Intent stopIntent = new Intent(ctx, NotificationActionReceiver.class);
			stopIntent.setAction("NOTIFICATION_STOP_SOUND");
			PendingIntent stopPendingIntent = PendingIntents.getBroadcastPendingIntent(ctx, 1, stopIntent, 0);
			builder.addAction(0, ctx.getString(R.string.stop), stopPendingIntent);
		}

		// On Android 7.0 and later the count text becomes the title; earlier versions use the app
		// name as title and the count as body.
		if (AppUtils.isAndroid7OrLater()) {
			builder.setContentTitle(text);
		} else {
			builder.setContentTitle(ctx.getString(R.string.app_name));
			builder.setContentText(text);
		}

		RemoteViews contentView;
		// When AppUtils.isMiui() is true, a separate layout gets the count text without the
		// "Sound:" prefix.
		if (AppUtils.isMiui()) {
			contentView = new RemoteViews(ctx.getPackageName(), R.layout.simple_notification_android_o_miui);
			contentView.setTextViewText(R.id.tvContentTitle, textMiui);
		} else {
			contentView = new RemoteViews(ctx.getPackageName(), R.layout.simple_notification_android_o);
			contentView.setTextViewText(R.id.tvContentTitle, text);
		}

		// The custom views are applied only from API 24; on older versions they are built but
		// never attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setCustomContentView(contentView);
			builder.setCustomBigContentView(contentView);
		}

		applyNotificationPriority(builder);

		notification = builder.build();
		AppUtils.applyMiuiNotificationIcon(notification);
		lastNotification = notification;

		notificationManager.notify(1234, notification);
	}

	/**
	 * From Android 14 users can dismiss ongoing notifications, so on those versions a dismissal
	 * sends a broadcast to OnGoingDismissReceiver.
	 */
	private static void addDeleteIntent(Context ctx, NotificationCompat.Builder builder) {
		if (AppUtils.isAndroid14OrLater()) {
			Intent deleteIntent = new Intent();
			deleteIntent.setClass(ctx, OnGoingDismissReceiver.class);

			PendingIntent deleteIntentPending = PendingIntents.getBroadcastPendingIntent(ctx, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(deleteIntentPending);
		}
	}

	/**
	 * Stamps the slot and then plays it if enabled, all while holding the class lock, so the stamp
	 * and the enabled check cannot interleave with other synchronized event accessors.
	 */
	public static synchronized void refreshEvent(int eventSlot) {
		touchEvent(eventSlot);
		playEnabledEvent(eventSlot);
	}

	/**
	 * The listener object is always created, but it is attached and the call receiver registered
	 * only with READ_PHONE_STATE granted; the permission check uses appContext, which onCreate
	 * sets before registerReceivers runs.
	 */
	public void initPhoneListener() {
		telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		if (telephonyManager == null)
			return;

		phoneStateListener = new PhoneCallListener(this);
		boolean granted = PermissionUtils.hasPermissions(appContext, Manifest.permission.READ_PHONE_STATE);

		if (granted) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			IntentFilter stateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			IntentFilter outCallFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
			callReceiver = new CallReceiver();
			registerReceiver(callReceiver, stateFilter);
			registerReceiver(callReceiver, outCallFilter);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(MainActivity.LOG_TAG, "*** onConfigurationChanged");
		if (appContext == null) {
			return;
		}

		// Acts only when the orientation differs from the last one seen. Example: turning to
		// portrait stamps slot 13; if slot 1 was stamped 2 seconds earlier, the two times fall
		// within 3 seconds and slot 13 stays silent.
		if (lastOrientation == -1 || lastOrientation != newConfig.orientation) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				touchEvent(13);
				long eventTime = getEventTime(13);
				long otherTime = getEventTime(1);
				// skip when event 1 fired within the last 3 seconds
				if (otherTime == -1 || !AppUtils.isWithinSeconds(eventTime, otherTime, 3)) {
					playEnabledEvent(13);
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				touchEvent(14);
				long eventTime = getEventTime(14);
				long otherTime = getEventTime(1);
				// Landscape follows the same rule for slot 14, measured against the time of slot
				// 1.
				if (otherTime == -1 || !AppUtils.isWithinSeconds(eventTime, otherTime, 3)) {
					playEnabledEvent(14);
				}
			}

			// Updated even for orientations other than portrait and landscape, so the next
			// portrait or landscape change still counts as new.
			lastOrientation = newConfig.orientation;
		}
	}

	/**
	 * Order matters: appContext is set before loading preferences and registering receivers
	 * because the phone permission check reads it, and loadEvents runs last, so findEvent sees an
	 * empty list until then.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(MainActivity.LOG_TAG, "***** RESTARTED BY SYSTEM ******");
		serviceRunning = true;
		appContext = this;
		instance = this;

		AppUtils.createNotificationChannel(this);
		AppPrefs.getInstance(appContext).loadSettings();

		initHook();
		initState();
		updateWifiState();
		registerReceivers();
		loadEvents(appContext);
	}

	/**
	 * Clears the running flags and instance, then removes every receiver and listener registered
	 * in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceRunning = false;
		instance = null;
		unregisterReceivers();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, possibly with a
	 * null intent, which handleStart treats as a start not made by the user.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		return START_STICKY;
	}

	private void initHook() {
		
	}
	
	/**
	 * Created as a field initializer, so it already exists when registerReceivers registers it and
	 * when unregisterReceivers checks it.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int rawLevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int health = intent.getIntExtra("health", -1);
			int plug = intent.getIntExtra("plugged", -1);
			int status = intent.getIntExtra("status", -1);
			
			batteryStatus = status;
			batteryHealth = health;
			plugType = plug;
			batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE , -1);
			// The extra is in tenths of a degree Celsius, so 312 becomes 31; a missing extra (-1)
			// becomes 0 through integer division.
			batteryTemperature = batteryTemperature / 10;
			batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			
			// Readings of 1000 or more are taken as millivolts and cut to whole volts, so 4200
			// becomes 4; smaller values are kept as they are.
			if(batteryVoltage >= 1000) {
				batteryVoltage = batteryVoltage / 1000;
			}
			
			// Example: level 85 out of scale 100 gives 0.85; only exactly 1.0 counts as full
			// below.
			batteryLevel = rawLevel / (float)scale;
			
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
			// Only USB, AC and wireless plug values count as charging; any other value, including
			// -1, counts as not charging.
			boolean charging = (usbCharge || acCharge || wirelessCharge);
			
			// fire at most once every 15 minutes while full and charging
			boolean trigger = batteryLevel == 1.0f && status != BatteryManager.BATTERY_STATUS_DISCHARGING && charging && (lastWarnTime == 0 || !AppUtils.isWithinSeconds(lastWarnTime, System.currentTimeMillis(), 60 * 15));
			// Example: full and charging fires slot 32 and stamps the time; staying full repeats
			// it only after 15 minutes. Dropping to 0.9 or below, or unplugging, clears the stamp
			// so the next full charge fires at once, while a level such as 0.95 keeps it.
			if (trigger) {
				markWarnTime();
				refreshEvent(32);
			} else  if(batteryLevel <= 0.9f){
				lastWarnTime = 0;
			}
			
			if(!charging) {
				lastWarnTime = 0;
			}
		}
	};
	
	
}
