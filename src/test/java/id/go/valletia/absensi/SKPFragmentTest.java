/*
 * Tests the SKP screen, reached through the options menu. Switching between home and SKP swaps the
 * fragment, shows the action bar, and releases or renews location updates. The SKP WebView first
 * shows a heading and then posts the user's doubly hashed NIP and password, which a custom WebView
 * shadow records.
 */
package id.go.valletia.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SKPFragmentTest.PostRecordingWebView.class)
public class SKPFragmentTest extends AppTestBase {

    /** Robolectric's WebView shadow does not record postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces postUrl while these tests run, so nothing is loaded and only the last url and
         * body are kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private void menu(int item) {
        // Clicks the item as if it were chosen from the options menu, then runs the fragment
        // change waiting on the main looper.
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuGoesFromHomeToSkpAndBack() throws Exception {
        loginToHome();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        menu(R.id.skp);
        assertTrue(screen() instanceof SKPFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()); // home let go of the GPS
        menu(R.id.presensi);
        assertTrue(screen() instanceof HomeFragment);
        // Back on home, location updates are requested again, exactly once, from the network
        // provider.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void skpPostsTheHashedCredentials() throws Exception {
        loginToHome();
        menu(R.id.skp);

        WebView web = activity.findViewById(R.id.skpview);
        PostRecordingWebView shadow = (PostRecordingWebView) shadowOf(web);
        assertEquals("<h1>SKP Provinsi Papua</h1>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("https://absensi.example/skp/giadmin", shadow.postedUrl);
        // Both values are convertPassMd5 applied twice.
        assertEquals("user=" + model.convertPassMd5(model.convertPassMd5(NIP))
                + "&pass=" + model.convertPassMd5(model.convertPassMd5(PASSWORD)), new String(shadow.postedData));
    }
}
