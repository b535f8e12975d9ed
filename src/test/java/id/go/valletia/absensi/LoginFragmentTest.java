/*
 * Tests the login screen against the local API server. A good login stores the server's answer as
 * settings and opens home. A wrong password leaves the login screen in place with a toast. A
 * restart with saved settings opens home directly.
 */
package id.go.valletia.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends AppTestBase {

    @Test
    public void loginSavesTheAnswerAndOpensHome() throws Exception {
        loginToHome(); // as a phone with no SIM: the granted READ_PHONE_STATE reads a null IMEI and SIM serial

        DatabaseHelper db = model.dbHelper;
        assertEquals(NIP, db.getSetting("USERNAME"));
        // The password is kept only as its convertPassMd5 hash, and KEY is checked by its length
        // alone.
        assertEquals(model.convertPassMd5(PASSWORD), db.getSetting("PASSWORD"));
        assertEquals(32, db.getSetting("KEY").length());
        assertEquals("Yohanes Wenda", db.getSetting("NAMA"));
        assertEquals("1001", db.getSetting("ENROLL"));
        assertEquals("M01", db.getSetting("MESIN"));
        assertEquals("Kantor Gubernur", db.getSetting("JUDUL"));
        assertEquals("-2.537300", db.getSetting("LAT"));
        assertEquals("140.709100", db.getSetting("LON"));
    }

    @Test
    public void wrongPasswordShowsGagalLoginAndStays() throws Exception {
        start();
        login(NIP, "salah");
        waitUntil(() -> "Gagal Login".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void restartOpensHomeWithSavedSettings() throws Exception {
        loginToHome();
        // Blanking the in-memory fields proves that the restarted screen reads the name and NIP
        // back from the database.
        model.nama = "";
        model.uname = "";

        start();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("Nama : Yohanes Wenda\n NIP. " + NIP, ((TextView) activity.findViewById(R.id.pegawai)).getText().toString());
    }
}
