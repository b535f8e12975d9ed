/*
 * Entry activity. It puts app-wide state into AbsensiModel (context, preferences, Android ID,
 * database helper), asks for location and phone-state permissions, and picks the first screen.
 * When all three permissions are already held, buatPermissi calls onRequestPermissionsResult
 * directly with an all-granted array, so IMEI and SIM are read the same way as after a real grant.
 * A boolean in the "permissionStatus" preferences records that permission was requested once,
 * which lets later launches send the user to the system settings page. The login screen appears
 * whenever the database is absent or getParameter reports false; otherwise the home screen opens
 * directly.
 */
package id.go.valletia.absensi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MainActivity extends AppCompatActivity {

    // Global Variable
    private AbsensiModel model = AbsensiModel.getInstance();

    // Izin Permission
    private static final int PERMISSION_CALLBACK_CONSTANT = 101;
    /**
     * Request code for opening the app's system settings page.
     */
    private static final int REQUEST_PERMISSION_SETTING = 102;

    // Permission Lokasi & IMEI
    String[] permissionsRequired = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The context and preferences are set before any fragment is shown, because
        // LoginFragment's toasts and buatPermissi both read them from the model.
        model.context = this;
        model.permissionStatus = getSharedPreferences("permissionStatus",MODE_PRIVATE);

        buatPermissi();

        // Needs no permission; LoginFragment sends it as mobileid.
        model.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Cek Keberadaan Database
        model.dbHelper = new DatabaseHelper(this, model.DB_NAME);

        // The || stops early, so getParameter runs only after dbExists returns true.
        if( model.dbHelper.dbExists() ==  false || model.dbHelper.getParameter() == false) {
            model.setBaseFragement(MainActivity.this, new LoginFragment());
        }else{
            model.setBaseFragement(MainActivity.this, new HomeFragment());
        }

    }

    /**
     * Callback Permission
     * @param requestCode For Permission Result
     * @param permissions Result
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode){
            case PERMISSION_CALLBACK_CONSTANT:
                // Only the phone-state result (index 2) is examined; location results are ignored
                // here. After a real request this runs asynchronously, possibly after
                // LoginFragment is already showing.
                if (grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // These TelephonyManager calls can throw SecurityException without the
                        // permission; the catch only logs it, leaving IMEI and SIM unset.
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        model.IMEI = telephonyManager.getDeviceId();
                        model.SIM = telephonyManager.getSimSerialNumber();
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage());
                    }
                }
                break;
        }
    }


    /**
     * Cek Permission Callback
     *  Lokasi && Imei
     */
    private void buatPermissi() {

        if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, permissionsRequired[1]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, permissionsRequired[2]) != PackageManager.PERMISSION_GRANTED) {
            // Rationale is true when the user denied the permission earlier without blocking
            // further requests, so the dialog explains the need and then asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Konfirmasi Persetujuan");
                builder.setMessage("Aplikasi ini membutuhkan Lokasi dan Telepon, silahkan setujui untuk dapat menggunakan aplikasi ini.");
                builder.setPositiveButton("Setuju", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(MainActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                    }
                });
                builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else if (model.permissionStatus.getBoolean(permissionsRequired[0],false)) {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Konfirmasi Persetujuan");
                builder.setMessage("Aplikasi ini membutuhkan Lokasi dan Telepon, silahkan setujui untuk dapat menggunakan aplikasi ini.");
                builder.setPositiveButton("Setuju", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    }
                });
                builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                // First run: request directly with no explanation.
                ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
            }
            // Written on every path through this branch, including when the user taps "Batal", so
            // the next launch with missing permissions can take the settings route.
            SharedPreferences.Editor editor = model.permissionStatus.edit();
            editor.putBoolean(permissionsRequired[0], true);
            editor.commit();
        } else {
            // All granted: reuse the callback so IMEI and SIM are read in one place.
            onRequestPermissionsResult(PERMISSION_CALLBACK_CONSTANT, permissionsRequired, new int[]{PackageManager.PERMISSION_GRANTED,
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }

    }
}
