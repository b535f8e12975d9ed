/*
 * Starts MainActivity under Robolectric and prints which fragment fills the main container and
 * whether the action bar shows. It then prints that container's view tree, one view per line,
 * indented by depth.
 */
package id.go.valletia.absensi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): Robolectric, the host here, launches MainActivity as
 * Android's launcher does, and this prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets the fragments committed during setup take their place before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(R.id.frag_utama)
                .getClass().getSimpleName() + ", action bar "
                + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        print(activity.findViewById(R.id.frag_utama), "  ");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id skip this step, since looking up a resource name for NO_ID would
        // throw.
        if (view.getId() != View.NO_ID)
            line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
        // EditText is tested first because it extends TextView; input fields show their hint, and
        // other text views show their text.
        if (view instanceof EditText)
            line.append(" [").append(((EditText) view).getHint()).append("]");
        else if (view instanceof TextView)
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        if (view.getVisibility() != View.VISIBLE)
            line.append(" (hidden)");
        System.out.println(line);
        // Recurses into the children two spaces deeper, so nesting shows as indentation.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
