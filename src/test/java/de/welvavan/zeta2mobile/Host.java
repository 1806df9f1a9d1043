package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.welvavan.zeta2mobile.connect.CommandsIntentService;
import de.welvavan.zeta2mobile.transfer.StatusService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Android's part that Robolectric only records: it creates StatusService and registers its binder, so
 * that the activities' bindService reaches it, hands every started service intent to its service,
 * starts the activities the app asks for, runs the AsyncTasks, makes the requested network available
 * and gives the external storage its state and free space. The app's classes do all the rest.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StatusService statusService;
    /** AsyncTasks the app executed and the host has not run yet. */
    public final List<Runnable> tasks = new ArrayList<>();
    /** While true, run() leaves the AsyncTasks waiting. */
    public boolean holdTasks = false;
    /** While true, each AsyncTask's thread is interrupted as it starts. */
    public boolean interruptTasks = false;

    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // As on a phone, the public folders (Documents) lie on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(100_000);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        ServiceController<StatusService> controller = Robolectric.buildService(StatusService.class).create();
        statusService = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusService.class),
                statusService.onBind(new Intent(app, StatusService.class)));
    }

    public void freeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    public File saveToFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Documents/Zeta2 Mobile");
    }

    /** Runs the main looper, the started services and the AsyncTasks until nothing is left. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                String service = intent.getComponent().getClassName();
                // Robolectric records each bindService among them too: those intents carry no extras.
                if (service.equals(StatusService.class.getName()) && intent.getExtras() != null) {
                    statusService.onStartCommand(intent, 0, 1);
                } else if (service.equals(CommandsIntentService.class.getName())) {
                    Robolectric.buildIntentService(CommandsIntentService.class, intent).create().handleIntent();
                }
                busy = true;
            }
            while (!holdTasks && !tasks.isEmpty()) {
                Thread worker = new Thread(tasks.remove(0), "AsyncTask");
                worker.start();
                if (interruptTasks) {
                    worker.interrupt();
                }
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
        }
    }

    /** Lets the clock move on, as the 4 s polling needs, and runs what became due. */
    public void passTime(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    public <A extends Activity> A launch(Class<A> activity) {
        A launched = Robolectric.buildActivity(activity).setup().get();
        run();
        return launched;
    }

    /** Starts the activity that the given one asked for. */
    public Activity next(Activity from) {
        Intent intent;
        do { // an intent without a component is for another app, such as the QR scanner
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no activity started", intent);
        } while (intent.getComponent() == null);
        try {
            Activity started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            run();
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The network that the app requested becomes available, or the request fails. */
    public void network(boolean available) {
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            if (available) {
                callback.onAvailable(ShadowNetwork.newInstance(7));
            } else {
                callback.onUnavailable();
            }
        }
        run();
    }

    /** Clicks the button that shows the given text. */
    public void click(Activity activity, String text) {
        Button button = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        run();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
