package id.go.valletia.absensi;

import android.os.AsyncTask;

/**
 * Base of the app's server calls: doInBackground runs off the main thread,
 * onPreExecute and onPostExecute on it.
 */
public abstract class XTask extends AsyncTask<String, Void, String> {
}
