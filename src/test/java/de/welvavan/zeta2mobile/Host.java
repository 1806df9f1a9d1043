package de.welvavan.zeta2mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import de.welvavan.zeta2mobile.connect.CommandsIntentService;
import de.welvavan.zeta2mobile.transfer.StatusService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part that Robolectric only records: it creates StatusService and registers its binder, so
 * that the activities' bindService reaches it, and hands every started service intent to its service.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StatusService statusService;

    public Host() {
        ServiceController<StatusService> controller = Robolectric.buildService(StatusService.class).create();
        statusService = controller.get();
        ComponentName name = new ComponentName(app, StatusService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, statusService.onBind(new Intent(app, StatusService.class)));
    }

    /** Runs the main looper and hands each started service intent to its service, until nothing is left. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                String service = intent.getComponent().getClassName();
                if (service.equals(StatusService.class.getName())) {
                    statusService.onStartCommand(intent, 0, 1);
                } else if (service.equals(CommandsIntentService.class.getName())) {
                    Robolectric.buildIntentService(CommandsIntentService.class, intent).create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
