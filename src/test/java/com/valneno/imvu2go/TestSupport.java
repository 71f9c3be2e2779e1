package com.valneno.imvu2go;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.valneno.stub.StubServer;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the server stand-in, waiting on background results, and signing in through the app. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startServer() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new AssertionError("server stand-in did not start", e);
        }
    }

    /** Runs the main looper until the supplier gives a value that is neither null nor false, for 20 s at most. */
    public static <T> T await(String what, Supplier<T> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher activity that the manifest names, as Android would find it. */
    public static Class<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    /** Types the name and password into the sign-in screen and presses its button. */
    public static IMVUActivityLogin typeSignIn(String name, String password) {
        startServer();
        IMVUActivityLogin login = Robolectric.buildActivity(IMVUActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Signs in through the sign-in screen and opens the screen it starts. */
    public static MessagesActivity signIn(String name, String password) {
        IMVUActivityLogin login = typeSignIn(name, password);
        Intent next = await("the messages screen after signing in as " + name, () -> shadowOf(login).getNextStartedActivity());
        return open(MessagesActivity.class, next);
    }

    /** The next activity that the given one started. */
    public static Intent started(Activity activity) {
        return await("an activity started by " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).getNextStartedActivity());
    }

    /** Builds, starts and resumes an activity for an intent, as Android would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
