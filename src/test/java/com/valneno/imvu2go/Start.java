package com.valneno.imvu2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: does the host's part under Robolectric. It starts the server stand-in, opens the
 * manifest's launcher activity as Android would and, given -Dstart.name and -Dstart.password, types them and
 * presses the sign-in button as a user would, then says which screen it reached. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Activity first = Robolectric.buildActivity(TestSupport.launcher()).setup().get();
        EditText name = (EditText) first.findViewById(R.id.login_name);
        EditText password = (EditText) first.findViewById(R.id.password);
        System.out.println("Opened " + first.getClass().getSimpleName() + ": name field \"" + name.getText()
                + "\", password field, button \"" + ((android.widget.Button) first.findViewById(R.id.login_button)).getText() + "\"");
        String user = System.getProperty("start.name");
        if (user == null)
            return;
        name.setText(user);
        password.setText(System.getProperty("start.password", ""));
        first.findViewById(R.id.login_button).performClick();
        Object outcome = TestSupport.await("an answer to the sign-in", () -> {
            Intent next = shadowOf(first).getNextStartedActivity();
            return next != null ? next : ShadowToast.getTextOfLatestToast();
        });
        if (outcome instanceof Intent) {
            Intent intent = (Intent) outcome;
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity reached = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Reached " + reached.getClass().getSimpleName() + " (" + ShadowToast.getTextOfLatestToast() + ")");
        } else {
            System.out.println("Stayed on " + first.getClass().getSimpleName() + ": " + outcome);
        }
    }
}
