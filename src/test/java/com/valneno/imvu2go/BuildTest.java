/*
 * Starts the test server and checks that the manifest's launcher activity is the sign-in screen.
 * It also checks that the screen shows name and password fields and a login button with a label.
 */
package com.valneno.imvu2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void launcherFromTheManifestOpensTheSignInScreen() throws Exception {
        TestSupport.startServer();
        // setup() takes the activity through creation, start and resume, so its layout exists
        // before the views are looked up.
        Activity first = Robolectric.buildActivity(TestSupport.launcher()).setup().get();
        assertEquals(IMVUActivityLogin.class, first.getClass());
        assertTrue(first.findViewById(R.id.login_name) instanceof EditText);
        assertTrue(first.findViewById(R.id.password) instanceof EditText);
        assertTrue(((Button) first.findViewById(R.id.login_button)).getText().length() > 0);
    }
}
