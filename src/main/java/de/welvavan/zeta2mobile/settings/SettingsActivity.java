/*
 * Shows the app's preference screen from the preferences XML and wires two entries to custom
 * handling. The save-to folder entry is filled from SaveToFolder, and every edit goes through
 * setSaveToFolder, which hands the location to SaveToFolder. The OCR language list is re-sorted by
 * display name in the device locale. That breaks the original pairing of names and values, so a
 * map from positional id to real language value is kept, and the chosen language is written under
 * ZetaConfig.OCR_FIRST_LANGUAGE_KEY. Each method wraps its work in Method.begin and Method.end and
 * passes failures through Method.failed.
 */
package de.welvavan.zeta2mobile.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.Method;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SettingsActivity extends PreferenceActivity {

  public static final String AUTO_SEND_SCAN_SETTINGS_KEY = "autoSendScanSettings";
  public static final String OCR_LANGUAGE_PREFERENCE_ID = "OCRLanguagePreference";

  private EditTextPreference saveToPreference;

  
  
  /**
   * mkdirs returns false when the folder already exists, so the isDirectory check accepts that
   * case; only a path that can be neither created nor found as a directory raises IOException.
   */
  public static File getSaveToFolder(Context context) throws IOException {
    Method.begin(context);
    try {
      File result = new SaveToFolder(context);
      if (!result.mkdirs() && !result.isDirectory()) {
        throw new IOException("Cannot create directory " + result);
      }
      return Method.end(result);
    } catch (IOException e) {
      throw Method.failed(e);
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  
  
  /**
   * Its only caller in this class is the save-to change listener, which passes needSave as true.
   */
  private void setSaveToFolder(String filename, boolean needSave) {
    Method.begin(filename, needSave);
    try {
      SaveToFolder.setLocation(this, saveToPreference, filename, needSave);
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  
  
  // Die Liste der Sprachen haengen von der lokalen Sprache des Android ab und nicht von ihrer Bedeutung.
  // Aus diesem Grunde wird die Liste nach den Sprachen sortiert.
  @SuppressWarnings("deprecation")
  private void sortOCRLanguages() {
    
    Method.begin();
    try {
      ListPreference ocrLang = (ListPreference) findPreference(OCR_LANGUAGE_PREFERENCE_ID);
      CharSequence[] entryValues = ocrLang.getEntryValues();
      CharSequence[] names = new CharSequence[entryValues.length];

      // Sortieren der moeglichen Sprachen nach den Namen
      Map<String, String> lang2Id = new HashMap<String, String>((int)Math.ceil(((double)entryValues.length) / 0.75));
      Collator coll = Collator.getInstance(getResources().getConfiguration().locale);
      coll.setStrength(Collator.PRIMARY);
      // Keys compare at primary strength, so case and accents do not affect the order, and
      // iterating the TreeMap yields names in alphabetical order for the current locale.
      Map<String, String> entries = new TreeMap<String, String>(coll);
      Iterator<CharSequence> itEntryValues = Arrays.asList(entryValues).iterator();
      // getEntries and getEntryValues are parallel arrays, so each name is paired with the value
      // at the same index.
      for (CharSequence entry : Arrays.asList(ocrLang.getEntries())) {
        entries.put(entry.toString(), itEntryValues.next().toString());
      }

      // Ermitteln der Id mit der Sprache
      String languageName = PreferenceManager.getDefaultSharedPreferences(this).getString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY, null);
      
      // setzen der Auswahl.
      Iterator<Entry<String, String>> itEntries = entries.entrySet().iterator();
      // Sorted names are matched to the original values by position. For example, with names
      // German and English and values de and en, slot 0 shows English with id de, and lang2Id maps
      // de to en.
      for (int i = 0; i<entryValues.length; i++) {
        Entry<String, String> entry = itEntries.next();
        names[i] = entry.getKey();
        String lang = entry.getValue();
        String id = entryValues[i].toString();
        if (lang.equals(languageName)) {
          // Selects the slot that now shows the stored language, so the list opens on the previous
          // choice.
          ocrLang.setValue(id);
        }
        lang2Id.put(id, lang);
      }
      
      // die Sortierte Liste wird eingesetzt. 
      ocrLang.setEntries(names);
      
      // Beim Aendern der Sprache wird jetzt die Sprache gesetzt und nicht mehr ihre ID.
      ocrLang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Method.begin(preference, newValue);
          try {
            ((ListPreference)preference).setValue((String)newValue);
            // The preference keeps the positional id, while OCR_FIRST_LANGUAGE_KEY stores the real language
            // value.
            PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY,lang2Id.get(newValue)).commit();
            // Returning false stops the framework from storing newValue itself.
            return Method.end(false);
          } catch (RuntimeException e) {
            throw Method.failed(e);
          }          
        }
      });
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }  
  
  
  
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Method.begin(savedInstanceState);
    try {
      super.onCreate(savedInstanceState);
  
      addPreferencesFromResource(R.xml.preferences);
      saveToPreference = (EditTextPreference) findPreference(SaveToFolder.SHARED_PREFS_KEY);
      // Loads the current folder into the text field before the listener is attached.
      new SaveToFolder(this).loadInto(saveToPreference);
      saveToPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Method.begin(preference, newValue);
          try {
            setSaveToFolder((String) newValue, true);
            // Returning false leaves storing to setSaveToFolder instead of the framework.
            return Method.end(false);
          } catch (RuntimeException e) {
            throw Method.failed(e);
          }
        }
      });
  
      
      // Must run after addPreferencesFromResource, since it looks up the OCR list loaded from the
      // XML.
      sortOCRLanguages();
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }


}
