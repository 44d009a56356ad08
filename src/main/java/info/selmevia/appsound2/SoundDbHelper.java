/*
 * Stores sound records in a single SQLite table named sound, inside a database also named sound at
 * schema version 1, and maps rows to and from SoundItem. Each public CRUD method opens its own
 * database handle, runs one statement and closes the handle before returning, so no connection or
 * cursor outlives a call. Inserts and updates write the modify date, and inserts also the create
 * date, as local-time text from the shared date format. Reads parse the numeric columns from their
 * string form into SoundItem objects, which discard the two dates.
 */
package info.selmevia.appsound2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoundDbHelper  extends SQLiteOpenHelper {
    private String logTag = SoundDbHelper.class.getName();
    /**
     * Both date columns are written as text in this pattern using the device's default time zone.
     * SimpleDateFormat keeps mutable state, so this one instance should not be used by several
     * threads at once.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SoundDbHelper(Context context)
    {
        // Uses the default cursor factory. Raising the version number past 1 makes
        // SQLiteOpenHelper call onUpgrade.
        super(context, "sound", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. idpk is the key that delete and
        // update match on, and orderNum then idpk set the list order in getAllSounds. createDate
        // has a default, but insertSound always supplies its own value.
        db.execSQL("CREATE TABLE sound (idpk INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, alias TEXT, codeNum INTEGER, timeNum INTEGER, enableNum INTEGER, volNum INTEGER, soundUri TEXT, tag TEXT, orderNum INTEGER, createDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP, modifyDate TIMESTAMP );");
        Log.d(logTag, "Creating DB...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema is left unchanged on upgrade; only the two version numbers are logged.
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }

    // CRUD (Create,Read,Update,Delete)

    // CREATE SoundItem
    public long insertSound(SoundItem sound) {
        // One Date feeds both columns, so a new row's create and modify dates are identical.
        Date d = new Date();

        //1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        //2. create ContentValues to add key "columns"/values
        ContentValues values = new ContentValues();
        // The item's soundId is not written; SQLite assigns idpk through AUTOINCREMENT.
        values.put("name", sound.getName());
        values.put("alias", sound.getAlias());
        values.put("codeNum", sound.getCodeNum());
        values.put("timeNum", sound.getTimeNum());
        values.put("enableNum", sound.getEnableNum());
        values.put("volNum", sound.getVolNum());
        values.put("soundUri", sound.getSoundUri());
        values.put("tag", sound.getTag());
        values.put("orderNum", sound.getOrderNum());
        values.put("modifyDate", dateFormat.format( d ));
        values.put("createDate", dateFormat.format( d ));

        //3. insert
        long rowId = db.insert("sound", null, values);

        //4. close DB
        db.close();

        // This is the new idpk, or -1 when SQLiteDatabase.insert fails.
        return rowId;
    }

    // DELETE SoundItem
    public void deleteSound(SoundItem sound) {

        //1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        //2. delete
        db.delete("sound", "idpk=?",
                new String[] { String.valueOf(sound.getSoundId()) });

        //3. close DB
        db.close();
    }

    // READ ALL SoundItems
    public List<SoundItem> getAllSounds() {
        // Returns every row sorted by orderNum, with idpk breaking ties. For example, rows
        // (orderNum 2, idpk 1), (1, 5) and (1, 3) come back as idpk 3, 5, 1. An empty table gives
        // an empty list, not null.
        List<SoundItem> sounds = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        //3. query sound table
        Cursor cursor =
                db.rawQuery("SELECT * FROM sound ORDER BY orderNum ASC, idpk ASC", null);

        //4. build sound items and add to list
        if (cursor.moveToFirst())
        {
            // moveToFirst is false on an empty result, so this do-while body runs only when at
            // least one row exists.
            do
            {
                // Column positions are looked up by name on each row; with SELECT * they follow
                // the CREATE TABLE order.
                int idpkIndex           = cursor.getColumnIndex("idpk");
                int nameIndex           = cursor.getColumnIndex("name");
                int aliasIndex          = cursor.getColumnIndex("alias");
                int codeNumIndex        = cursor.getColumnIndex("codeNum");
                int timeNumIndex        = cursor.getColumnIndex("timeNum");
                int enableNumIndex      = cursor.getColumnIndex("enableNum");
                int volNumIndex         = cursor.getColumnIndex("volNum");
                int soundUriIndex       = cursor.getColumnIndex("soundUri");
                int tagIndex            = cursor.getColumnIndex("tag");
                int orderNumIndex       = cursor.getColumnIndex("orderNum");
                int createDateIndex     = cursor.getColumnIndex("createDate");
                int modifyDateIndex     = cursor.getColumnIndex("modifyDate");

                // Numeric columns are read as strings and parsed. idpk is narrowed to int to match
                // SoundItem.soundId.
                int idpk                = Integer.parseInt(cursor.getString(idpkIndex));
                String name             = cursor.getString(nameIndex);
                String alias            = cursor.getString(aliasIndex);
                long codeNum            = Long.parseLong(cursor.getString(codeNumIndex));
                long timeNum            = Long.parseLong(cursor.getString(timeNumIndex));
                long enableNum          = Long.parseLong(cursor.getString(enableNumIndex));
                long volNum             = Long.parseLong(cursor.getString(volNumIndex));
                String soundUri         = cursor.getString(soundUriIndex);
                String tag          = cursor.getString(tagIndex);
                long orderNum           = Long.parseLong(cursor.getString(orderNumIndex));
                // The dates are read only to be handed to setters that do not store them.
                String createDate       = cursor.getString(createDateIndex);
                String modifyDate       = cursor.getString(modifyDateIndex);

                SoundItem soundItem = new SoundItem();
                soundItem.setSoundId(idpk);
                soundItem.setName(name);
                soundItem.setAlias(alias);
                soundItem.setCodeNum(codeNum);
                soundItem.setTimeNum(timeNum);
                soundItem.setEnableNum(enableNum);
                soundItem.setVolNum(volNum);
                soundItem.setSoundUri(soundUri);
                soundItem.setTag(tag);
                soundItem.setOrderNum(orderNum);
                soundItem.setCreateDate(createDate);
                soundItem.setModifyDate(modifyDate);

                sounds.add(soundItem);
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();

        //5. close
        db.close();

        // return sounds
        return sounds;
    }


    /**
     * Returns the first row whose codeNum equals the argument, or null when none matches. With
     * several matching rows, no ORDER BY is given, so which row comes first is left to SQLite.
     */
    public SoundItem getSoundByCode(int codeNum) {
        //1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        SoundItem soundItem = null;

        //2. get cursor
        Cursor cursor = db.query("sound", new String[] { "idpk", "name", "alias", "codeNum", "timeNum", "enableNum", "volNum",
                        "soundUri", "tag", "orderNum", "createDate", "modifyDate"}, "codeNum=?",
                new String[] { String.valueOf(codeNum) }, null, null, null, null);

        //3. if we got results, get the first one
        if (cursor != null) {

            // With no matching row, soundItem stays null and null is returned.
            if (cursor.moveToFirst()) {

                int idpkIndex = cursor.getColumnIndex("idpk");
                int nameIndex = cursor.getColumnIndex("name");
                int aliasIndex = cursor.getColumnIndex("alias");
                int codeNumIndex = cursor.getColumnIndex("codeNum");
                int timeNumIndex = cursor.getColumnIndex("timeNum");
                int enableNumIndex = cursor.getColumnIndex("enableNum");
                int volNumIndex = cursor.getColumnIndex("volNum");
                int soundUriIndex = cursor.getColumnIndex("soundUri");
                int tagIndex = cursor.getColumnIndex("tag");
                int orderNumIndex = cursor.getColumnIndex("orderNum");
                int createDateIndex = cursor.getColumnIndex("createDate");
                int modifyDateIndex = cursor.getColumnIndex("modifyDate");

                int idpk = Integer.parseInt(cursor.getString(idpkIndex));
                String name = cursor.getString(nameIndex);
                String alias = cursor.getString(aliasIndex);
                long code = Long.parseLong(cursor.getString(codeNumIndex));
                long timeNum = Long.parseLong(cursor.getString(timeNumIndex));
                long enableNum = Long.parseLong(cursor.getString(enableNumIndex));
                long volNum = Long.parseLong(cursor.getString(volNumIndex));
                String soundUri = cursor.getString(soundUriIndex);
                String tag = cursor.getString(tagIndex);
                long orderNum = Long.parseLong(cursor.getString(orderNumIndex));
                String createDate = cursor.getString(createDateIndex);
                String modifyDate = cursor.getString(modifyDateIndex);

                soundItem = new SoundItem(idpk, name, alias, code, timeNum, enableNum, volNum,
                        soundUri, tag, orderNum,
                        createDate, modifyDate);

            }
            // The cursor is closed only when one was returned; the database below is closed in
            // every case.
            cursor.close();
        }
        db.close();

        return soundItem;
    }

    // GET SoundItems Count
    public int getSoundCount() {
        //1. build the query
        String query = "SELECT * FROM sound";

        //2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // Counts by loading every row and asking the cursor for its size; an empty table gives 0.
        Cursor cursor = db.rawQuery(query, null);

        int count = cursor.getCount();

        //3. close
        cursor.close();

        db.close();

        // return count
        return count;
    }

    // UPDATE a SoundItem
    public int updateSound(SoundItem sound) {
        Date d = new Date();

        //1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        //2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // Every editable column is overwritten from the item, so a field never set on it replaces
        // the stored value with 0 or NULL.
        values.put("name", sound.getName());
        values.put("alias", sound.getAlias());
        values.put("codeNum", sound.getCodeNum());
        values.put("timeNum", sound.getTimeNum());
        values.put("enableNum", sound.getEnableNum());
        values.put("volNum", sound.getVolNum());
        values.put("soundUri", sound.getSoundUri());
        values.put("tag", sound.getTag());
        values.put("orderNum", sound.getOrderNum());
        // Only modifyDate is refreshed. createDate is not in the values, so the stored creation
        // date stays as it was.
        values.put("modifyDate", dateFormat.format( d ));

        //3. update
        int i = db.update("sound", //table
                values, // column/value
                "idpk=?", // selections
                new String[] { String.valueOf(sound.getSoundId()) });

        //4. close
        db.close();

        // Number of rows changed: 1 when a row with the item's idpk exists, otherwise 0.
        return i;
    }
}
