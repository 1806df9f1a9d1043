/*
 * Checks the settings screen, the OCR language list, auto-sending a changed scan setting and the
 * help screen, driving each one through the host from SessionBase. The pick helper fills a
 * detached menu through the screen's own onCreateOptionsMenu and fires one item, so each menu is
 * tested without an action bar. Stored values are read back from the default shared preferences
 * and checked again on a freshly launched screen.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.settings.SettingsActivity;
import de.welvavan.zeta2mobile.transfer.HelpActivity;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

import java.text.Collator;
import java.util.Arrays;

import org.junit.Test;

public class SettingsAndHelpTest extends SessionBase {

    /** Picks the menu item as the action bar would and gives the screen that opens. */
    Activity pick(StatusServiceBindingActivity activity, int item) {
        // The PopupMenu only supplies an empty Menu, and its null anchor is never shown; the
        // activity fills that menu with the same items the action bar would get.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        // findItem gives null when the screen adds no item with that id, so the id must belong to
        // this screen's menu.
        activity.onOptionsItemSelected(menu.findItem(item));
        return host.next(activity);
    }

    @Test
    public void settingsScreenShowsFiltersAndStoresTheFolder() {
        ConnectByQRCodeActivity qr = host.launch(ConnectByQRCodeActivity.class);
        // Removing the key makes the summary show the default folder rather than a stored one.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove("saveToFolder").commit();
        SettingsActivity settings = (SettingsActivity) pick(qr, R.id.settingsMenuItem);
        EditTextPreference folder = (EditTextPreference) settings.findPreference("saveToFolder");
        assertEquals("Documents/Zeta2 Mobile/", folder.getSummary().toString());

        // Calling the listener directly acts as if the user had typed this value. Traced: trimmed,
        // the leading slash dropped, the run of two spaces and the tab each become one space, each
        // of *, ?, : and " becomes an underscore, and a trailing slash is added.
        folder.getOnPreferenceChangeListener().onPreferenceChange(folder, "  /my  *folder?:\t\"x\"  ");
        assertEquals("my _folder__ _x_/", PreferenceManager.getDefaultSharedPreferences(host.app).getString("saveToFolder", null));
        assertEquals("my _folder__ _x_/", folder.getSummary().toString());
        // A fresh screen has to read the folder back from the preferences, which shows the value
        // was stored and not just shown.
        SettingsActivity again = host.launch(SettingsActivity.class);
        assertEquals("my _folder__ _x_/", again.findPreference("saveToFolder").getSummary().toString());
    }

    @Test
    public void ocrLanguagesAreSortedByNameAndTheLanguageIsStored() {
        SettingsActivity settings = host.launch(SettingsActivity.class);
        ListPreference ocr = (ListPreference) settings.findPreference("OCRLanguagePreference");
        CharSequence[] names = ocr.getEntries();
        CharSequence[] sorted = names.clone();
        Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so the check only needs the names to be in
        // alphabetical order.
        collator.setStrength(Collator.PRIMARY);
        Arrays.sort(sorted, (a, b) -> collator.compare(a.toString(), b.toString()));
        assertTrue(Arrays.equals(sorted, names));

        int german = Arrays.asList(names).indexOf("German");
        // The entry value is an id that differs from the display name, while the preferences keep
        // the name.
        String id = ocr.getEntryValues()[german].toString();
        assertNotEquals("German", id);
        ocr.getOnPreferenceChangeListener().onPreferenceChange(ocr, id);
        assertEquals("German", PreferenceManager.getDefaultSharedPreferences(host.app).getString("OCRLanguage", null));
        // The list keeps the id as its own value, but OCRLanguage holds the name.
        assertEquals(id, ocr.getValue());
        assertEquals("German", ((ListPreference) host.launch(SettingsActivity.class).findPreference("OCRLanguagePreference")).getEntry());
    }

    @Test
    public void changedScanSettingIsSentWithAutoSend() throws Exception {
        session();
        host.passTime(4096);
        SettingsActivity settings = host.launch(SettingsActivity.class);
        // The auto-send flag is set before the resolution changes, so the change is made with it
        // on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("autoSendScanSettings", true).commit();
        ((ListPreference) settings.findPreference("ScannerResolution")).setValue("Dpi600");
        // Running pending work lets the changed setting reach the scanner before the check.
        host.run();
        assertEquals("Dpi600", scanner.getSettings().getString("ScannerResolution"));
    }

    @Test
    public void helpOpensFromEveryMenuAndShowsLinkedText() {
        ConnectManuallyActivity manual = host.launch(ConnectManuallyActivity.class);
        assertTrue(pick(manual, R.id.helpMenuItem) instanceof HelpActivity);
        HelpActivity help = (HelpActivity) pick(host.launch(ConnectByQRCodeActivity.class), R.id.helpMenuItem);
        TextView text = help.findViewById(R.id.help_viewer);
        // The help text opens with the app name.
        assertTrue(text.getText().toString().startsWith("Zeta2 Mobile"));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The first link span must exist, or links[0] throws; it carries the help page address.
        assertEquals("https://www.example.org/zeta2mobile/help", links[0].getURL());
        // LinkMovementMethod is what makes the spans react to taps.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // The third menu comes from the screen of a running session.
        assertTrue(pick(session(), R.id.helpMenuItem) instanceof HelpActivity);
    }
}
