/*
 * Opens the launcher screen and reports it without a device. It resolves the activity class from
 * the package manager's launch intent and runs it through create to resume. Then it prints the
 * screen's name, its title, the text of each visible leaf view, each menu title and any dialog
 * still showing. Last, it draws the window's decor view into a PNG under target.
 */
package de.welvavan.zeta2mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the manifest's launcher activity in Robolectric (the host), prints what the
 * screen shows and writes a picture of it to target/launcher-screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The package manager gives the manifest's launcher entry; with no launcher, launch is
        // null and the next line throws.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass fails unless the launcher is an AppCompatActivity, which getSupportActionBar
        // below needs.
        Class<? extends AppCompatActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Running pending work first lets dialogs that open at start appear in the report.
        host.run();
        System.out.println("Screen: " + launcher.getSimpleName());
        // Non-breaking spaces become normal ones and the title is trimmed before printing.
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle().toString().replace('\u00a0', ' ').trim());
        print(activity.findViewById(android.R.id.content));
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu:   " + menu.getItem(i).getTitle());
        }
        // Null when no alert dialog was created; isShowing leaves out one that was already
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is missing; it must exist before the run.
        try (FileOutputStream png = new FileOutputStream("target/launcher-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Picture: target/launcher-screen.png");
    }

    /**
     * Depth first: a view that is not visible hides its whole subtree, and only TextView leaves
     * print.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            // Button extends TextView, so the Button test picks the label inside the TextView
            // branch.
            System.out.println((view instanceof Button ? "Button: " : "Text:   ") + ((TextView) view).getText());
        }
    }
}
