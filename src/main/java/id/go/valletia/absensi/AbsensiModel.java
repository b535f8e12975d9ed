/*
 * Holds process-wide state that the other classes share through one lazily created instance: login
 * and configuration strings, the kantor coordinates, the latest fix, device identifiers, the
 * database helper and an application context. It also supplies small helpers used by the screens
 * and background tasks: a hex MD5 of a string, fragment replacement into frag_utama, URL-encoded
 * form bodies built from ContentValues, and one-shot playback of an asset sound. context must be
 * set before playSound is called, because the asset lookup goes through it.
 */
package id.go.valletia.absensi;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AbsensiModel {

    private static AbsensiModel model;

    /**
     * Synchronized so that two threads calling first at the same moment cannot each create an
     * instance. Every later call returns the same object, so a field written anywhere is read back
     * everywhere.
     */
    public static synchronized AbsensiModel getInstance() {
        if (model == null)
            model = new AbsensiModel();

        return model;
    }

    public String API_PATH = "https://attendance.example/api.php";
    public String DB_NAME = "absensi.db";

    public String uname = "";
    public String pass = "";
    public String KEY = "";
    public String nama = "";
    public String enroll = "";
    public String mesin = "";
    public String judul = "";

    public double lat = 0;
    public double lon = 0;

    public Location lokasi = null;
    public Location kantor = null;

    /**
     * Copies lat and lon into kantor, creating the Location only on the first call. Later calls
     * update the same object, so anyone holding a reference sees the new values. Must run after
     * lat and lon are loaded, or kantor stays at 0,0.
     */
    public void setKantor() {
        if (kantor == null)
            kantor = new Location("kantor");
        kantor.setLatitude(lat);
        kantor.setLongitude(lon);
    }

    public String ANDROID_ID = "";
    public String IMEI = "";
    public String SIM = "";

    public SharedPreferences permissionStatus;

    public DatabaseHelper dbHelper;
    public Context context;

    public AbsensiModel() {}

    /**
     * Returns the lowercase hex MD5 digest, or null if the algorithm is unavailable.
     */
    public String convertPassMd5(String password) {
        String pass = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes(), 0, password.length());
            pass = new BigInteger(1, md.digest()).toString(16);
            // BigInteger drops leading zero nibbles, so a digest starting with byte 0x0a would
            // print as 31 characters. The loop left-pads it back to 32.
            while (pass.length() < 32) {
                pass = "0" + pass;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return pass;
    }

    public void setBaseFragement(Activity act, Fragment frag) {
        act.getFragmentManager().beginTransaction().replace(R.id.frag_utama, frag).commit();
    }

    /**
     * Builds a form-urlencoded body: each key and value is UTF-8 URL-encoded, and pairs are joined
     * with & in whatever order valueSet yields. For example, {a=1, b=x y} gives a=1&b=x+y. A null
     * value becomes an empty string after the =.
     */
    public String getFormData(ContentValues cv) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> e : cv.valueSet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Plays an asset once. The AssetFileDescriptor is closed as soon as the data source is set,
     * and the completion listener releases the player, so no reference needs to be kept. An
     * IOException, such as a missing asset, is only logged and nothing plays.
     */
    public void playSound(String file){
        try{
            AssetManager am = model.context.getAssets();
            AssetFileDescriptor desc = am.openFd(file);
            FileDescriptor fd = desc.getFileDescriptor();
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(fd, desc.getStartOffset(), desc.getLength());
            desc.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.setLooping(false);
            mp.prepare();
            mp.start();
        }catch (IOException e){
            Log.e("ERR", e.toString());
        }
    }
}
