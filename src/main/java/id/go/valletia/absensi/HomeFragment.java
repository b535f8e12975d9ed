/*
 * Main screen after login. It listens to GPS and network location updates and shows the current
 * fix, its distance from the kantor point and its local time. The attendance button appears only
 * while the fix is close enough, accurate enough and not mocked. Pressing it stores an attlog row
 * through DatabaseHelper and refreshes the day's summary. The send button collects every row
 * without a server_id into a JSON array and posts it with the kirim task, which writes the
 * returned server ids back so those rows are not sent again. Credentials, the database helper and
 * the kantor point all come from the AbsensiModel singleton, so they must be loaded before this
 * view is created.
 */
package id.go.valletia.absensi;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.skedgo.converter.TimezoneMapper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements LocationListener{

    private AbsensiModel model = AbsensiModel.getInstance();
    private ProgressDialog dialogLogin;

    private TextView lokasi;
    private TextView jarak;
    private TextView waktu;
    private TextView waktu2;

    private Button button_presensi;

    /**
     * Uploads one JSON payload in the background. It shows a spinner, posts the form to API_PATH
     * off the UI thread, and reports OK or ERROR back on the UI thread.
     */
    private class kirim extends AsyncTask<String, Void, String> {

        private JSONParser jParser = new JSONParser();
        private String data;
        private int sukses;

        private kirim(String data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                dialogLogin = new ProgressDialog(getActivity());
                dialogLogin.setMessage("Silakan Tunggu...!");
                dialogLogin.setIndeterminate(false);
                dialogLogin.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable by back press or outside touch, so the user stays on this screen
                // until onPostExecute dismisses it.
                dialogLogin.setCancelable(false);
                dialogLogin.setCanceledOnTouchOutside(false);
                dialogLogin.show();
            }catch (Exception e){
                Log.e("KIRIM:",e.toString());
            }
        }

        @Override
        protected String doInBackground(String... params){
            String url = model.API_PATH;
            String method = "POST";
            String res_status = "";

            // Every request carries the credentials, the device identifiers and the batch in data,
            // and getFormData encodes them into one POST body.
            ContentValues values = new ContentValues();
            values.put("KEY", model.KEY);
            values.put("mobileid", model.ANDROID_ID);
            values.put("sim", model.SIM);
            values.put("imei", model.IMEI);
            values.put("version", "1.9");
            values.put("method", "set_data");
            values.put("username", model.uname);
            values.put("password", model.pass);
            values.put("mesin", model.mesin);
            values.put("enroll", model.enroll);
            values.put("data", data);

            // If encoding fails, formData stays empty and the request is still sent.
            String formData = "";
            try {
                formData = model.getFormData(values);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject json;
            try {
                json = jParser.makeHttpRequest(url, method, formData);
                // The reply must hold a response object whose keys are "0", "1" and so on, each
                // with the att timestamp and the server_id to write back. Rows not listed keep a
                // null server_id and are sent again next time.
                JSONObject jdata = json.getJSONObject("response");
                for (int j = 0; j < jdata.length(); j++) {
                    JSONObject jobj = jdata.getJSONObject(String.format("%d", j));
                    model.dbHelper.updateAtt(jobj.getString("att"), jobj.getString("server_id"));
                }
                // An empty response object also counts as ERROR. Any exception, from the network
                // or from a missing key, gives ERROR too.
                res_status = jdata.length() > 0 ? "OK" : "ERROR";
            } catch (Exception e) {
                e.printStackTrace();
                res_status = "ERROR";
            }

            return res_status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialogLogin.dismiss();
            Log.e("KIRIM:", result);
            if (result == "OK") {
                Toast.makeText(model.context, "Data Terkirim", Toast.LENGTH_SHORT).show();
                model.playSound("I_9.wav");
            }else{
                Toast.makeText(model.context, "Data Gagal Terkirim", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Payload of the latest send, rebuilt on each press of the send button.
     */
    private String data;

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The missing-permission lint is suppressed, so location permission must already be
        // granted here. Both providers feed this listener with no minimum time or distance, so
        // every fix from either source updates the screen until onDestroyView removes it.
        LocationManager lm = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);
        lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this);

        View view = inflater.inflate(R.layout.home_fragment, container, false);

        Button button = view.findViewById(R.id.button_kirim);
        button_presensi = view.findViewById(R.id.button_presensi);
        // Hidden until onLocationChanged accepts a fix.
        button_presensi.setVisibility(View.INVISIBLE);
        TextView pegawai = view.findViewById(R.id.pegawai);
        pegawai.setText("Nama : " + model.nama + "\n NIP. " + model.uname);

        lokasi = view.findViewById(R.id.koordinat);
        jarak = view.findViewById(R.id.jarak);
        waktu = view.findViewById(R.id.waktu);
        waktu2 = view.findViewById(R.id.waktu2);

        try {
            // Shows today's summary from stored rows. An exception, for example from a null
            // dbHelper, leaves the text as laid out.
            waktu2.setText(model.dbHelper.getAttString());
        }catch (Exception e){}
        data = "";

        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only rows the server has not acknowledged are selected. fetchArray turns each
                // one into a map that JSONArray serializes as an object keyed by column name, so
                // two pending rows become a two-element array. An empty selection gives [], which
                // is still sent.
                Cursor cur = model.dbHelper.qrySelect("SELECT * FROM attlog WHERE server_id IS NULL");
                JSONArray instance = new JSONArray(model.dbHelper.fetchArray(cur));
                cur.close();
                data = instance.toString();
                new kirim(data).execute();
            }
        });

        button_presensi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // setAtt records the last fix stored in model.lokasi. On any failure the
                    // button is hidden until the next acceptable fix shows it again.
                    model.dbHelper.setAtt();
                    Toast.makeText(model.context, "Presensi Anda Tersimpan", Toast.LENGTH_SHORT).show();
                    waktu2.setText(model.dbHelper.getAttString());
                    model.playSound("I_0.wav");
                }catch (Exception e){
                    Toast.makeText(model.context, "Presensi Gagal Tersimpan", Toast.LENGTH_SHORT).show();
                    button_presensi.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the updates requested in onCreateView so fixes stop arriving once the views
        // are gone.
        super.onDestroyView();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    LocationListener mLocationListener;

    @Override
    public void onLocationChanged(Location location){
        if(location != null){
            double jarak_meter = 0;
            // Without a kantor point the distance stays 0, so only the accuracy and mock checks
            // decide whether the button shows.
            if (model.kantor != null)
                jarak_meter = location.distanceTo(model.kantor);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
            // The displayed time is the fix time in the zone looked up from the fix coordinates,
            // followed by that zone id, not the device's zone.
            String timezone = TimezoneMapper.latLngToTimezoneString(location.getLatitude(),location.getLongitude());
            sdf.setTimeZone(TimeZone.getTimeZone(timezone));
            waktu.setText(sdf.format(new Date(location.getTime())) + " " + timezone);
            // Stored so that setAtt and getAttString work from this fix.
            model.lokasi = location;
            lokasi.setText(String.format("Lokasi Anda %.5f, %.5f",location.getLatitude(),location.getLongitude()));
            jarak.setText(String.format("Anda %.2f m (Akurasi %.0f m) dari \n Kantor %s", jarak_meter, location.getAccuracy(), model.judul));
            boolean isMock = false;
            // From API 18 each fix reports whether it came from a mock provider. Older versions
            // only expose the global allow-mock setting, where any value other than "0" counts as
            // mocked.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMock = location.isFromMockProvider();
            }else{
                String mockLocation = Settings.Secure.getString(model.context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                isMock = !mockLocation.equals("0");
            }
            // Attendance is only offered within 200 m of the office, with accuracy of 50 m or better and no mock location
            if(jarak_meter > 200 || location.getAccuracy() > 50 || isMock){
                // Any one failed condition hides the button: a fix 150 m away with 60 m accuracy
                // is rejected. The tests are strict, so exactly 200 m and exactly 50 m still pass.
                button_presensi.setVisibility(View.INVISIBLE);
            }else{
                button_presensi.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle b){
        Log.d("STATUS", s);
    }

    @Override
    public void onProviderEnabled(String s){
        Log.d("PROVIDER_EN", s);
    }

    @Override
    public void onProviderDisabled(String s){
        Log.d("PROVIDER_DIS", s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shows the host's support action bar, so the host must be an AppCompatActivity. It also
        // opts in to the options menu inflated below.
        super.onCreate(savedInstanceState);
        AppCompatActivity home = (AppCompatActivity) getActivity();
        ActionBar actionBarHome = home.getSupportActionBar();

        actionBarHome.show();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // keluar ends the whole process with status 1, and skp swaps SKPFragment into frag_utama.
        // Returning true marks every item as handled, including ids not matched here.
        int itemId = item.getItemId();
        if (itemId == R.id.keluar) {
            System.exit(1);
        }else if(itemId == R.id.skp){
            model.setBaseFragement(getActivity(), new SKPFragment());
        }
        return true;
    }
}
