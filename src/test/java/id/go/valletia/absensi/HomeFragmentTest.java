/*
 * Tests the home screen after a real login. GPS fixes are fed through Robolectric's
 * LocationManager, all at the office's latitude and at 08:05 today, Jayapura time. The checks
 * cover when the presensi button shows, what the location, time and distance labels read, the row
 * a presensi click stores in attlog, and sending unsent rows to the server.
 */
package id.go.valletia.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends AppTestBase {

    // the office of the stand-in's account is at -2.5373, 140.7091, in Jayapura
    private static final ZoneId JAYAPURA = ZoneId.of("Asia/Jayapura");
    /**
     * Built from today's date in Jayapura, so the stored arrival date and the shown time are
     * predictable on any day and in any host time zone.
     */
    private static final ZonedDateTime MORNING = ZonedDateTime.of(LocalDate.now(JAYAPURA), LocalTime.of(8, 5), JAYAPURA);

    /**
     * Only the longitude varies. At latitude -2.54 one degree of longitude is about 111.2 km, so
     * 140.7100 lies 0.0009° × 111.2 km ≈ 100 m from the office at 140.7091.
     */
    private void fix(double lon, float accuracy, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-2.5373);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(MORNING.toInstant().toEpochMilli());
        location.setMock(mock);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int presensi() {
        return activity.findViewById(R.id.button_presensi).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void presensiShowsOnlyNearTheOfficeWithGoodAccuracyAndNoMock() throws Exception {
        loginToHome();
        fix(140.7100, 20, false); // 100 m east of the office
        assertEquals(View.VISIBLE, presensi());
        assertEquals("Lokasi Anda -2.53730, 140.71000", text(R.id.koordinat));
        assertEquals(MORNING.format(DateTimeFormatter.ofPattern("dd-MM-yyyy H:mm:ss")) + " Asia/Jayapura", text(R.id.waktu));
        // The regex accepts 100.00 to 109.99 m, which leaves room for the app's own distance
        // formula.
        assertTrue(text(R.id.jarak), text(R.id.jarak).matches("Anda 10\\d\\.\\d\\d m \\(Akurasi 20 m\\) dari \n Kantor Kantor Gubernur"));

        // Each fix below breaks exactly one condition (distance, then an accuracy of 80 m, then
        // the mock flag), and each one hides the button.
        fix(140.7141, 20, false); // 550 m away
        assertEquals(View.INVISIBLE, presensi());
        fix(140.7100, 80, false);
        assertEquals(View.INVISIBLE, presensi());
        fix(140.7100, 20, true);
        assertEquals(View.INVISIBLE, presensi());
    }

    @Test
    public void presensiRecordsAMorningArrival() throws Exception {
        loginToHome();
        fix(140.7100, 10, false);
        activity.findViewById(R.id.button_presensi).performClick();

        assertEquals("Presensi Anda Tersimpan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, presensi()); // nothing failed on the way, the sound included
        Cursor row = model.dbHelper.qrySelect("SELECT att, username, server_id FROM attlog");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // The stored time is the fix's time in the office zone, 08:05:00 today, not the host
        // clock.
        assertEquals(MORNING.toLocalDate() + " 08:05:00", row.getString(0));
        assertEquals(NIP, row.getString(1));
        // Pulang stays 00:00:00 because only an arrival has been recorded.
        assertTrue(text(R.id.waktu2), text(R.id.waktu2).contains("Datang: 08:05:00 Pulang: 00:00:00"));
    }

    @Test
    public void kirimSendsUnsentRowsThenHasNothingLeft() throws Exception {
        loginToHome();
        fix(140.7100, 10, false);
        activity.findViewById(R.id.button_presensi).performClick();

        // Sending runs in the background, so the test waits for the toast; afterwards the row
        // carries the id the server gave it.
        activity.findViewById(R.id.button_kirim).performClick();
        waitUntil(() -> "Data Terkirim".equals(ShadowToast.getTextOfLatestToast()));
        Cursor row = model.dbHelper.qrySelect("SELECT server_id FROM attlog");
        row.moveToFirst();
        assertNotNull(row.getString(0));

        // A second send finds no unsent rows and reports failure.
        activity.findViewById(R.id.button_kirim).performClick();
        waitUntil(() -> "Data Gagal Terkirim".equals(ShadowToast.getTextOfLatestToast()));
    }
}
