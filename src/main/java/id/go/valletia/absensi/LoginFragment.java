/*
 * Shows the login form and checks the user's credentials against the attendance API on a
 * background task. On success it fills the shared AbsensiModel singleton with the session key,
 * office coordinates and user details, sets up the local database and switches to HomeFragment.
 * The click handler must write model.uname and model.pass before starting the task, because
 * doInBackground reads them from the model and ignores its own arguments. The progress dialog is
 * kept in a fragment field so that onPreExecute and onPostExecute, which both run on the UI
 * thread, share one instance.
 */
package id.go.valletia.absensi;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    // Global Variable
    private AbsensiModel model = AbsensiModel.getInstance();

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog dialogLogin;
    // Edit Text Username
    private EditText username;
    // Edit Text Password
    private EditText pwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle){

        View v = inflater.inflate(R.layout.login_fragment,container,false);

        // The login screen hides the action bar and SKPFragment.onCreate shows it again; the cast
        // requires an AppCompatActivity host.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.getSupportActionBar().hide();

        username = v.findViewById(R.id.text_username);
        pwd = v.findViewById(R.id.text_password);
        Button btn = v.findViewById(R.id.button_login);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The credentials go into the model first because doInBackground takes nothing
                // from execute(). Only the result of convertPassMd5 is kept, never the typed
                // password text.
                model.uname = username.getText().toString();
                model.pass = model.convertPassMd5(pwd.getText().toString());
                // An AsyncTask instance can run only once, so each click builds a new doLogin.
                new doLogin().execute();
            }
        });
        return v;
    }

    /**
     * Cek Apakah User dan Password Benar
     */
    private class doLogin extends AsyncTask<String, Void, String> {
        private JSONParser jParser = new JSONParser();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialogLogin = new ProgressDialog(getActivity());
                dialogLogin.setMessage("Silakan Tunggu...!");
                dialogLogin.setIndeterminate(false);
                dialogLogin.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the user cannot use the screen until onPostExecute dismisses
                // the dialog.
                dialogLogin.setCancelable(false);
                dialogLogin.setCanceledOnTouchOutside(false);
                dialogLogin.show();
            }catch(Exception e){
                Log.e("LOGIN:",e.toString());
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            ContentValues values = new ContentValues();
            values.put("KEY","1234567890");
            // mobileid comes from MainActivity.onCreate; sim and imei are set only in its
            // permission callback, so they stay unset until phone-state access is granted.
            values.put("mobileid",model.ANDROID_ID);
            values.put("sim",model.SIM);
            values.put("imei",model.IMEI);
            values.put("version","1.9");
            values.put("method","get_login");
            values.put("username",model.uname);
            values.put("password",model.pass);
            String formData = "";
            try {
                // If encoding fails, formData stays empty and the request is still sent.
                formData = model.getFormData(values);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // Any exception here, whether a network failure, a null response or a missing key,
                // goes to the catch and yields "ERROR". Fields assigned before the failing key
                // keep their new values.
                JSONObject json = jParser.makeHttpRequest(model.API_PATH,"POST",formData);
                model.KEY = json.getString("kode");
                model.lat = json.getDouble("lat");
                model.lon = json.getDouble("lon");
                model.nama = json.getString("nama");
                model.enroll = json.getString("enroll");
                model.mesin = json.getString("mesin");
                model.judul = json.getString("judul");
                return "OK";
            } catch (Exception e) {
                e.printStackTrace();
                return "ERROR";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialogLogin.dismiss();
            Log.d("LOGIN:", result);
            if(result == "OK") {
                // After a successful login the office data and database are set up before the home
                // screen replaces this fragment. A SQLException leaves the user on the login
                // screen with a toast.
                model.setKantor();
                try {
                    Log.d("INITDB:","FIRST INIT");
                    model.dbHelper.initDataBase();
                    model.setBaseFragement(getActivity(), new HomeFragment());
                }catch (SQLException e){
                    e.printStackTrace();
                    Toast.makeText(model.context,"Data Gagal Tersimpan", Toast.LENGTH_SHORT).show();
                }
            }else{
                // model.context is the MainActivity set in its onCreate.
                Toast.makeText(model.context,"Gagal Login", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
