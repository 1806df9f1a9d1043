package de.welvavan.zeta2mobile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.Method;

import java.io.File;

/**
 * The folder on the external storage where files are saved.
 */
public class SaveToFolder extends File {

   private static final String DOCUMENTS_DIRECTORY_FALLBACK_PATH = "Documents";

   public static final String SHARED_PREFS_KEY = "saveToFolder";

   private static final String UNCONFIRMED_SAVE_TO_FOLDER_KEY = "SaveToFolder.unconfirmedSaveToFolder";

   public SaveToFolder(Context context) {
      super(Environment.getExternalStorageDirectory(), getRelativePathFromContext(context));
   }

   /**
    * Filters the given String to stay only valid characters for directory names.
    * <p>
    * Runs of whitespace and control characters collapse into one space, leading and trailing ones are
    * dropped. Characters not allowed in directory names are replaced with an underscore.
    * </p>
    *
    * @param input
    * @return The cleaned String
    */
   private static String filterUserInput(String input) {
      Method.begin(input);
      try {
         final StringBuilder output = new StringBuilder(input.length());
         boolean lastInput = false, hasInput = false;
         for (int cursor = 0; cursor < input.length(); ) {
            int codePoint = input.codePointAt(cursor);
            cursor += Character.charCount(codePoint);
            switch (codePoint) {
               case '\u0000':
               case '\u0001':
               case '\u0002':
               case '\u0003':
               case '\u0004':
               case '\u0005':
               case '\u0006':
               case '\u0007':
               case '\u0008':
               case '\u0009':
               case '\n':
               case '\u000B':
               case '\f':
               case '\r':
               case '\u000E':
               case '\u000F':
               case '\u0010':
               case '\u0011':
               case '\u0012':
               case '\u0013':
               case '\u0014':
               case '\u0015':
               case '\u0016':
               case '\u0017':
               case '\u0018':
               case '\u0019':
               case '\u001A':
               case '\u001B':
               case '\u001C':
               case '\u001D':
               case '\u001E':
               case '\u001F':
               case ' ':
               case '\u007F':
               case '\u0080':
               case '\u0081':
               case '\u0082':
               case '\u0083':
               case '\u0084':
               case '\u0085':
               case '\u0086':
               case '\u0087':
               case '\u0088':
               case '\u0089':
               case '\u008A':
               case '\u008B':
               case '\u008C':
               case '\u008D':
               case '\u008E':
               case '\u008F':
               case '\u0090':
               case '\u0091':
               case '\u0092':
               case '\u0093':
               case '\u0094':
               case '\u0095':
               case '\u0096':
               case '\u0097':
               case '\u0098':
               case '\u0099':
               case '\u009A':
               case '\u009B':
               case '\u009C':
               case '\u009D':
               case '\u009E':
               case '\u009F':
               case '\u1680': // OGHAM SPACE MARK
               case '\u180E': // MONGOLIAN VOWEL SEPARATOR
               case '\u2000': // EN QUAD
               case '\u2001': // EM QUAD
               case '\u2002': // EN SPACE
               case '\u2003': // EM SPACE
               case '\u2004': // THREE-PER-EM SPACE
               case '\u2005': // FOUR-PER-EM SPACE
               case '\u2006': // SIX-PER-EM SPACE
               case '\u2007': // FIGURE SPACE
               case '\u2008': // PUNCTUATION SPACE
               case '\u2009': // THIN SPACE
               case '\u200A': // HAIR SPACE
               case '\u2028': // LINE SEPARATOR
               case '\u2029': // PARAGRAPH SEPARATOR
               case '\u202F': // NARROW NO-BREAK SPACE
               case '\u205F': // MEDIUM MATHEMATICAL SPACE
               case '\u3000': // IDEOGRAPHIC SPACE
                  if (hasInput) lastInput = true;
                  break;
               case '"':
               case '\'':
               case '*':
               case ':':
               case '<':
               case '>':
               case '?':
               case '\\':
               case '|':
                  if (lastInput) {
                     output.append(' ');
                     lastInput = false;
                  }
                  output.append('_');
                  hasInput = true;
                  break;
               default:
                  if (lastInput) {
                     output.append(' ');
                     lastInput = false;
                  }
                  output.appendCodePoint(codePoint);
                  hasInput = true;
            }
         }
         return Method.end(output.toString());
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the default for the path to files being written.
    *
    * @param context
    * @param withUnconfirmedValue Whether to check for a temporary value that was not saved via ok-button in the dialog
    * @return The path of the folder for saved files, relative to the external storage
    */
   public static String getDefault(Context context, boolean withUnconfirmedValue) {
      Method.begin(context, withUnconfirmedValue);
      try {
         if (withUnconfirmedValue) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.contains(UNCONFIRMED_SAVE_TO_FOLDER_KEY)) {
               return Method.end(sharedPreferences.getString(UNCONFIRMED_SAVE_TO_FOLDER_KEY, null));
            }
         }

         final StringBuilder path = new StringBuilder();
         path.append(getDocumentsPath());
         if (path.charAt(path.length() - 1) != File.separatorChar) {
            path.append(File.separatorChar);
         }
         path.append(context.getString(R.string.application_label));
         path.append(File.separatorChar);
         return Method.end(path.toString());
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the path of the Documents directory, relative to the external storage.
    *
    * @return The path
    */
   private static String getDocumentsPath() {
      Method.begin();
      try {
         String documentsPath;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            documentsPath = getRelativePath(documentsDirectory.getAbsolutePath(),
                                            Environment.getExternalStorageDirectory().getAbsolutePath());
         } else {
            documentsPath = DOCUMENTS_DIRECTORY_FALLBACK_PATH;
         }
         return Method.end(documentsPath);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets an OnDismissListener that keeps the given EditText's text as unconfirmed value on dismiss,
    * as long as no folder has been saved yet.
    *
    * @param context
    * @param saveToFolderText
    * @return The listener
    */
   public static DialogInterface.OnDismissListener getKeepTemporaryValueOnDismissListener(final Context context,
                                                                                          final EditText saveToFolderText) {
      Method.begin(context, saveToFolderText);
      try {
         return Method.end(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               Method.begin(dialog);
               try {
                  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                  if (!sharedPreferences.contains(SaveToFolder.SHARED_PREFS_KEY)) {
                     sharedPreferences.edit().
                                            putString(SaveToFolder.UNCONFIRMED_SAVE_TO_FOLDER_KEY,
                                                      saveToFolderText.getText().toString()).
                                            commit();
                  }
                  Method.end();
               } catch (RuntimeException e) {
                  throw Method.failed(e);
               }
            }
         });
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the relative path to the storage.
    *
    * @return A string describing the path to this SaveToFolder, without the leading external storage
    * part
    */
   private String getRelativePath() {
      Method.begin();
      try {
         String relativePath = getRelativePath(getAbsolutePath(),
                                               Environment.getExternalStorageDirectory().getAbsolutePath());
         return Method.end(relativePath);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the relative path from the given absolute path and its prefix.
    *
    * @param absolutePath
    * @param externalStoragePath
    * @return the mentioned relative path
    */
   private static String getRelativePath(String absolutePath, String externalStoragePath) {
      Method.begin(absolutePath, externalStoragePath);
      try {
         if (absolutePath.startsWith(externalStoragePath)) {
            final int pathLength = externalStoragePath.length();
            if (absolutePath.length() == pathLength) {
               return Method.end("");
            }
            return Method.end(absolutePath.substring(pathLength + 1));
         } else {
            return Method.end(absolutePath);
         }
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the default for the relative path (from <code>Environment.getExternalStorageDirectory()</code>) to files being saved.
    *
    * @param context
    * @return the path
    */
   private static String getRelativePathFromContext(Context context) {
      Method.begin(context);
      try {
         String saveToFolder = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFS_KEY, "");
         saveToFolder = saveToFolder == null || saveToFolder.length() < 1
                        ? getDefault(context, false)
                        : saveToFolder;
         return Method.end(saveToFolder);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Sets the folder into the preference and, where needed, into the SharedPreferences.
    *
    * @param context
    * @param saveToFolderPreference
    * @param folder
    * @param needSave
    */
   public static void setLocation(Context context, EditTextPreference saveToFolderPreference, String folder,
                                  boolean needSave) {
      Method.begin(context, saveToFolderPreference, folder, needSave);
      try {
         String cleanedString = filterUserInput(folder);

         while (cleanedString.startsWith(File.separator) && cleanedString.length() > 1) {
            cleanedString = cleanedString.substring(1);
            needSave = true;
         }
         if (!cleanedString.endsWith(File.separator)) {
            cleanedString += File.separator;
            needSave = true;
         }

         if (saveToFolderPreference != null) {
            saveToFolderPreference.setSummary(cleanedString);
            saveToFolderPreference.setText(cleanedString);
         }
         if (needSave && context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(SaveToFolder.SHARED_PREFS_KEY,
                           cleanedString);
            if (sharedPreferences.contains(SaveToFolder.UNCONFIRMED_SAVE_TO_FOLDER_KEY)) {
               edit.remove(SaveToFolder.UNCONFIRMED_SAVE_TO_FOLDER_KEY);
            }
            edit.commit();
         }
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Tells whether this SaveToFolder directory is an inner child directory of the external storage's Documents directly.
    *
    * @return Whether this is a Documents folder
    */
   public boolean isInDocumentsDirectory() {
      Method.begin();
      try {
         return Method.end(getRelativePath().startsWith(getDocumentsPath() + File.separator));
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Loads this SaveToFolder into <code>saveToFolderText</code>.
    *
    * @param saveToFolderText
    */
   public void loadInto(EditTextPreference saveToFolderText) {
      Method.begin(saveToFolderText);
      try {
         setLocation(null, saveToFolderText, getRelativePath(), false);
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

}
