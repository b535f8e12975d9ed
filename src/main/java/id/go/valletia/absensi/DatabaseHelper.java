/*
 * Wraps one SQLite file shipped in the app assets. It copies the file into the database directory
 * on first use, then keeps a single read-write handle in db that every query method uses. On top
 * of it sit a key/value setting table, which initDataBase fills from AbsensiModel fields and
 * getParameter reads back into them, and an attlog table. In attlog, setAtt records each fix as an
 * attendance row, updateAtt stores the server id after an upload, and getAttString summarises
 * today's first and last entries.
 */
package id.go.valletia.absensi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.skedgo.converter.TimezoneMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so a name given to the two-argument constructor is kept for instances built later
     * with the one-argument constructor. That constructor passes the value current at the time of
     * the call to the superclass.
     */
    private static String DB_NAME = "";

    /**
     * The direct handle every query runs on. It stays null if openDataBase cannot open the file,
     * and the query methods then skip their work.
     */
    private SQLiteDatabase db = null;

    private final Context ctx;
    /**
     * Shared singleton whose fields initDataBase saves and getParameter overwrites.
     */
    private AbsensiModel model = AbsensiModel.getInstance();

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.ctx = context;
        openDataBase();
    }

    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
        // Assigned after super() because Java allows no statement before it. dbExists and
        // openDataBase read this static field.
        DB_NAME = dbName;
        this.ctx = context;
        openDataBase();
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    public boolean dbExists() {
        File dbFile = ctx.getDatabasePath(DB_NAME);
        return dbFile.exists();
    }

    /**
     * On first run copies the bundled database from the assets folder into the
     * database folder, then opens it for reading and writing.
     */
    public void openDataBase() throws SQLException {
        // On first run, getWritableDatabase is called and then closed so the helper creates the
        // databases directory and an empty file. The asset copy below then overwrites that file
        // byte for byte.
        if (!dbExists()) {
            try {
                this.db = this.getWritableDatabase();
                this.db.close();

                InputStream myInput = ctx.getAssets().open(DB_NAME);
                String outFileName = ctx.getDatabasePath(DB_NAME).toString();
                OutputStream myOutput = new FileOutputStream(outFileName);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. With a 1024-byte buffer,
                // a 5000-byte asset takes four full reads and one read of 904 bytes.
                while ((length = myInput.read(buffer)) > 0)
                    myOutput.write(buffer, 0, length);
                myOutput.flush();
                myOutput.close();
                myInput.close();
            } catch (IOException e) {
                // A missing asset is only logged. The open below still runs on whatever file
                // getWritableDatabase left.
                Log.e("ERROR", "Asset " + DB_NAME + " not Found or Error Copy!");
            }
        }
        try {
            // Opens a second handle directly on the file path, separate from the helper's own
            // cached database. This is the handle stored in db.
            db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(DB_NAME).toString(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            Log.e("ERROR", "Can't connect to " + DB_NAME);
        }
    }

    @Override
    public synchronized void close() {
        // Closes the direct handle first, then lets the superclass close any handle it opened
        // through getWritableDatabase.
        if (db != null)
            db.close();
        super.close();
    }

    /**
     * Empty because the schema comes from the copied asset file, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void qryExec(String sql) {
        if (this.db != null) {
            // The returned database is discarded. The statement always runs on the direct db
            // handle.
            this.getWritableDatabase();
            db.execSQL(sql);
        }
    }

    public void qryExec(String sql, String[] data) {
        if (this.db != null) {
            this.getWritableDatabase();
            SQLiteStatement stmt = this.db.compileStatement(sql);
            // Binds each element as a string to the ? placeholders in order. SQLite parameters are
            // 1-based, hence i + 1. data needs one entry per placeholder.
            for (int i = 0; i < data.length; i++) {
                stmt.bindString(i + 1, data[i]);
            }
            stmt.execute();
        }
    }

    /**
     * Returns null when db is not open. Otherwise the caller owns the returned cursor and must
     * close it.
     */
    public Cursor qrySelect(String sql) {
        Cursor result = null;
        if (this.db != null) {
            this.getWritableDatabase();
            result = db.rawQuery(sql, null);
        }
        return result;
    }

    /**
     * Turns each row into a map from column name to string, reading every value with getString. A
     * null cursor gives null. An empty cursor gives an empty list, because isAfterLast is already
     * true after moveToFirst. The cursor is left at the end and is not closed.
     */
    public ArrayList<HashMap<String, String>> fetchArray(Cursor cursor) {
        if (cursor != null) {
            ArrayList<HashMap<String, String>> arr = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String[] cols = cursor.getColumnNames();
                HashMap<String, String> data = new HashMap<>();
                for (int i = 0; i < cols.length; i++) {
                    data.put(cols[i], cursor.getString(i));
                }
                arr.add(data);
                cursor.moveToNext();
            }
            return arr;
        }
        return null;
    }

    /**
     * Persists the current model fields as setting rows. lat and lon use %f with Locale.US, so 1.5
     * is stored as 1.500000 with a dot that getParameter can parse back.
     */
    public void initDataBase() throws SQLException{
        this.setSetting("KEY", model.KEY);
        this.setSetting("LAT", String.format(Locale.US, "%f", model.lat));
        this.setSetting("LON", String.format(Locale.US, "%f", model.lon));
        this.setSetting("USERNAME", model.uname);
        this.setSetting("PASSWORD", model.pass);
        this.setSetting("NAMA", model.nama);
        this.setSetting("ENROLL", model.enroll);
        this.setSetting("MESIN", model.mesin);
        this.setSetting("JUDUL", model.judul);
    }

    /**
     * Reverses initDataBase: it reads each setting into the model, parses LAT and LON, then
     * refreshes kantor. Any failure, such as a missing row, returns false. Fields read before the
     * failure keep their new values.
     */
    public boolean getParameter(){
        try{
            model.KEY = this.getSetting("KEY");
            model.uname = this.getSetting("USERNAME");
            model.pass = this.getSetting("PASSWORD");
            model.nama = this.getSetting("NAMA");
            model.enroll = this.getSetting("ENROLL");
            model.mesin = this.getSetting("MESIN");
            model.judul = this.getSetting("JUDUL");
            model.lat = Float.valueOf(this.getSetting("LAT"));
            model.lon = Float.valueOf(this.getSetting("LON"));
            model.setKantor();
            return true;
        }catch (Exception e){
            Log.e("ERROR", "getParam");
            return false;
        }
    }

    public void setSetting(String conf, String val) throws SQLException{
        this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conf", conf);
        values.put("val", val);
        // CONFLICT_REPLACE deletes any existing row that clashes with the new one on a unique
        // constraint before inserting it, so repeated calls act as an upsert.
        this.db.insertWithOnConflict("setting","conf",values,SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns val from the first matching row. With no match, moveToNext returns false and
     * getString throws CursorIndexOutOfBoundsException, which getParameter catches. The finally
     * closes the cursor on both paths.
     */
    public String getSetting(String conf) throws CursorIndexOutOfBoundsException {
        String sql = "SELECT * FROM setting WHERE conf = '" + conf + "'";
        Cursor cur = this.qrySelect(sql);
        try {
            cur.moveToNext();
            return cur.getString(cur.getColumnIndex("val"));
        } finally {
            cur.close();
        }
    }

    /**
     * Inserts one attlog row for model.lokasi, so both lokasi and kantor must be non-null. att is
     * the fix time formatted in the time zone of the fix coordinates: a fix at 01:30 UTC at a
     * point mapped to Asia/Jakarta gives 08:30:00. prev_id comes from a subquery that picks the
     * largest lokasi_time already stored, or 0 for the first row.
     */
    public void setAtt() throws SQLiteConstraintException{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timezone = TimezoneMapper.latLngToTimezoneString(model.lokasi.getLatitude(),model.lokasi.getLongitude());
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        String last = sdf.format(new Date(model.lokasi.getTime()));
        Log.e("ATT:", last);
        // %f with Locale.US writes dotted decimals, so the coordinates form valid SQL numbers.
        // lokasi_time is the fix time in epoch milliseconds.
        String sql = String.format(Locale.US, "INSERT INTO attlog(att,username,kantor_lat,kantor_lon,lokasi_lat,lokasi_lon,lokasi_time,prev_id) VALUES('%s','%s',%f,%f,%f,%f,%d,(SELECT coalesce(max(lokasi_time),0) FROM attlog))",last, model.uname,model.kantor.getLatitude(),model.kantor.getLongitude(),model.lokasi.getLatitude(),model.lokasi.getLongitude(),model.lokasi.getTime());
        this.qryExec(sql);
    }

    /**
     * Stores the server's id on every row whose att equals the given timestamp. Rows keep a null
     * server_id until this runs, and that null is how HomeFragment picks rows to send.
     */
    public void updateAtt(String att, String respon_id) throws SQLException{
        String sql = "UPDATE attlog SET server_id=? WHERE att=?";
        this.qryExec(sql, new String[]{respon_id, att});
    }

    /**
     * Summarises today: datang is the earliest time before 12:00:00 and pulang the latest at or
     * after it. HH:MM:SS strings compare in time order, so rows at 07:45:10 and 16:02:00 give
     * Datang 07:45:10 and Pulang 16:02:00. With no rows, min is NULL, the comparison is NULL, and
     * the else branch yields 00:00:00.
     */
    public String getAttString() throws Exception{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
        try{
            // Before the first fix, today's date is taken in the device's default zone. sdf2
            // always uses the default zone.
            if (model.lokasi != null) {
                String timezone = TimezoneMapper.latLngToTimezoneString(model.lokasi.getLatitude(), model.lokasi.getLongitude());
                sdf.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            String sql = "SELECT case when min(time(att))<'12:00:00' then min(time(att)) else '00:00:00' end as datang,case when max(time(att))>='12:00:00' then max(time(att)) else '00:00:00' end as pulang FROM attlog WHERE date(att) = '" + sdf.format(new Date()) + "'";
            Cursor cur = this.qrySelect(sql);
            cur.moveToNext();

            String att = "Tgl: " + sdf2.format(new Date()) + " Datang: " + cur.getString(cur.getColumnIndex("datang")) + " Pulang: " + cur.getString(cur.getColumnIndex("pulang"));
            cur.close();
            return att;
        }catch (Exception e){
            // Any failure, such as db being unavailable, falls back to zero times for the device's
            // current date.
            return "Tgl: " + sdf2.format(new Date()) + "Datang: 00:00:00 Pulang: 00:00:00";
        }
    }
}
