/*
 * Drives the app for tests from outside. launch resets static state and starts MainActivity. Each
 * step then idles the main looper, turns the start and stop requests Robolectric recorded into
 * controller calls, and tears down finishing activities. pump and until repeat step with short
 * sleeps so background threads make progress, and the sign-in helpers and waitFor build on until.
 * Only one host is current at a time, and reset ends the previous one.
 */
package com.solletia.mmessanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.CurrentUser;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Foreground;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, and no more: runs the main looper, creates the
 * activities and services the app asks to start (another app's screens are left to Robolectric's
 * record), keeps the activities in a back stack (the one below resumes when the top finishes) and
 * destroys services that stop themselves.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers from bottom to top. Finishing entries stay here until the next step
     * removes them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, created on the first start and removed when the service is
     * destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The host made by the last launch, kept so that reset can cancel its drawers' timers.
     */
    private static AppHost current;

    /**
     * Robolectric makes a new Application for each test but keeps static fields: the app's
     * singletons and its static state start afresh, as in a new process.
     */
    public static void reset() {
        if (current != null) {
            // The old process ends here, and with it the thread of each drawer's idle timer.
            for (ActivityController<? extends Activity> c : current.stack) {
                if (c.get() instanceof DrawerActivity) {
                    try {
                        // The field is read by reflection, so renaming it in DrawerActivity makes
                        // every reset fail with an AssertionError.
                        Field field = DrawerActivity.class.getDeclaredField("inactivityTimer");
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(c.get());
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            current = null;
        }
        // The current manager is disconnected before its static is cleared, so no connection from
        // the previous test stays open.
        TCPConnectionManager.getTcpManager().disconnect();
        // Each name must match a static field exactly. setStatic turns a missing field into an
        // AssertionError, so a rename in the app shows up here.
        setStatic(TCPConnectionManager.class, "tcpManager", null);
        setStatic(DbUtil.class, "instance", null);
        setStatic(Foreground.class, "instance", null);
        setStatic(CurrentUser.class, "currentJson", "");
        setStatic(CurrentUser.class, "currentInstance", null);
        setStatic(ServiceSMAP.class, "service", null);
        setStatic(ServiceSMAP.class, "loginState", null);
        // The library's own singleton is cleared as well, so the next test's broadcasts do not go
        // through the previous instance.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(MainActivity.class, "instance", null);
        setStatic(MainActivity.class, "isTryingToConnect", false);
        setStatic(LoginActivity.class, "loginActivity", null);
        AppContext.IS_IDLE = false;
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * reset runs before the new host becomes current, so the timers it cancels belong to the
     * previous host. The 300 ms pump processes MainActivity's startup work and any screens or
     * services it starts.
     */
    public static AppHost launch() {
        reset();
        AppHost host = new AppHost();
        current = host;
        host.start(new Intent(host.app, MainActivity.class));
        host.pump(300);
        return host;
    }

    public Activity top() {
        // This may return an activity that is finishing, because step removes it only on its next
        // round.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // The class is loaded from the intent's component name, and a missing class fails the
            // test.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // CLEAR_TASK only marks the current entries as finishing, and step removes and
            // destroys them later. The new activity is still added on top now.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) {
                    c.get().finish();
                }
            }
            int existing = indexOf(cls);
            // singleTask, read from the manifest, is the only launch mode handled. The entries
            // above the existing instance are finished, and that instance receives the intent
            // through onNewIntent. Every other mode builds a new activity.
            if (existing >= 0 && app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int i = existing + 1; i < stack.size(); i++) {
                    stack.get(i).get().finish();
                }
                stack.get(existing).newIntent(intent);
                return;
            }
            // The old top is paused and stopped before the new one is built. A finishing top is
            // skipped because step tears it down itself.
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            // setup takes the new activity through create, start, post-create, resume and visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private int indexOf(Class<?> cls) {
        for (int i = 0; i < stack.size(); i++) {
            // Finishing instances are ignored, so a singleTask activity that is already closing
            // gets a fresh instance.
            if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // Created only on the first start of a class. Later starts reuse the controller
                // and deliver onStartCommand again with the new intent, always with flags 0 and
                // start id 1.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One round of the host's work; returns true when it did anything.
     */
    private boolean step() {
        boolean busy = false;
        // Posted main-thread work runs first, so the start, stop and finish requests it makes are
        // handled in this same round.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            busy |= destroyService(intent.getComponent().getClassName());
        }
        // Iterates over a copy because destroyService removes entries from the map.
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            if (shadowOf(c.get()).isStoppedBySelf()) {
                busy |= destroyService(c.get().getClass().getName());
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents and screens of other packages are taken off the queue but are not
            // started.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
                busy = true;
            }
        }
        // Walks from the top down so removals don't shift indexes not yet visited. With [Main,
        // Login, Drawer] and Login finishing, Login is stopped and destroyed without a pause, and
        // Drawer stays resumed. If Drawer finishes instead, it is paused as well, and Login is
        // restarted and resumed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    c.pause();
                }
                c.stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                busy = true;
            }
        }
        return busy;
    }

    private boolean destroyService(String className) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet()) {
            if (e.getKey().getName().equals(className)) {
                // The method returns right after the removal, so the loop never continues over the
                // changed map.
                services.remove(e.getKey()).destroy();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the host for the given time, letting background threads work.
     */
    public void pump(long millis) {
        // Uses wall-clock time. The do-while runs at least one step even for 0 ms, and each 10 ms
        // sleep gives background threads time to post their results.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the host until the condition holds; fails after the timeout.
     */
    public void until(BooleanSupplier condition, long timeoutMillis, String what) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested before each round. Once it holds, one more step handles whatever
        // the change queued, such as a finish or a newly started screen.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            step();
            sleep();
        }
        step();
    }

    /**
     * The running service of that class, or null.
     */
    public <T extends Service> T service(Class<T> cls) {
        // Keyed by the exact class named in the start intent, so asking for a superclass gives
        // null.
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /**
     * Waits for the login screen, fills in the user and password and presses Sign in.
     */
    public LoginActivity signIn(String user, String password) {
        // Fails if no LoginActivity is on top within 10 s. The click runs the screen's own sign-in
        // handler.
        LoginActivity login = waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /**
     * After a sign-in: waits until the drawer shows and the login screen has closed, i.e. the
     * login is over.
     */
    public DrawerActivity loggedIn() {
        DrawerActivity drawer = waitFor(DrawerActivity.class, 20000);
        // Both a cleared static and a destroyed instance count as closed.
        until(() -> LoginActivity.getLoginActivity() == null || LoginActivity.getLoginActivity().isDestroyed(), 10000, "the login screen to close");
        return drawer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMillis) {
        until(() -> cls.isInstance(top()), timeoutMillis, cls.getSimpleName());
        return (T) top();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Draws the top activity into target/screens/NAME.png (needs GraphicsMode NATIVE).
     */
    public void shot(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        // Measured and laid out at a fixed 480 by 800 pixels, so every shot has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory of the test run. PNG is lossless, so
        // the quality value of 100 has no effect.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
