/*
 * Edits one sound event in a dialog. The event code comes from the fragment arguments, the
 * matching setting is fetched from BGService and copied, and the widgets change only that copy
 * until OK saves it through SoundEvents and reloads BGService's events. refreshViews redraws every
 * widget from the copy after each change and needs the shown AlertDialog, so onShow wires the
 * buttons and does the first full refresh. A sound is chosen from a list offering a ringtone
 * picker, any audio file through the document picker, or none; setSoundPath applies a path
 * supplied by a caller.
 */
package info.selmevia.appsound2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SoundEditDialog extends DialogFragment {
    /**
     * Stays -1 until readArguments copies the code from the arguments in onCreate.
     */
    private int eventCode = -1;
    /**
     * Working copy that the widgets edit; null until onCreateDialog runs.
     */
    private EventSetting setting = null;


    /**
     * The code is kept in the arguments bundle rather than only in a field, so it is restored when
     * the system recreates the fragment.
     */
    public static SoundEditDialog newInstance(int eventCode)
    {
        SoundEditDialog dialog = new SoundEditDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("event_code", eventCode);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside tap cancels the dialog, and stopping here ends any preview that
        // is still playing.
        BGService.stopMediaPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateDialog, which uses eventCode to find the setting.
        readArguments();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View dialogView = inflater.inflate(R.layout.event_edit_dialog, null);
        final Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        final ImageButton btnSelectSound = dialogView.findViewById(R.id.btnSelectSound);
        final SeekBar seekbarVol = dialogView.findViewById(R.id.seekbarVol);
        final SwitchCompat switchEnable = dialogView.findViewById(R.id.switchEnable);
        final TextView tvSoundName = dialogView.findViewById(R.id.tvSoundName);
        final TextView tvVolume = dialogView.findViewById(R.id.tvVolume);
        final TextView tvWarning = dialogView.findViewById(R.id.tvWarning);

        EventSetting storedSetting = BGService.findEvent(this.eventCode);

        // Editing a copy leaves the stored event untouched when the user cancels; only OK writes
        // the copy back.
        this.setting = EventSetting.copy(storedSetting);

        if (setting != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setTitle(setting.title);
            }

            if (!TextUtils.isEmpty(setting.soundPath)) {
                tvSoundName.setText(setting.soundPath);
            } else {
                // This text is provisional. refreshViews replaces it with the ringtone title, the
                // file name or the no-sound text once the dialog is shown.
                tvSoundName.setText(getString(R.string.sound));
            }

            // The seek bar works in whole percent, so the float volume is truncated, for example
            // 50.0 becomes 50.
            seekbarVol.setProgress((int) setting.volume);

            seekbarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Zero is not allowed. setProgress(1) fires this listener again with progress
                    // 1, and that second call stores volume 1 and shows 1%.
                    if (seekBar.getProgress() == 0) {
                        seekBar.setProgress(1);
                    } else if (setting != null) {
                        setting.volume = (float) seekBar.getProgress();
                        tvVolume.setText((int) setting.volume + "%");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Toggling the switch enables or greys out the sound picker, the volume bar and
            // Preview through refreshViews.
            switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (setting != null) {
                        setting.enabled = isChecked;
                    }
                    refreshViews();
                }
            });

            tvSoundName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the sound name acts like the picker button, but only while the event
                    // is enabled.
                    if (btnSelectSound != null) {
                        if (setting != null && setting.enabled) {
                            btnSelectSound.performClick();
                        }
                    }
                }
            });

            btnSelectSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any sound already playing is stopped before the list of sound sources opens.
                    BGService.stopSilently();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        SoundEditDialog.this.showSoundOriginDialog(activity, setting);
                    }
                }
            });

            // Set after the listener is attached, so a change of state also updates
            // setting.enabled. refreshViews returns early while getDialog() is still null, which
            // is why onShow refreshes again.
            switchEnable.setChecked(setting.enabled);
            refreshViews();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The buttons get null listeners here and their real ones in onShow. A listener set
        // directly on the button keeps the dialog open until dismiss is called, and Preview relies
        // on this to play without closing.
        builder.setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.preview), null)
                .setView(dialogView)
                .setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                onDialogShown();

                // The buttons exist only after the dialog is shown, so they are looked up here.
                Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button btnPreview = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Before saving, the timestamp is reset to -1, and volume and enabled are
                        // re-read from the widgets so the saved values match the screen.
                        setting.timestamp = -1;
                        setting.volume = seekbarVol.getProgress();
                        setting.enabled = switchEnable.isChecked();
                        // Saving must come before loadEvents so that BGService reloads the new
                        // values. The host must be MainActivity for the cast below.
                        SoundEvents.updateEvent(getActivity(), setting);
                        BGService.loadEvents(getActivity());

                        ((MainActivity)getActivity()).notifyAdapterChanged();

                        // Preview playback is stopped before the dialog closes.
                        BGService.stopMediaPlayer();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });


                btnPreview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (setting != null) {
                            // Plays the unsaved copy, so the chosen sound and volume can be heard
                            // before OK; the dialog stays open.
                            BGService.playWithAudioFocus(getActivity(), true, setting);
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BGService.stopMediaPlayer();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                // This is the first refresh that can reach the buttons, because getDialog() now
                // returns this dialog.
                refreshViews();

            }

        });

        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismissed();
    }

    private void onDialogShown() {
    }

    private void onDialogDismissed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // storage permission request made from the sound origin dialog
        if (requestCode == MainActivity.REQUEST_OLD_STORAGE_PERMISSION) {
            Log.d(MainActivity.LOG_TAG, "*** REQUEST_OLD_STORAGE_PERMISSION (inner)");

            // Checks the permissions again instead of reading grantResults. If they are granted,
            // the document picker opens; if refused, a dialog leading to the app settings is
            // shown.
            if ( PermissionUtils.hasRuntimePermissions(getActivity(), MainActivity.storagePermissions) ) {
                SoundEditDialog.this.openFilePicker();
            } else {
                SoundEditDialog.this.showPermissionDialog(getActivity());
            }
        }
    }

    private void openFilePicker() {
        // ACTION_OPEN_DOCUMENT lets the user pick one audio document. It is started on the
        // activity, so the result arrives in the activity's onActivityResult with
        // REQUEST_PICK_MEDIA_FILE_SAF.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            startActivityForResultLogged(activity, intent, MainActivity.REQUEST_PICK_MEDIA_FILE_SAF);
        }
    }

    private void readArguments()
    {
        // Without arguments, eventCode keeps -1.
        if (getArguments() != null) {
            eventCode = getArguments().getInt("event_code");
        }
    }


    private void refreshViews()
    {
        // Returns early before the dialog exists or when no setting is loaded, so it can be called
        // from any listener at any time.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        if (this.setting != null) {
            SeekBar seekbarVol = dialog.findViewById(R.id.seekbarVol);
            ImageButton btnSelectSound = dialog.findViewById(R.id.btnSelectSound);
            Toolbar toolbar = dialog.findViewById(R.id.toolbar);

            // The cast holds because onCreateDialog always returns an AlertDialog.
            AlertDialog alertDialog = (AlertDialog) dialog;
            Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button btnCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button btnPreview = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            SwitchCompat switchEnable = dialog.findViewById(R.id.switchEnable);

            TextView tvSoundName = dialog.findViewById(R.id.tvSoundName);
            TextView tvVolume = dialog.findViewById(R.id.tvVolume);
            TextView tvWarning = dialog.findViewById(R.id.tvWarning);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setTitle(this.setting.title);
            }

            // The full path is shown first; the branches below replace it with a shorter name.
            tvSoundName.setText(this.setting.soundPath);
            tvVolume.setText((int) this.setting.volume + "%");
            tvSoundName.setMaxLines(3);


            // The result is used only through its two sentinel strings, "cannot_read_file" and
            // "no_permission", which pick the warning text; any other value hides the warning.
            String duration = AppUtils.getAudioDuration(setting.soundPath, getContext());

            // With no sound set there is nothing to warn about.
            if (TextUtils.isEmpty(setting.soundPath)) {
                tvWarning.setVisibility(View.GONE);
            } else if (duration.equals("cannot_read_file")) {
                // While a warning is visible, the name is cut to one ellipsized line to leave room
                // for it.
                tvSoundName.setMaxLines(1);
                tvSoundName.setEllipsize(TextUtils.TruncateAt.END);
                tvWarning.setText(getString(R.string.file_not_readable_please_select_again));
                tvWarning.setVisibility(View.VISIBLE);
            } else if (duration.equals("no_permission")) {
                tvSoundName.setMaxLines(1);
                tvSoundName.setEllipsize(TextUtils.TruncateAt.END);
                tvWarning.setText(getString(R.string.storage_permission_required));
                tvWarning.setVisibility(View.VISIBLE);
            } else {
                tvWarning.setVisibility(View.GONE);
            }

            String path = this.setting.soundPath;
            if (path != null && path.startsWith("content://")) {

                Uri uri = Uri.parse(path);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                tvSoundName.setText(ringtone != null ? ringtone.getTitle(getActivity()) : "");
                tvSoundName.setTextColor(Color.GRAY);

            } else {

                try {

                    if (path != null && !path.equals("")) {
                        // Other paths are percent-decoded and cut to their last segment. For
                        // example, /storage/music/My%20Song.mp3 is shown as My Song.mp3.
                        if (path.contains("%")) {
                            try {
                                path = URLDecoder.decode(path, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        if (path.contains("/")) {
                            path = path.substring(path.lastIndexOf("/") + 1);
                        }

                        tvSoundName.setText(path);
                        tvSoundName.setTextColor(Color.BLACK);
                        btnPreview.setEnabled(true);
                    } else {
                        // An empty path shows the no-sound text and disables Preview.
                        tvSoundName.setText(getString(R.string.no_sound));
                        tvSoundName.setTextColor(Color.GRAY);
                        btnPreview.setEnabled(false);
                    }
                } catch (Exception e) {
                    // A malformed escape such as a trailing % makes URLDecoder throw. path then
                    // still holds the raw value, so the whole undecoded path is shown.
                    e.printStackTrace();
                    tvSoundName.setText(path);
                    tvSoundName.setTextColor(Color.BLACK);
                    btnPreview.setEnabled(true);
                }
            }


            // This block runs last, so it sets the final state of Preview. Disabled events always
            // disable it, and enabled events enable it whatever the path checks above decided.
            if (!this.setting.enabled) {
                btnSelectSound.setImageResource(R.drawable.ic_pick_file_disabled);
                btnSelectSound.setBackgroundResource(R.drawable.layout_bg_disabled);
                btnPreview.setEnabled(false);
            } else {
                btnSelectSound.setImageResource(R.drawable.ic_pick_file);
                btnSelectSound.setBackgroundResource(R.drawable.layout_bg);
                btnPreview.setEnabled(true);
            }

            // The volume bar and the picker button follow the switch.
            seekbarVol.setEnabled(this.setting.enabled);
            btnSelectSound.setEnabled(this.setting.enabled);
        }
    }


    private void showPermissionDialog(final Context hostContext) {
        // With a null host context, nothing is shown.
        if (hostContext == null) {
            return;
        }

        DialogInterface.OnClickListener grantListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Grant button passes this package's name to AppUtils.openAppSettings; the
                // Cancel button only closes the dialog.
                AppUtils.openAppSettings(hostContext, hostContext.getPackageName());
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AppUtils.showConfirmDialog(hostContext,
                hostContext.getString(R.string.storage_permission_required),
                hostContext.getString(R.string.storage_permission_required_desc),
                hostContext.getString(R.string.grant),
                hostContext.getString(R.string.cancel), grantListener, cancelListener);
    }

    /**
     * Offers three sources by list position: 0 for the ringtone picker, 1 for any audio file, 2
     * for no sound. The choice takes effect only when OK is pressed in that list dialog.
     */
    private void showSoundOriginDialog(final Activity hostActivity, final EventSetting setting) {
        if (hostActivity == null) {
            return;
        }
        String okBtnText = getString(R.string.ok);
        String cancelBtnText = getString(R.string.cancel);
        String title = getString(R.string.dialog_sound_orgin_title);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedItemPosition gives -1 when nothing is selected, which matches no
                // branch, so OK then does nothing.
                int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                if (pos == 0) {
                    String path = "";
                    if (setting != null) {
                        path = setting.soundPath;
                    }

                    // A null soundPath becomes empty, so the ringtone picker always receives a
                    // string.
                    if (path == null) {
                        path = "";
                    }

                    SoundSelector.showRingtonePicker(hostActivity, path, new Runnable() {

                        @Override
                        public void run() {
                        }
                    });

                } else if (pos == 1) {
                    //select any audio file
                    if (!AppPrefs.buyFullApp) {
                        // Without the full app, choosing any file only shows the upgrade message.
                        MainActivity.showUpgradeMessage(hostActivity, hostActivity.getString(R.string.please_upgrade_to_select_any_file));
                    } else if (hostActivity != null) {
                        // With scoped storage, the document picker opens directly. Otherwise the
                        // storage permissions are requested first when they are missing.
                        if (AppUtils.isScopedStorage(hostActivity)) {
                            openFilePicker();
                        } else {
                            // The request code is handled in onRequestPermissionsResult.
                            if (!PermissionUtils.hasRuntimePermissions(hostActivity, MainActivity.storagePermissions)) {
                                ActivityCompat.requestPermissions(hostActivity, MainActivity.storagePermissions, MainActivity.REQUEST_OLD_STORAGE_PERMISSION);
                            } else {
                                openFilePicker();
                            }
                        }
                    }
                } else if (pos == 2) {
                    if (setting != null) {
                        // Clearing the path makes refreshViews show the no-sound text; the change
                        // is saved only on OK.
                        setting.soundPath = "";
                        refreshViews();
                    }
                }
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // The array order must match positions 0 to 2 in okListener. Without the full app, entry 1
        // gets " - " plus the short premium label appended.
        String[] array = getResources().getStringArray(R.array.dialog_sound_orgin_option_array);
        if (!AppPrefs.buyFullApp) {
            array[1] = array[1] + " - " + hostActivity.getString(R.string.premium_short);
        }


        AppUtils.showSingleChoiceDialog(hostActivity,
                title,
                "",
                okBtnText,
                cancelBtnText,
                okListener,
                cancelListener,
                array);

    }

    /**
     * Applies a sound path from a caller to the unsaved copy and redraws. It is ignored while no
     * dialog exists.
     */
    public void setSoundPath(String soundPath) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        if (setting != null) {
            setting.soundPath = soundPath;

        }
        refreshViews();
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void startActivityForResultLogged(FragmentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
