// The start command's host (see README): Robolectric plays the Android device. It starts the
// stand-in server, points the app at it, launches MainActivity, idles the main looper and prints
// what the screen shows. Its name keeps it out of the test run; `-Dtest=StartApp` runs it.
package com.sysavo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavo.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        try (StubServer server = new StubServer()) {
            System.setProperty("magiclink.origins", server.origin());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.getWindow().getDecorView());
        }
    }

    /** One line a visible control: fields with their hint, buttons in brackets, switches with their state, list rows. */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println("  - " + list.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof CompoundButton) {
            System.out.println(((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " (开)" : " (关)"));
        } else if (view instanceof Button) {
            System.out.println("<" + ((Button) view).getText() + ">" + (view.isEnabled() ? "" : " (不可用)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
