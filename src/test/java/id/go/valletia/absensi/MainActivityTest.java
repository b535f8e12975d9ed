/*
 * Tests MainActivity on its own, without the API server or the permission grants of AppTestBase.
 * The first start shows the login screen with a hidden action bar, opens the bundled database with
 * its setting and attlog tables, and requests the three permissions. A granted phone permission
 * fills IMEI and SIM in the model. The explanation dialog's Setuju button either asks again or
 * opens the app settings.
 */
package id.go.valletia.absensi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsLoginWithBundledDatabaseAndAsksPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frag_utama) instanceof LoginFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        Cursor tables = AbsensiModel.getInstance().dbHelper.qrySelect(
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('setting', 'attlog')");
        tables.moveToFirst();
        assertEquals(2, tables.getInt(0));
        // The request asks for fine location, coarse location and phone state in this order, and
        // the result arrays below follow that order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPhonePermissionReadsDeviceIdAndSim() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("358240051111110");
        phone.setSimSerialNumber("8962100000000000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AbsensiModel model = AbsensiModel.getInstance();
        // The model is a singleton, so its fields are emptied to see what this activity writes.
        model.IMEI = "";
        model.SIM = "";
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; with the third entry, phone state,
        // denied, the IMEI is not read.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, -1});
        assertEquals("", model.IMEI);

        // The shadow grants the permissions too, so the device reads below run with
        // READ_PHONE_STATE actually held.
        shadowOf(activity).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("358240051111110", model.IMEI);
        assertEquals("8962100000000000001", model.SIM);

        // a later start, with the permissions granted before, asks nothing and reads them too
        model.IMEI = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With all three permissions already granted, onCreate makes no request and reads the
        // device id straight away.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("358240051111110", model.IMEI);
    }

    @Test
    public void setujuAsksAgainWhereARationaleIsDueElseOpensTheSettings() {
        // With a rationale due for the phone permission, the start shows an explanation dialog
        // instead of requesting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Setuju then requests the permissions with request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // after a refusal with no rationale due, "Setuju" opens the app's settings
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no rationale due, Setuju starts the app-details settings screen rather than a
        // permission request.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
