/*
 * Builds a dialog that lists the device's internal notification sounds from MediaStore and lets
 * the user preview them and pick one. listRingtones and queryRingtoneById run MediaStore queries
 * and turn each row into a RingtoneItem. RingtoneAdapter draws the rows and tracks the selected
 * position. Preview playback uses one shared static SoundPlayer. stopPreview halts it whenever the
 * user clicks a row, closes the dialog or presses a button. On OK, the selected item's URI string
 * goes to the MainActivity's eventDialog, and then the caller's listener runs.
 */
package info.selmevia.appsound2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SoundSelector {
    /**
     * Only stopped here; nothing in these files assigns it.
     */
    public static Ringtone currentRingtone;
    /**
     * One player shared by every adapter. It is created lazily by previewRingtone and reset by
     * stopPreview.
     */
    private static SoundPlayer previewPlayer;

    /**
     * Takes a stored media id as text. A null context, an empty path, a non-numeric path or a
     * negative id returns null. So does a value that overflows long, because parseLong throws and
     * the catch handles it.
     */
    public static RingtoneItem findRingtone(Context context, String path) {
        if (null == context || TextUtils.isEmpty(path) || !AppUtils.isNumeric(path)) {
            return null;
        }

        try {
            if (Long.parseLong(path) < 0) return null;

            return queryRingtoneById(context, path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins each column as "col=1", separated by " or ", inside parentheses. For example,
     * [is_notification] gives "(" + "is_notification=1 or ", then trimming 4 characters leaves
     * "(is_notification=1", and the closing ")" gives "(is_notification=1)". An empty list gives
     * "()".
     */
    private static String buildIdSelection(List<String> selectionIds)
    {
        if (selectionIds == null) {
            return null;
        }
        StringBuilder idSelection = new StringBuilder();

        idSelection.append("(");
        // Columns are added in reverse list order.
        for (int i = selectionIds.size() - 1; i >= 0; i--) {
            idSelection.append(selectionIds.get(i));
            idSelection.append("=1 or ");
        }
        // Removes the trailing " or ", which is exactly 4 characters. The size check keeps "("
        // from being cut when the list is empty.
        if (selectionIds.size() > 0) {
            idSelection.setLength(idSelection.length() - 4);
        }
        idSelection.append(")");

        return idSelection.toString();
    }

    /**
     * Same as buildIdSelection but with placeholders. For example, [_id] gives "(_id= ?)", and the
     * value is bound from the selection args.
     */
    private static String buildIdSelectionArgs(List<String> selectionIds)
    {
        if (selectionIds == null) {
            return null;
        }
        StringBuilder idSelection = new StringBuilder();

        idSelection.append("(");
        for (int i = selectionIds.size() - 1; i >= 0; i--) {
            idSelection.append(selectionIds.get(i));
            idSelection.append("= ? or ");
        }
        if (selectionIds.size() > 0) {
            idSelection.setLength(idSelection.length() - 4);
        }
        idSelection.append(")");

        return idSelection.toString();
    }


    /**
     * Looks up one internal-storage audio row by _id and returns only the first match, or null
     * when there is no row, a null context or resolver, or a query error. The cursor is closed on
     * every path.
     */
    public static RingtoneItem queryRingtoneById(Context context, String ringtoneId)
    {
        Cursor cursor = null;
        if (null == context) return null;
        ContentResolver contentResolver = context.getContentResolver();
        if (null == contentResolver) return null;

        List<String> selectionIds = new ArrayList<String>();

        selectionIds.add(MediaStore.Audio.Media._ID);

        String[] selectionArgs = new String[1];
        selectionArgs[0] = ringtoneId;

        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.MediaColumns.DISPLAY_NAME,
        };

        try {
            String strSelection = buildIdSelectionArgs(selectionIds);

            // Sorted by TITLE_KEY, although only the first row is used.
            cursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    projection, strSelection, selectionArgs,
                    MediaStore.Audio.Media.TITLE_KEY);

            if (cursor != null && cursor.moveToFirst()) {
                RingtoneItem item = new RingtoneItem();

                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                // The URI is built from the row's _id in the internal audio table, so it matches
                // the URIs built by listRingtones.
                item.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                item.title = title;
                item.duration = AppUtils.formatMinutesSeconds(duration);
                item.mediaId = mediaId;

                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;

    }

    /**
     * Returns every internal audio row flagged as a notification sound, sorted by TITLE_KEY. On a
     * null context, a null resolver or a null cursor it returns an empty list instead of null.
     */
    public static ArrayList<RingtoneItem> listRingtones(Context context) {
        ArrayList<RingtoneItem> ringtones = new ArrayList<RingtoneItem>();
        if (null == context) return ringtones;
        ContentResolver contentResolver = context.getContentResolver();
        if (null == contentResolver) return ringtones;

        List<String> selectionIds = new ArrayList<String>();

        selectionIds.add(MediaStore.Audio.Media.IS_NOTIFICATION);

        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.MediaColumns.DISPLAY_NAME,
        };

        String strSelection = buildIdSelection(selectionIds);
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                projection, strSelection, null,
                MediaStore.Audio.Media.TITLE_KEY);

        if (cursor == null) {
            // We can't read the ringtones, so we'll skip it
            return ringtones;
        }

        // An empty cursor skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {

            do {
                RingtoneItem item = new RingtoneItem();

                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                item.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                item.title = title;
                item.duration = AppUtils.formatMinutesSeconds(duration);
                item.mediaId = mediaId;

                ringtones.add(item);

            } while (cursor.moveToNext());

        }
        cursor.close();
        return ringtones;
    }

    /**
     * Does nothing below Android M or when context is null. Path is either a numeric media id or a
     * full URI string, and it is used only to preselect a row.
     */
    public static void showRingtonePicker(final Context context, final String path, final Runnable listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (null == context) return;

        ArrayList<RingtoneItem> items = listRingtones(context); //by media store

        final String title = context.getString(R.string.select_sound);
        String ok = context.getString(R.string.ok);
        String cancel = context.getString(R.string.cancel);

        LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.dialog_ringtone_mediastore_select, null);

        ListView list = view.findViewById(R.id.lvRingtone);
        TextView emptyView = view.findViewById(R.id.emptyView);
        list.setEmptyView(emptyView);
        // The adapter keeps its own reference to items, so the list here and adapter.items are the
        // same object.
        final RingtoneAdapter adapter = new RingtoneAdapter(context, R.layout.ringtone_media_store_list_row, items);

        list.setAdapter(adapter);

        // If the path is a valid id, the row is matched by mediaId. Otherwise the row is matched
        // by comparing the URI string with the path. If nothing matches, no row is selected.
        if (!TextUtils.isEmpty(path)) {
            final RingtoneItem ringtone = findRingtone(context, path);

            if (null != ringtone) {
                for (int i = 0; i != items.size(); i++) {
                    if (items.get(i).mediaId == ringtone.mediaId) {

                        adapter.setSelectedPosition(i);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                for (int i = 0; i != items.size(); i++) {
                    if (items.get(i).uri.toString().equals(path)) {

                        adapter.setSelectedPosition(i);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A row click stops any preview before moving the selection. Only rows that have a
                // URI can be selected.
                stopPreview();

                RingtoneItem data = adapter.items.get(position);
                if (null != data && null != data.uri) {

                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                }
            }
        });

        AppUtils.showCustomViewDialog(context,
                title,
                ok,
                cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        stopPreview();

                        try {

                            // If nothing was selected, selectedPosition is -1 and get() throws.
                            // The catch handles that, so no sound is sent, but the listener below
                            // still runs.
                            RingtoneItem data = adapter.items.get(adapter.selectedPosition);
                            if (context instanceof MainActivity)
                            {
                                SoundEditDialog eventDialog = ((MainActivity)context).eventDialog;

                                if (eventDialog != null)
                                {
                                    Log.d(MainActivity.LOG_TAG, "*** data.uri: " + data.uri);
                                    eventDialog.setSoundPath(data.uri.toString());
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs after every OK click, whether or not a sound was passed on.
                        if (listener != null)
                            listener.run();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        stopPreview();
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        stopPreview();
                    }
                },

                view
        );
    }

    /**
     * Safe to call at any time. pause() then reset() returns the shared player to the idle state,
     * ready for the next setDataSource.
     */
    public static void stopPreview() {
        if (null != currentRingtone && currentRingtone.isPlaying()) {
            currentRingtone.stop();
        }
        if (null != previewPlayer) {

            previewPlayer.pause();
            previewPlayer.reset();
        }
    }

    /**
     * Passes no list to super and overrides getCount and getView to use its own items, so
     * ArrayAdapter's built-in storage stays empty.
     */
    static class RingtoneAdapter extends ArrayAdapter<RingtoneItem> {
        private Context context;
        private int layoutId;
        private ArrayList<RingtoneItem> items = null;
        /**
         * -1 means no row is selected. It changes on row clicks, on preview-button taps and
         * through setSelectedPosition.
         */
        private int selectedPosition = -1;

        public RingtoneAdapter(Context context, int layoutId, ArrayList<RingtoneItem> items) {
            super(context, layoutId);
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public int getCount() {
            if (items == null) return 0;

            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RingtoneViewHolder viewHolder = null;

            // Recycled rows reuse the holder stored in their tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutId, null);
                viewHolder = new RingtoneViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RingtoneViewHolder) convertView.getTag();
            }

            final RingtoneItem item = items.get(position);

            // Row numbers start at 1 for display.
            viewHolder.numberView.setText(String.valueOf(position + 1));
            viewHolder.nameView.setText(item.title);
            viewHolder.durationView.setText(item.duration);
            viewHolder.radioButton.setChecked(selectedPosition == position);
            viewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping preview also selects that row, so OK will then pick the sound being
                    // previewed.
                    selectedPosition = position;
                    previewRingtone(item);
                }
            });

            // Only the selected row can show the pause icon, and only while the shared player is
            // playing. If the player has never been created, the selected row keeps whatever icon
            // the recycled view already had.
            if (selectedPosition == position) {
                if (null != previewPlayer) {
                    if (previewPlayer.isPlaying())
                        viewHolder.previewButton.setImageResource(R.drawable.ic_preview_pause);
                    else
                        viewHolder.previewButton.setImageResource(R.drawable.ic_preview_play);
                }
            } else {
                viewHolder.previewButton.setImageResource(R.drawable.ic_preview_play);
            }

            return convertView;
        }

        /**
         * Toggles playback. Tapping a sound whose title matches the one playing stops it. Any
         * other tap resets the player and starts the new sound. The list is refreshed at each step
         * so the icons follow the player's state.
         */
        private void previewRingtone(RingtoneItem item) {
            if (null == context) return;

            if (null == item) {
                return;
            }
            if (null == previewPlayer) {
                previewPlayer = SoundPlayer.createPlayer();
            }
            if (previewPlayer.isPlaying()) {
                String playingTitle = previewPlayer.getTitle(context);
                if (TextUtils.isEmpty(playingTitle)) playingTitle = "";

                // Matching is by metadata title, not URI. A null or missing title is treated as
                // "".
                if (playingTitle.equals(item.title)) {
                    previewPlayer.stop();
                    previewPlayer.pause();
                    previewPlayer.reset();

                    notifyDataSetChanged();
                    return;
                } else {
                    previewPlayer.pause();
                    previewPlayer.reset();
                }
            } else {
                // The player is reset even when it is idle so that setDataSource can be called on
                // it.
                previewPlayer.pause();
                previewPlayer.reset();
            }

            try {
                previewPlayer.setDataSource(context, item.uri);
                previewPlayer.prepare();
                // When playback ends naturally, the player resets and the list refreshes, so the
                // pause icon switches back to play.
                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        notifyDataSetChanged();
                    }
                });

                previewPlayer.start();

            } catch (Exception ex) {
                // If loading fails, the error is only logged; the refresh below still runs.
                ex.printStackTrace();
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the five child views of one list row.
     */
    static class RingtoneViewHolder {
        public TextView numberView;
        public TextView nameView;
        public RadioButton radioButton;
        public ImageView previewButton;
        public TextView durationView;

        public RingtoneViewHolder(View v) {
            numberView = v.findViewById(R.id.tvNum);
            nameView = v.findViewById(R.id.tvName);
            durationView = v.findViewById(R.id.tvDuration);
            radioButton = v.findViewById(R.id.radioSelect);
            previewButton = v.findViewById(R.id.btnPreview);
        }
    }

}
