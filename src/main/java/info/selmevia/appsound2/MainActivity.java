/*
 * Runs the main screen, which lists the sound events held in the shared BGService.events list and
 * lets the user add, delete, enable and preview them. It also routes menu actions, permission
 * results and picker results back into that shared state. onCreate loads preferences and events,
 * builds the views, starts the background service and runs the first-run checks. onResume
 * re-checks the permission rows and stops any preview. Edits follow one order: write through
 * SoundDbHelper or SoundEvents, call BGService.loadEvents to rebuild the shared list, then notify
 * EventListAdapter, which reads that list directly. The static appContext lives from onCreate
 * until onDestroy or exitApp, so helpers check it for null.
 */
package info.selmevia.appsound2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public class MainActivity extends AdConsentActivity {

    /**
     * Set to this activity in onCreate and reset to null in onDestroy and exitApp. Static helpers
     * such as showUpgradeMessage build their dialogs on it, so they only work while the activity
     * is alive.
     */
    public static Context appContext;

    private FloatingActionButton fab;
    private EventListAdapter eventAdapter;
    private ListView eventList;
    private TextView emptyView;
    /**
     * The SoundEditDialog currently on screen. Picked sound paths and storage permission results
     * are forwarded to it, and an older instance is dismissed before a new one is shown, so at
     * most one stays open.
     */
    public SoundEditDialog eventDialog;
    private Toolbar toolbar;
    private SwitchCompat enableSwitch;
    private TextView titleText;
    private MenuItem specialPermissionItem;
    private View globalPermissionRow;
    private View postNotificationPermissionRow;
    /**
     * Set when an options item is chosen or a permission is requested, and cleared in onResume. It
     * keeps the onPause caused by the screen that the menu or the permission prompt opens from
     * quitting the app through exitIfBackground.
     */
    private boolean menuActionPending = false;
    /**
     * Raised while getView sets a row switch from stored data. The switch listener then ignores
     * changes made by the adapter itself and reacts only to the user.
     */
    private boolean suppressToggle = false;

    /**
     * How many events a user without the full app may add. computeMaxEvents replaces it at
     * startup, and the fab listener compares it with BGService.events.size() at click time.
     */
    public static int maxEventCount = 6;
    /**
     * Runtime permissions requested by the global permission row under request code 1.
     * loadPermissionSet swaps this for phoneStatePermissions under scoped storage, and every later
     * read sees the swapped list because the field is static.
     */
    public static String[] globalPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] phoneStatePermissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static String LOG_TAG = "sound-assigner";
    /**
     * Request codes sorted in onActivityResult and onRequestPermissionsResult. The old-storage
     * code is answered by forwarding the result to eventDialog; the notification code has its own
     * case.
     */
    static final int REQUEST_PICK_MEDIA_FILE_SAF = 8;
    static final int REQUEST_OLD_STORAGE_PERMISSION = 9;
    static final int REQUEST_POST_NOTIFICATION_PERMISSION = 10;

    /**
     * Inflates the layout and attaches the list, fab and switch listeners. It must run after
     * appContext is set and after BGService.loadEvents, because the adapter wraps BGService.events
     * and reads it on its first layout pass.
     */
    private void initViews() {

        setContentView(R.layout.activity_main);

        // find views
        toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.emptyView);
        eventList = findViewById(R.id.lvEvent);
        globalPermissionRow = findViewById(R.id.globalPermissionRow);
        postNotificationPermissionRow = findViewById(R.id.postNotificationPermissionRow);
        titleText = findViewById(R.id.tvTitle);
        enableSwitch = findViewById(R.id.switchEnable);

        LayoutInflater inflater = LayoutInflater.from(appContext);

        // add footer
        {

            // add smart ads footer
            View placeholder = inflater.inflate(R.layout.dummy_footer_smart_ads, null);
            // The placeholder footer sits below the events. eventList.getCount() counts it, but it
            // has no matching entry in BGService.events, so position-to-index mapping must allow
            // for it.
            eventList.addFooterView(placeholder);
        }

        // add empty view
        eventList.setEmptyView(emptyView);

        // init list adapter
        eventAdapter = new EventListAdapter(appContext, R.layout.event_list_row);
        // The adapter is backed by BGService.events itself. Reloading that list and then calling
        // notifyDataSetChanged is all a redraw needs.
        eventList.setAdapter(eventAdapter);

        eventList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View v, final int position, long arg3) {
                        // A tap only acts while the indicator preference is on, which matches the
                        // adapter's isEnabled. With the indicator off the tap does nothing.
                        if (AppPrefs.indicator) {
                            // short delay before opening the event dialog
                            new AsyncTask<Integer, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }

                                @Override
                                protected Void doInBackground(Integer... params) {
                                    try {
                                        int delay = 300;
                                        // The sleep runs in doInBackground, off the UI thread.
                                        // onPostExecute then runs back on the UI thread, where the
                                        // fragment can be shown.
                                        Thread.sleep(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    try {
                                        // The list position is shifted by the header count to
                                        // index BGService.events; with no headers, position 2
                                        // reads index 2. An index past the end, as for the footer,
                                        // throws, and the catch below only logs it.
                                        EventSetting es = BGService.events.get(position - eventList.getHeaderViewsCount());
                                        if (es != null) {
                                            // An already open edit dialog is dismissed before the
                                            // new instance for this slot replaces the field.
                                            if (eventDialog != null) eventDialog.dismiss();

                                            FragmentManager fm = getSupportFragmentManager();
                                            eventDialog = SoundEditDialog.newInstance(es.slot);
                                            eventDialog.show(fm, "event_dialog_fragment");
                                            // Any preview that is playing is stopped and every
                                            // play icon is reset, so no row still shows a playing
                                            // state behind the dialog.
                                            BGService.stopMediaPlayer();
                                            resetAllPlayButtons();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }.execute(0);
                        }
                    }
                }
        );

        eventList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View v, final int position, long arg3) {

                        showEventPopupMenu(appContext, v, position);
                        return true;
                    }
                }
        );

        // fab
        fab = findViewById(R.id.fabMain);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Full-app buyers may always add events. Others may add while fewer than
                // maxEventCount exist: with a limit of 6, five events allow one more (5 <= 5), and
                // at six the upgrade message is shown instead.
                if (AppPrefs.buyFullApp) {
                    showAssignSoundDialog();
                }
                else {


                    if (BGService.events.size() <= maxEventCount - 1) {
                        showAssignSoundDialog();
                    } else {
                        String msg = getString(R.string.please_upgrade_to_add_more, maxEventCount);
                        showUpgradeMessage(appContext, msg);
                    }
                }
            }
        });

        // switch
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The new indicator value is stored first, because showNotification,
                // updateFabAndSwitch and the adapter's rows all read AppPrefs.indicator.
                AppPrefs.getInstance(appContext).setIndicator(isChecked);

                // update notification
                BGService.showNotification(appContext, false);

                // update fab and switch
                updateFabAndSwitch();

                // stop preview
                BGService.stopMediaPlayer();
            }
        });

        // Brings the fab and switch in line with the loaded preference. If setChecked changes the
        // switch, the listener above fires and writes the same value back.
        updateFabAndSwitch();
    }

    /**
     * Looks up the stored sound for the slot so its name can be shown, asks for confirmation, and
     * on OK deletes that record and rebuilds the list.
     */
    private void confirmDeleteEvent(final Context context, final int triggerSlot) {

        if (context != null) {
            SoundDbHelper dbHelper = new SoundDbHelper(context);
            SoundItem item = dbHelper.getSoundByCode(triggerSlot);
            dbHelper.close();

            String title = getString(R.string.delete_this_row);
            // The item name goes on its own line under the question. The OK listener captures this
            // same item and deletes it as it was fetched here.
            String message = "\n" + item.name;

            DialogInterface.OnClickListener okFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (context != null) {
                        try {
                            SoundDbHelper dbHelper = new SoundDbHelper(context);
                            dbHelper.deleteSound(item);
                            dbHelper.close();

                            // Reloading after the delete removes the row from BGService.events
                            // before the adapter is told to redraw, so the list never shows a
                            // deleted event.
                            BGService.loadEvents(MainActivity.this);
                            notifyAdapterChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            };

            DialogInterface.OnClickListener cancelFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            AppUtils.showConfirmDialog(context, title,
                    message, getString(R.string.ok), getString(R.string.cancel), okFunc, cancelFunc);
        }
    }

    /**
     * Shows the special permission dialog once, only on the two brands AppUtils detects and
     * only on the install day, when getDaysSinceInstall returns 0. Showing it clears
     * firstExtraWarning. On later days the flag stays set, but the age check blocks the dialog.
     */
    private void checkSpecialPermissions() {

        if (AppPrefs.firstExtraWarning) {

            boolean xiaomi = AppUtils.isXiaomiDevice();
            boolean huawei = AppUtils.isHuaweiDevice();

            if (xiaomi || huawei) {

                int age = AppUtils.getDaysSinceInstall(MainActivity.this);

                if (age == 0) {

                    // show a dialog for specific models
                    showSpecialPermissionDialog();

                    AppPrefs.getInstance(MainActivity.this).setFirstExtraWarning(false);
                }
            }
        }
    }

    /**
     * When every permission in globalPermissions is already held, the row is hidden. Otherwise the
     * permissions are requested under code 1, and the result handler for that code refreshes the
     * phone listener.
     */
    private void requestGlobalPermission() {

        if (PermissionUtils.hasRuntimePermissions(this, globalPermissions)) {
            if (globalPermissionRow != null) {
                globalPermissionRow.setVisibility(View.GONE);
            }
        }
        else {
            menuActionPending = true;
            ActivityCompat.requestPermissions(this, globalPermissions, 1);
        }
    }

    /**
     * Called from onPause. With the indicator off, leaving the screen quits the whole app, unless
     * the pause was caused by a menu action or a permission prompt.
     */
    private void exitIfBackground() {

        if (menuActionPending) {
            return;
        }

        if(!AppPrefs.indicator) {
            // close this app when indicator is off
            exitApp();
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on earlier
     * versions this method does nothing.
     */
    private void requestPostNotificationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};

            if (PermissionUtils.hasRuntimePermissions(this, permissions)) {
                if (postNotificationPermissionRow != null) {
                    postNotificationPermissionRow.setVisibility(View.GONE);
                }
            }
            else {
                menuActionPending = true;
                ActivityCompat.requestPermissions(this, permissions, REQUEST_POST_NOTIFICATION_PERMISSION);
            }
        }
    }

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);

            try {
                // AppUtils scales the launcher icon to size 40 before it is set. If that fails,
                // the bar is left without an icon and only a log entry remains.
                Drawable wrappedDrawable = AppUtils.getScaledDrawable(this, R.mipmap.ic_launcher, 40);
                actionBar.setIcon(wrappedDrawable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The leading spaces set the title text apart from the icon.
            actionBar.setTitle("  " + getString(R.string.app_name));
        }
    }

    private void showFirstRunDialog() {

        // Consent is checked only while the remove-ads purchase is absent. This also runs again
        // after the global permission result, through runWithPermissions.
        if (!AppPrefs.buyRemoveAd) {
            // check consent if ads are not removed
            checkConsent(this, null, null, true, true);
        }
    }

    /**
     * Rebuilds BGService.events from storage and redraws the list. It does nothing when appContext
     * is null, as after onDestroy or exitApp.
     */
    private void refreshEvents() {

        if (appContext != null) {

            BGService.loadEvents(appContext);

            if (eventAdapter != null) {
                eventAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies AppPrefs.indicator onto the fab (shown or hidden) and the switch, then redraws the
     * rows, whose colours and clickability depend on the same flag. Any exception is logged.
     */
    private void updateFabAndSwitch() {

        try {
            if (AppPrefs.indicator) {

                if (fab != null && enableSwitch != null) {

                    fab.show();
                    enableSwitch.setChecked(true);
                }

            } else {

                if (fab != null && enableSwitch != null) {

                    fab.hide();
                    enableSwitch.setChecked(false);
                }
            }

            if (eventAdapter != null) {
                eventAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void notifyAdapterChanged() {

        if (eventAdapter != null) {
            // refresh
            eventAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the phone listener in the running service once READ_PHONE_STATE is held. If
     * BGService.instance is still null, it does nothing.
     */
    private void refreshPhoneStateService() {

        if (BGService.instance != null) {

            if (PermissionUtils.hasPermissions(appContext, Manifest.permission.READ_PHONE_STATE)) {

                BGService.instance.initPhoneListener();
            }
        }
    }

    /**
     * Walks the list rows and returns every play button to its idle icon with a null tag;
     * playPreview reads a null tag as stopped. An exception ends the loop early and is only
     * logged.
     */
    private void resetAllPlayButtons() {

        try {

            for (int i = 0; i < eventList.getCount(); i++) {

                View v = eventList.getChildAt(i);
                ImageView ivPlay = v.findViewById(R.id.btnPlay);
                ivPlay.setImageResource(R.drawable.ic_play_preview);
                ivPlay.setTag(null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets every icon, but keeps the tag on the button whose event has the given slot. That
     * button stays marked, so pressing it again in playPreview takes the stop branch. Child i shows
     * the event at the first visible position plus i.
     */
    private void resetPlayButtonsExcept(int slot) {

        try {

            for (int i = 0; i < eventList.getCount(); i++) {

                View v = eventList.getChildAt(i);
                ImageView ivPlay = v.findViewById(R.id.btnPlay);
                ivPlay.setImageResource(R.drawable.ic_play_preview);

                if (BGService.events.get(eventList.getFirstVisiblePosition() + i).slot != slot) {
                    ivPlay.setTag(null);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Under scoped storage only READ_PHONE_STATE is requested. This must run before anything reads
     * globalPermissions, which is why it comes first in onCreate.
     */
    private void loadPermissionSet() {
        if (AppUtils.isScopedStorage(MainActivity.this)) {
            globalPermissions = phoneStatePermissions;
        }
    }

    /**
     * Picks the free-user event limit from two AppUtils install-date checks and the Android
     * version. The newer check gives 6. The older one gives 8 on Oreo or later and 6 before that.
     * If neither holds, the limit is 8.
     */
    private void computeMaxEvents() {

        if(AppUtils.isAfterSep2022(appContext)) {
            maxEventCount = 6;
        }
        else if(AppUtils.isAfterSep2019(appContext)) {
            if (AppUtils.isAndroidOreoOrLater()) {
                maxEventCount = 8;
            }
            else {
                maxEventCount = 6;
            }
        }

        else {
            maxEventCount = 8;
        }
    }

    // ------------ menu option ------------

    private void openAbout() {

        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Offers the events in BGService.cachedEvents whose slot is not yet in use. It adds the chosen
     * one as a record, reloads, and opens the edit dialog for the last event in the reloaded list.
     */
    private void showAssignSoundDialog() {

        String dialogTitle = getString(R.string.assign_sound);

        final String positiveText = getString(R.string.ok);
        final String negativeText = getString(R.string.cancel);

        final ArrayList<String> options = new ArrayList<String>();
        final ArrayList<EventSetting> uiEvents = new ArrayList<EventSetting>();

        // Marks the slots already in BGService.events so that each slot is assigned only once.
        // With slots 1 and 3 taken and cached slots 1 to 4, only 2 and 4 are offered.
        Hashtable<Integer, Boolean> assignedSlots = new Hashtable<Integer, Boolean>();

        for (int i = 0; i != BGService.events.size(); i++) {
            // mark the slots that are already assigned

            assignedSlots.put(BGService.events.get(i).slot, true);
        }

        for (int i = 0; i != BGService.cachedEvents.size(); i++) {
            // build an array for valid items

            if (!assignedSlots.containsKey(BGService.cachedEvents.get(i).slot)) {
                options.add(BGService.cachedEvents.get(i).title);
                // options and uiEvents are filled in step, so the checked position in the dialog
                // indexes the matching EventSetting.
                uiEvents.add(BGService.cachedEvents.get(i));
            }
        }

        final DialogInterface.OnClickListener okFunc = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    // getCheckedItemPosition reads the single-choice list. If nothing is checked,
                    // the position is -1, uiEvents.get throws, and the outer catch logs it without
                    // adding anything.
                    int position = alertDialog.getListView().getCheckedItemPosition();

                    EventSetting es = uiEvents.get(position);

                    // Under scoped storage, effect.wav from the assets is copied into a files
                    // folder under the storage dir, and its file URI is stored. If the copy
                    // throws, or without scoped storage, the record is added with the flag set to
                    // true and an empty path.
                    if (AppUtils.isScopedStorage(MainActivity.this)) {

                        // copy this raw sound file to internal storage
                        try {

                            String soundFilePath = AppUtils.getStorageDir(MainActivity.this).getAbsolutePath() + "/files";
                            File fileDir = new File(soundFilePath);

                            if (!fileDir.exists()) {
                                // mkdirs creates any missing parent folders; its result is not
                                // checked, so a failure surfaces as an IOException from the copy.
                                fileDir.mkdirs();
                            }

                            soundFilePath += "/effect.wav";

                            File localFile = new File(soundFilePath);

                            // copy sound from assets to files
                            AppUtils.copyStreamToFile(getAssets().open("effect.wav"), localFile);

                            // The path is stored as a file: URI string, which is the prefix
                            // playPreview strips before it checks the file.
                            soundFilePath = localFile.toURI().toString();

                            SoundEvents.addRecord(appContext, es.title, es.slot, false, soundFilePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            SoundEvents.addRecord(appContext, es.title, es.slot, true, "");
                        }
                    }
                    else {
                        SoundEvents.addRecord(appContext, es.title, es.slot, true, "");
                    }

                    // Reloading before the redraw and before picking the last event makes the new
                    // record part of BGService.events.
                    BGService.loadEvents(appContext);

                    if (eventAdapter != null) {
                        eventAdapter.notifyDataSetChanged();
                    }

                    // open event dialog
                    if (BGService.events.size() > 0) {
                        // The dialog opens for the last element of the reloaded list.
                        EventSetting eventSetting = BGService.events.get(BGService.events.size() - 1);

                        if (eventSetting != null) {
                            if (eventDialog != null) eventDialog.dismiss();

                            FragmentManager fm = getSupportFragmentManager();
                            eventDialog = SoundEditDialog.newInstance(eventSetting.slot);
                            eventDialog.show(fm, "event_dialog_fragment");
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        final DialogInterface.OnClickListener cancelFunc = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // convert [arraylist] to [array] safely
        String[] selections = new String[options.size()];
        // toArray fills the pre-sized array in list order, so dialog index n matches options index
        // n.
        selections = options.toArray(selections);

        // When every cached slot is already taken, a toast is shown instead of the dialog.
        if (options.size() > 0) {

            AppUtils.showNonCancelableChoiceDialog(appContext, dialogTitle, "",
                    positiveText, negativeText, okFunc, cancelFunc, selections);
        } else {

            // ======================= if all events are assigned ========================= //

            Toast.makeText(appContext, getString(R.string.no_more_event), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static so that other code can show the upgrade prompt. The dialog is built on appContext,
     * while OK starts UpgradeActivity from the context passed in.
     */
    public static void showUpgradeMessage(final Context context, String message) {

        if (context != null) {

            String dialogTitle = context.getString(R.string.upgrade);
            final String positiveText = context.getString(R.string.ok);
            String negativeText = context.getString(R.string.cancel);

            final DialogInterface.OnClickListener okFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    openUpgradePage(context);
                }
            };

            final DialogInterface.OnClickListener cancelFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            AppUtils.showConfirmDialog(appContext, dialogTitle, message,
                    positiveText, negativeText, okFunc, cancelFunc);
        }
    }

    /**
     * Shown when a user with neither purchase flips a row switch. OK opens UpgradeActivity; cancel
     * just closes the dialog.
     */
    private void showUpgradeDialog() {

        if (appContext != null) {

            String dialogTitle = appContext.getString(R.string.upgrade);
            String message = appContext.getString(R.string.please_buy_full_version);
            String positiveText = appContext.getString(R.string.ok);
            String negativeText = appContext.getString(R.string.cancel);

            final DialogInterface.OnClickListener okFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    openUpgradePage(appContext);
                }
            };

            final DialogInterface.OnClickListener cancelFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            AppUtils.showConfirmDialog(appContext, dialogTitle, message,
                    positiveText, negativeText, okFunc, cancelFunc);
        }
    }

    private void openDemo() {

        String videoId = "";
        AppUtils.openYoutubeVideo(appContext, videoId);
    }

    /**
     * Sets the exit preference and stops playback, the service and its notification. It then
     * finishes, clears appContext and ends the process with System.exit, so nothing after this
     * call runs. If appContext is already null, only the finish and exit steps happen.
     */
    private void exitApp() {

        try
        {
            if (appContext != null) {
                AppPrefs.getInstance(appContext).setExit(true);

                // stop sound effect
                BGService.stopSilently();

                // close service
                BGService.stopBGService(appContext);

                // cancel notification
                BGService.cancelNotification(appContext);
            }

            finish();

            // Cleared before the process ends, matching onDestroy, which may not get to run.
            appContext = null;
            System.exit(-1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only once initViews has created eventList. If any permission in globalPermissions is
     * missing, the row shows the message for the current permission set and requests on tap;
     * otherwise the row is hidden.
     */
    private void updateGlobalPermissionRow() {

        if (eventList != null) {

            boolean hasRuntimePermissions = PermissionUtils.hasRuntimePermissions(this, globalPermissions);

            if (!hasRuntimePermissions) {

                TextView messageText = globalPermissionRow.findViewById(R.id.tvMessage);

                // customize message for different permissions.
                if (AppUtils.isScopedStorage(this)) {
                    String rawMessage = getString(R.string.require_global_permission_message_phone_state_only);
                    // Newlines are stripped from the resource text so the row shows it as one run.
                    messageText.setText(rawMessage.replace("\n", ""));
                }
                else {
                    String rawMessage = getString(R.string.require_global_permission_message);
                    messageText.setText(rawMessage.replace("\n", ""));
                }

                globalPermissionRow.setVisibility(View.VISIBLE);
                globalPermissionRow.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                requestGlobalPermission();

                            }
                        }
                );
            }
            else {
                globalPermissionRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same pattern for POST_NOTIFICATIONS, only on Android 13 or later. Below that, the row's
     * visibility is not touched.
     */
    private void updatePostNotificationRow() {

        if (eventList != null) {

            if (AppUtils.isAndroid13OrLater()) {

                String[] postNotificationPermissions = {Manifest.permission.POST_NOTIFICATIONS};

                boolean hasPostNotificationPermission = PermissionUtils.hasRuntimePermissions(this, postNotificationPermissions);

                if (!hasPostNotificationPermission) {

                    TextView messageText = postNotificationPermissionRow.findViewById(R.id.tvMessage);
                    String rawMessage = getString(R.string.require_post_notification_permission);
                    messageText.setText(rawMessage.replace("\n", ""));

                    postNotificationPermissionRow.setVisibility(View.VISIBLE);
                    postNotificationPermissionRow.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    requestPostNotificationPermission();
                                }
                            }
                    );
                }
                else {
                    postNotificationPermissionRow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Anchors a popup with a delete action to the row's volume text. The row position is mapped to
     * BGService.events the same way as the click handler, and an index error is only logged.
     */
    private void showEventPopupMenu(final Context context, View v, final int position) {

        if (context != null) {

            if (v == null) {
                return;
            }

            try {
                View anchorView = v.findViewById(R.id.tvVolume);
                PopupMenu popup = new PopupMenu(context, anchorView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main_popup_menu, popup.getMenu());

                EventSetting es = BGService.events.get(position - eventList.getHeaderViewsCount());

                if (es != null) {

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();

                            if (id == R.id.action_delete) {
                                // es.slot is captured when the menu is built, so the slot that was
                                // long-pressed is the one deleted even if the list changes
                                // meanwhile.
                                confirmDeleteEvent(context, es.slot);
                                return true;
                            }

                            return false;
                        }
                    });

                    // show context menu
                    popup.show();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns through onActivityResult with code 2. There is no case for that code, but
     * refreshEvents still runs at the end, so settings changes show when the user comes back.
     */
    private void openSettings() {

        Intent intent = new Intent();
        intent.setClass(this, AppPreferenceActivity.class);
        startActivityForResult(intent, 2);
    }

    private void shareApp() {

        if (appContext != null) {

            String packageName = appContext.getPackageName();
            BGService.shareApp(appContext, packageName);
        }
    }

    /**
     * Lists the special permission entries, each with its title and a subtitle that is hidden when
     * it equals the empty string.
     */
    class SpecialPermissionAdapter extends ArrayAdapter<SpecialPermissionItem> {

        private ArrayList<SpecialPermissionItem> items = new ArrayList<SpecialPermissionItem>();
        int rowLayout;

        public SpecialPermissionAdapter(Context context, int rowLayout, ArrayList<SpecialPermissionItem> objects) {
            super(context, rowLayout, objects);
            this.rowLayout = rowLayout;
            this.items = objects;
        }

        @Override
        public int getCount() {
            // A null backing list counts as empty, so getView is never asked for a row.
            if (this.items == null)
                return 0;
            else
                return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            SpecialPermissionHolder holder = null;

            // Rows are recycled. A new row gets a holder stored in its tag and a reused row reads
            // it back, so the child views are looked up once per row view.
            if (row == null) {
                row = View.inflate(getContext(), rowLayout, null);
                holder = new SpecialPermissionHolder(row);
                row.setTag(holder);
            } else {
                holder = (SpecialPermissionHolder) row.getTag();
            }

            SpecialPermissionItem item = items.get(position);
            holder.nameView.setText(item.title);

            if (!item.subtitle.equals("")) {
                holder.subTitleView.setText(item.subtitle);
                holder.subTitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subTitleView.setText("");
                holder.subTitleView.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Builds two entries, autostart and protected process, for whichever detected brand applies,
     * each naming its setting and brand. The click handler below dispatches
     * on those two strings to the helper that opens the matching system screen. On other devices
     * the list is empty and its empty view shows.
     */
    private void showSpecialPermissionDialog() {

        try {
            final ArrayList<SpecialPermissionItem> items = new ArrayList<SpecialPermissionItem>();

            String title = getString(R.string.special_permission);

            if (AppUtils.isXiaomiDevice()) {

                title += " (" + getString(R.string.brand_xiaomi) + ")";

                SpecialPermissionItem item = new SpecialPermissionItem();
                item.title = getString(R.string.special_autostart);
                item.setting = "autostart";
                item.brand = "xiaomi";
                item.subtitle = getString(R.string.special_autostart_subtitle_xiaomi);
                items.add(item);

                item = new SpecialPermissionItem();
                item.title = getString(R.string.special_protected_process);
                item.setting = "protected";
                item.brand = "xiaomi";
                item.subtitle = getString(R.string.special_protected_subtitle_xiaomi);
                items.add(item);
            }
            else if (AppUtils.isHuaweiDevice()) {

                title += " (" + getString(R.string.brand_huawei) + ")";

                SpecialPermissionItem item = new SpecialPermissionItem();
                item.title = getString(R.string.special_autostart);
                item.setting = "autostart";
                item.brand = "huawei";
                items.add(item);

                item = new SpecialPermissionItem();
                item.title = getString(R.string.special_protected_process);
                item.setting = "protected";
                item.brand = "huawei";
                items.add(item);
            }

            LayoutInflater inflater = LayoutInflater.from(appContext);
            View dialogLayout = inflater.inflate(R.layout.special_permission_dialog, null);

            // find views
            ListView list = dialogLayout.findViewById(R.id.lvPermission);
            TextView emptyText = dialogLayout.findViewById(R.id.emptyView);
            list.setEmptyView(emptyText);
            list.setAdapter(new SpecialPermissionAdapter(appContext, R.layout.special_permission_list_row, items));

            list.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View v, final int position, long arg3) {

                            try {
                                // Both brand branches call the same two helpers; only setting
                                // decides which settings screen opens.
                                SpecialPermissionItem spi = items.get(position);

                                if (spi.brand.equals("xiaomi")) {

                                    if (spi.setting.equals("autostart")) {
                                        AutostartHelper.openAutostartSettings(appContext);
                                    }
                                    else if (spi.setting.equals("protected")) {
                                        ProtectedAppHelper.openProtectedAppSettings(appContext);
                                    }
                                }
                                else if (spi.brand.equals("huawei")) {

                                    if (spi.setting.equals("autostart")) {
                                        AutostartHelper.openAutostartSettings(appContext);
                                    }
                                    else if (spi.setting.equals("protected")) {
                                        ProtectedAppHelper.openProtectedAppSettings(appContext);
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
            );

            String positiveText = appContext.getString(R.string.ok);
            String negativeText = appContext.getString(R.string.cancel);

            final DialogInterface.OnClickListener okFunc = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(title);
            builder.setView(dialogLayout);
            // Not cancelable, so the dialog can only be left through its OK button, whose listener
            // just lets it close.
            builder.setCancelable(false);
            builder.setPositiveButton(positiveText, okFunc);

            AlertDialog alert = builder.show();

            // change font size
            try {

                // Any failure while resizing the message text is logged without affecting the
                // dialog already shown.
                TextView textView = alert.findViewById(android.R.id.message);
                textView.setTextSize(16);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static and null-checked, so it can be called with appContext after that field has been
     * cleared.
     */
    public static void openUpgradePage(Context context) {

        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, UpgradeActivity.class);
            context.startActivity(intent);
        }
    }

    private void openSystemSoundSettings() {

        // opens the system sound settings.
        try {
            String action = android.provider.Settings.ACTION_SOUND_SETTINGS;
            Intent intent = new Intent(action);
            // Code 5 has no case in onActivityResult, but coming back still triggers
            // refreshEvents.
            startActivityForResult(intent, 5);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ------------ end menu option ------------

    private void initEventService() {

        // Starts the background service through BGService.startHighPriority.
        // refreshPhoneStateService later needs BGService.instance from that service.
        BGService.startHighPriority(appContext);
    }

    // ------------------------- override -------------------------

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "*** MainActivity onCreate");

        // Every step below reads appContext, so it must be assigned first.
        appContext = this;

        // load permission set
        loadPermissionSet();

        // load preferences
        AppPrefs.getInstance(appContext).loadSettings();
        // Clears the exit flag that exitApp sets, so a fresh launch does not start out marked as
        // exited.
        AppPrefs.getInstance(appContext).setExit(false);
        BGService.loadEvents(appContext);

        setupActionBar();

        // Views are built after the events are loaded, so the adapter's first pass already has
        // them.
        initViews();

        // init event service
        initEventService();

        // show related dialog on program start.
        showFirstRunDialog();

        // calculate the max. events
        computeMaxEvents();

        // special permission check
        checkSpecialPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem purchaseButton = menu.findItem(R.id.action_store);
        // The special permission item is shown only on the two detected brands, titled with that
        // brand's name.
        specialPermissionItem = menu.findItem(R.id.action_special_permission);

        // show special menu for different models
        if (AppUtils.isHuaweiDevice()) {

            specialPermissionItem.setVisible(true);
            specialPermissionItem.setTitle(getString(R.string.special_permission) +
                    " (" + getString(R.string.brand_huawei) + ")");

        } else if (AppUtils.isXiaomiDevice()) {

            specialPermissionItem.setVisible(true);
            specialPermissionItem.setTitle(getString(R.string.special_permission) +
                    " (" + getString(R.string.brand_xiaomi) + ")");

        } else {
            specialPermissionItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Dropping the static reference stops static helpers from building dialogs on a destroyed
        // activity.
        appContext = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Set before the action starts, so the onPause caused by any screen it opens does not quit
        // the app.
        menuActionPending = true;

        int id = item.getItemId();

        if (id == R.id.action_special_permission) {

            showSpecialPermissionDialog();
        }
        else if (id == R.id.action_system_sound_settings) {

            openSystemSoundSettings();
        }
        else if (id == R.id.action_share) {

            shareApp();
        }
        else if (id == R.id.action_demo) {

            openDemo();
        }
        else if (id == R.id.action_settings) {

            openSettings();
        }
        else if (id == R.id.action_store) {

            openUpgradePage(appContext);

        }
        else if (id == R.id.action_about) {

            openAbout();
        }
        else if (id == R.id.action_exit) {

            exitApp();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        // Request codes other than those handled below only get the final refreshEvents.
        switch ( requestCode ) {

            case REQUEST_PICK_MEDIA_FILE_SAF:
            {
                Log.d(LOG_TAG, "*** REQUEST_PICK_MEDIA_FILE_SAF");

                if ( resultCode == Activity.RESULT_OK ) {

                    if (data != null) {

                        // Copies the picked document into the files folder under the app storage
                        // dir and gives the edit dialog a file: URI to that copy.
                        Uri dataUri = data.getData();

                        // copy this raw sound file to internal storage
                        try {
                            String soundFilePath = AppUtils.getStorageDir(MainActivity.this).getAbsolutePath() + "/files";
                            File fileDir = new File(soundFilePath);

                            if (!fileDir.exists()) {
                                fileDir.mkdirs();
                            }

                            String fileName = AppUtils.getFileName(MainActivity.this, dataUri);

                            if (fileName != null) {
                                // keep only the last name segment
                                fileName = new File(fileName).getName();
                            }

                            if (TextUtils.isEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
                                fileName = UUID.randomUUID().toString();
                            }

                            soundFilePath += "/" + fileName;

                            InputStream is = getContentResolver().openInputStream(dataUri);
                            File localFile = new File(soundFilePath);
                            int index = 0;

                            // On a name clash a counter is added after the full name. With
                            // song.mp3 and song.mp3(1) present, the copy is written as
                            // song.mp3(2).
                            while(localFile.exists()) {
                                // the file exists, add a running number

                                index++;
                                localFile = new File(soundFilePath + "(" + index + ")");
                            }

                            // The stream is copied only from KITKAT onward. The URI of localFile
                            // is still passed to the dialog below either way.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Log.d(LOG_TAG, "*** REQUEST_PICK_MEDIA_FILE_SAF - copy1");
                                AppUtils.copyStreamToFile(is, localFile);
                                Log.d(LOG_TAG, "*** REQUEST_PICK_MEDIA_FILE_SAF - copy2");
                            }

                            Log.d(LOG_TAG, "*** SAF copy file OK!");

                            // Without an open edit dialog, the copied file stays in storage but is
                            // not set on any event.
                            if (eventDialog != null) {

                                // update to use Uri with file:// protocol.
                                Uri finalUri = Uri.fromFile(localFile);
                                Log.d(LOG_TAG, "*** SAF file: " + finalUri.toString());
                                eventDialog.setSoundPath(finalUri.toString());
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            Log.d(LOG_TAG, "*** SAF cannot copy file..." + e.getMessage());
                        }
                    }
                }

                break;
            }

            // Ringtone picker result: the picked URI is handed to the edit dialog unchanged. A
            // missing result intent throws and ends in the please-select-again toast.
            case 3:
            {

                if ( resultCode == Activity.RESULT_OK ) {

                    try {

                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        Ringtone ringtone = RingtoneManager.getRingtone(MainActivity.this, uri);
                        String name = "";

                        if (ringtone != null) {

                            name = ringtone.getTitle(MainActivity.this);
                        }

                        if (eventDialog != null) {
                            eventDialog.setSoundPath(uri.toString());
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();

                        Toast.makeText(appContext, getString(R.string.please_select_again), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
        }

        // Every result, whatever its code, ends with a reload, so the rows show changes made by
        // the dialog or by other screens.
        refreshEvents();
    }

    @Override
    public void onBackPressed() {

        // With the indicator off, back quits the whole app. Otherwise only this screen closes, and
        // the later onPause does not exit because the indicator is on.
        if (!AppPrefs.indicator) {

            // close this app when indicator is off
            exitApp();

        } else {

            // hide this app
            finish();
        }
    }

    @Override
    protected void onPause() {

        // The system pause is handled first. Then the screen may quit through exitIfBackground,
        // and any preview is stopped whether or not it quits.
        super.onPause();

        // exit app if background mode
        exitIfBackground();

        // stop any preview tone
        BGService.stopMediaPlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case REQUEST_OLD_STORAGE_PERMISSION:
            {
                Log.d(LOG_TAG, "*** REQUEST_OLD_STORAGE_PERMISSION");

                // Old storage permission results are passed on to the open edit dialog. Without
                // one they are dropped.
                if (eventDialog != null) {
                    eventDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                break;
            }

            case REQUEST_POST_NOTIFICATION_PERMISSION:
            {
                Log.d(LOG_TAG, "*** REQUEST_POST_NOTIFICATION_PERMISSION");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    String[] notificationPermissions = {Manifest.permission.POST_NOTIFICATIONS};
                    String message = getString(R.string.require_post_notification_permission);

                    // Calls PermissionUtils.runWithPermissions again with the notification message
                    // and an empty action. What happens while the permission is still denied is up
                    // to PermissionUtils.
                    PermissionUtils.runWithPermissions(MainActivity.this, new Runnable() {

                        @Override
                        public void run() {
                        }
                    }, message, REQUEST_POST_NOTIFICATION_PERMISSION, notificationPermissions);
                }

                break;
            }

            case 1:
            {
                // refresh phone state listener
                refreshPhoneStateService();

                String message = getString(AppUtils.isScopedStorage(this)
                        ? R.string.require_global_permission_message_phone_state_only
                        : R.string.require_global_permission_message);

                // Runs showFirstRunDialog through PermissionUtils with the same permission list
                // and code 1, passing the global permission message.
                PermissionUtils.runWithPermissions(MainActivity.this, new Runnable() {

                    @Override
                    public void run() {

                        showFirstRunDialog();
                    }
                }, message, requestCode, globalPermissions);

                break;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Any menu action has finished by the time the screen resumes, so pauses are again allowed
        // to quit the app.
        menuActionPending = false;

        // The permission rows are checked again on every resume, because grants can change in
        // system settings while the screen is away.
        updateGlobalPermissionRow();
        updatePostNotificationRow();
        refreshPhoneStateService();

        BGService.stopMediaPlayer();
        resetAllPlayButtons();
    }

    /**
     * Holds a row's child views once they are found; getView reads it back through the row tag.
     */
    static class EventRowHolder {

        public TextView nameText;
        public TextView volumeText;
        public TextView extraText;
        public RelativeLayout holderLayout;
        public ImageView warningIcon;
        public SwitchCompat soundSwitch;
        public ImageView playButton;

        public EventRowHolder(View v) {

            nameText = v.findViewById(R.id.tvName);
            extraText = v.findViewById(R.id.tvExtraDescription);
            volumeText = v.findViewById(R.id.tvVolume);
            holderLayout = v.findViewById(R.id.holderLayout);
            warningIcon = v.findViewById(R.id.ivWarning);
            soundSwitch = v.findViewById(R.id.switchSound);
            playButton = v.findViewById(R.id.btnPlay);
        }
    }

    // ----- custom adapter start------

    class EventListAdapter extends ArrayAdapter<EventSetting> {

        /**
         * Backed by the shared BGService.events list passed to the super constructor. getCount
         * reads that list's size directly and returns 0 for a null list.
         */
        int rowLayout;
        Context context;

        public EventListAdapter(Context context, int rowLayout) {
            super(context, rowLayout, BGService.events);
            this.context = context;
            this.rowLayout = rowLayout;
        }

        /**
         * Toggles the preview for one row. A null tag on the button means idle, so it starts
         * BGService.playPreview with this button for the event found by slot. A non-null tag
         * means playing, so it stops the player and clears the tag. The checks before that only
         * return early on a null or empty path.
         */
        private void playPreview(EventSetting es, ImageView button) {

            try {

                if (es.soundPath == null) {
                    return;
                }

                if (es.soundPath.equals("")) {
                    return;
                }

                String path = es.soundPath;

                if (path.startsWith("content://")){

                    Uri soundUri = Uri.parse(path);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
                    String name = "";

                    if (ringtone != null) {

                        name = ringtone.getTitle(context);
                    }
                }
                else {

                    if (path.startsWith("file://")){
                        path = path.replace("file://", "");
                    }

                    File file = new File(path);

                    if (path != null && !path.equals("")) {

                        if (file.exists() && !file.isDirectory()) {

                            if(!file.canRead()){

                                // this file cannot be read
                            }
                        }
                    }
                }

                if (button.getTag() == null) {

                    EventSetting es2 = BGService.findEvent(es.slot);

                    if (es2 != null) {

                        // The player receives EventSetting.copy of the event found by slot, not
                        // the list entry itself.
                        EventSetting copied = EventSetting.copy(es2);
                        BGService.playPreview(MainActivity.this, true, copied, button);
                    }
                }
                else {

                    BGService.stopMediaPlayer();

                    if (button != null) {
                        button.setImageResource(R.drawable.ic_play_preview);

                        // reset button state
                        button.setTag(null);
                    }

                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Writes enableNum 1 or 0 for the slot's stored sound. An unknown slot writes nothing. The
         * helper is closed unless an exception is thrown before that.
         */
        private void setEventEnabled(int slot, boolean enabled) {

            try {
                SoundDbHelper dbHelper = new SoundDbHelper(context);
                SoundItem sound = dbHelper.getSoundByCode(slot);

                if (sound != null) {

                    if (enabled) {
                        sound.enableNum = 1L;
                    }
                    else {
                        sound.enableNum = 0L;
                    }

                    dbHelper.updateSound(sound);
                }

                dbHelper.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rows take clicks only while the indicator is on, matching the click listener set in
         * initViews.
         */
        @Override
        public boolean isEnabled(int position){

            if (AppPrefs.indicator) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public int getCount() {

            if (BGService.events == null)
                return 0;
            else
                return BGService.events.size();
        }

        /**
         * Binds one event to a recycled or new row: title, a duration or an explanation, a warning
         * icon for a missing sound, and the switch and play button, which depend on the indicator,
         * the purchases and the event's enabled flag.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            View row = convertView;
            EventRowHolder holder;

            if(row == null)
            {
                row = View.inflate(getContext(), rowLayout, null);
                holder = new EventRowHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (EventRowHolder) row.getTag();
            }

            // Get event data
            EventSetting es = BGService.events.get(position);

            holder.nameText.setText(es.title);

            // extra info
            holder.extraText.setVisibility(View.GONE);

            // getAudioDuration returns either a text to show or one of two marker strings,
            // cannot_read_file and no_permission. Each marker switches the row to an explanation
            // line with a blank duration.
            String duration = AppUtils.getAudioDuration(es.soundPath, context);

            if (TextUtils.isEmpty(es.soundPath)) {
                holder.volumeText.setText("-");
            }
            else {

                if (duration.equals("cannot_read_file")) {

                    holder.extraText.setText(getString(R.string.file_not_readable_please_select_again));
                    holder.extraText.setVisibility(View.VISIBLE);
                    holder.volumeText.setText("");

                }
                else if (duration.equals("no_permission")) {

                    holder.extraText.setText(getString(R.string.storage_permission_required));
                    holder.extraText.setVisibility(View.VISIBLE);
                    holder.volumeText.setText("");

                }
                else {

                    holder.volumeText.setText(duration);
                }
            }

            // A row with an empty sound path shows a warning icon in place of the duration, using
            // the disabled icon when the event is off.
            if (es.soundPath.equals("")) {

                if (es.enabled) {
                    holder.warningIcon.setImageResource(R.drawable.ic_warning);
                }
                else {
                    holder.warningIcon.setImageResource(R.drawable.ic_warning_disabled);
                }

                holder.warningIcon.setVisibility(View.VISIBLE);
                holder.volumeText.setVisibility(View.GONE);

            } else {

                holder.warningIcon.setVisibility(View.GONE);
                holder.volumeText.setVisibility(View.VISIBLE);
            }

            // With the indicator off, the row is greyed, its switch disabled and its play button
            // given no listener.
            if (!AppPrefs.indicator) {

                holder.nameText.setTextColor(Color.LTGRAY);
                holder.volumeText.setTextColor(Color.LTGRAY);
                holder.soundSwitch.setEnabled(false);
                holder.playButton.setOnClickListener(null);
                holder.playButton.setColorFilter(Color.LTGRAY);

            } else {

                holder.soundSwitch.setEnabled(true);

                // prevent misbehavior when adapter refreshes
                {
                    // setChecked on a recycled row would fire the listener still attached from
                    // that row's previous event. The flag turns that call into a no-op until the
                    // new listener is set below.
                    suppressToggle = true;
                    holder.soundSwitch.setChecked(es.enabled);
                    suppressToggle = false;
                }

                // The switch is tagged with this event's slot, so the listener can confirm the
                // view still belongs to the same event before it writes.
                holder.soundSwitch.setTag(es.slot);
                holder.soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (suppressToggle) return;

                        // Users with neither purchase get the upgrade dialog, and refreshEvents
                        // redraws the switch back to its stored state.
                        if (!AppPrefs.buyRemoveAd &&
                                !AppPrefs.buyFullApp) {
                            // upgrade
                            showUpgradeDialog();

                            // set to original status when cancelled
                            refreshEvents();
                            return;
                        }

                        if (buttonView.getTag() != null) {

                            int tagSlot = (Integer) buttonView.getTag();

                            // Stores the inverse of the stored enabled flag rather than isChecked,
                            // then reloads the list, updates the notification and stops any
                            // preview.
                            if (tagSlot == es.slot) {

                                // normal process
                                setEventEnabled(es.slot, !es.enabled);
                                refreshEvents();

                                // update notification
                                BGService.showNotification(context, false);

                                // stop preview sound
                                BGService.stopMediaPlayer();

                                // reset all buttons status to stop
                                resetAllPlayButtons();
                            }
                        }
                    }
                });

                // Only full-app users see the switch. For others it is hidden, but it is still
                // bound as above.
                if (AppPrefs.buyFullApp) {
                    holder.soundSwitch.setVisibility(View.VISIBLE);
                }
                else {
                    holder.soundSwitch.setVisibility(View.GONE);
                }

                // A null or empty path leaves the play button grey with no listener, as does a
                // disabled event.
                String filePath = es.soundPath;

                // Check empty / no value
                if (filePath == null) {

                    holder.playButton.setColorFilter(Color.LTGRAY);
                    holder.playButton.setOnClickListener(null);

                } else if (filePath.equals("")) {

                    holder.playButton.setColorFilter(Color.LTGRAY);
                    holder.playButton.setOnClickListener(null);

                } else {

                    // check enabled status
                    if (!es.enabled) {

                        // this event is disabled

                        // lt gray color
                        holder.playButton.setColorFilter(Color.LTGRAY);
                        holder.playButton.setOnClickListener(null);

                    } else {

                        // original color
                        holder.playButton.setColorFilter(Color.DKGRAY);

                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // Preview is refused with a toast in silent or vibrate ringer
                                // mode. In normal mode the other buttons are reset before this one
                                // toggles, so only one row can show as playing.
                                int mode = AppUtils.getRingerMode(context);
                                if (mode == AudioManager.RINGER_MODE_SILENT) {

                                    String errorMsg = getString(R.string.ringer_mode_slient);
                                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();

                                } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {

                                    String errorMsg = getString(R.string.ringer_mode_vibrate);
                                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();

                                } else {

                                    // reset all other buttons status to stop
                                    resetPlayButtonsExcept(es.slot);

                                    playPreview(es, holder.playButton);
                                }
                            }
                        });
                    }
                }

                // Enabled rows use grey text and disabled rows use light grey, while the indicator
                // is on.
                if (es.enabled) {
                    holder.nameText.setTextColor(Color.GRAY);
                    holder.volumeText.setTextColor(Color.GRAY);
                }
                else {
                    holder.nameText.setTextColor(Color.LTGRAY);
                    holder.volumeText.setTextColor(Color.LTGRAY);
                }
            }

            return row;
        }
    }

}
