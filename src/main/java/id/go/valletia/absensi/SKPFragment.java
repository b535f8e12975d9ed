/*
 * Shows the SKP web page in a WebView and logs in by POSTing a user and pass derived from the
 * credentials that LoginFragment stored in AbsensiModel. A placeholder heading appears until the
 * POST response replaces it. On a load error the view shows an inline page with a reload link. The
 * options menu goes back to HomeFragment or ends the app.
 */
package id.go.valletia.absensi;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SKPFragment extends Fragment{

    private AbsensiModel model = AbsensiModel.getInstance();
    private String data;
    private View vroot;
    private ProgressDialog dialogLogin;

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle){
        vroot = inflater.inflate(R.layout.skp_fragment,container,false);
        // Cookies are enabled so the session set by the POST response is carried to later pages in
        // this WebView.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);

        final WebView detail = vroot.findViewById(R.id.skpview);
        detail.setBackgroundColor(Color.TRANSPARENT);
        detail.setBackgroundResource(R.drawable.bg_login);
        detail.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        detail.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        detail.getSettings().setJavaScriptEnabled(true);

        detail.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Once a page has fully loaded, the login background is replaced with plain white.
                if(progress == 100) {
                    detail.setBackgroundColor(Color.WHITE);
                    view.setBackgroundResource(android.R.color.white);
                }
            }
        });

        detail.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with inline HTML. Math.random() gives each reload link
                // a different query string.
                view.loadUrl("about:blank");
                view.setBackgroundResource(android.R.color.white);
                view.loadDataWithBaseURL(
                        null,
                        "<br/><br/><br/><br/>" +
                                "<p align='center' style='font-size: 3em;'>" +
                                "<a href='https://absensi.example/skp/giadmin?_r="+Math.random()+"'>" +
                                "<b>Reload SKP Provinsi Papua</b></a></p>" ,
                        "text/html",
                        "utf-8",
                        null);
                view.invalidate();
            }
            // Every link, including the reload link, opens inside this WebView; returning true
            // stops the default handling after loadUrl has been called.
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                Log.e("Override: ",url);
                view.loadUrl(url);
                return true;
            }

        });
        // Placeholder shown until the postUrl response arrives.
        detail.loadDataWithBaseURL( null, "<h1>SKP Provinsi Papua</h1>", "text/html", "utf-8", null );

         String postData = null;
        try {
            // user is the username passed through convertPassMd5 twice. model.pass already holds
            // convertPassMd5 of the typed password, so pass also goes through it twice. Both are
            // URL-encoded for the form body.
            postData = "user=" + URLEncoder.encode(model.convertPassMd5(model.convertPassMd5(model.uname)), "UTF-8") + "&pass=" + URLEncoder.encode(model.convertPassMd5(model.pass), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // postUrl sends the bytes as a form-encoded POST; after URLEncoder the text is plain
        // ASCII, so getBytes' default charset does not change it.
        detail.postUrl("https://absensi.example/skp/giadmin",postData.getBytes());

        return vroot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the action bar that LoginFragment hid and enables this fragment's menu; it needs
        // the AppCompatActivity host to be attached.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.getSupportActionBar().show();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        mi.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {

            case R.id.presensi:
                model.setBaseFragement(getActivity(),new HomeFragment());
                return true;
            case R.id.keluar:
                // Ends the whole process with status 1 instead of finishing the activity.
                System.exit(1);
                return true;
            default:
                // Unknown items are still reported as handled.
                return true;
        }
    }
}
