/*
 * Holds one set of scan and save settings and converts it between Android intent extras, shared
 * preferences, a Bundle, a JSON object and a string map. Each source has its own constructor and
 * each target its own put or to method. All of them use the same key names, so data written by one
 * writer is read back by the matching reader. Only the JSON constructor checks values, through the
 * package-private setters and the fixed value sets. Every method wraps its body in Method.begin
 * and Method.end, and rethrows any RuntimeException as whatever Method.failed returns.
 */
package de.welvavan.zeta2mobile.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.Method;

import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ZetaConfig {

    /**
     * Every representation uses these names as keys: extras, preference entries, bundle entries,
     * JSON members and map keys. If one is renamed, data already stored under the old name can no
     * longer be found by any reader.
     */
    private static final String BRIGHTNESS_KEY = "Brightness";
    private static final String COLOR_MODE_KEY = "ColorMode";
    private static final String DOCUMENT_PROCESSING_KEY = "DocumentProcessing";
    private static final String FILE_FORMAT_KEY = "FileFormat";
    private static final String MULTIPAGE_KEY = "Multipage";
    /**
     * This key is package-visible, unlike the other keys, so other classes in this package can
     * refer to the first OCR language entry by the same name.
     */
    static final String OCR_FIRST_LANGUAGE_KEY = "OCRLanguage";
    private static final String OCR_SECOND_LANGUAGE_ENGLISH_KEY = "SecondLanguageEnglish";
    private static final String PAGE_MODE_KEY = "PageMode";
    private static final String RESOLUTION_KEY = "ScannerResolution";
    private static final String SEARCHABLE_KEY = "SearchablePDF";

    /**
     * setBrightness enforces these inclusive bounds. The Intent, preferences and Bundle
     * constructors do not check them.
     */
    private static final short MAX_BRIGHTNESS = 15;
    private static final short MIN_BRIGHTNESS = -15;

    /**
     * The setters test membership exactly and case-sensitively, so "rgb24" is rejected. These sets
     * contain no null, so a null argument is rejected too.
     */
    private static final Set<String> COLOR_MODE_VALUES =
        new HashSet<String>(Arrays.asList("RGB24", "GRAY8", "BW1", "BW1PLUS"));

    private static final Set<String> DOCUMENT_PROCESSING_VALUES =
        new HashSet<String>(Arrays.asList("Auto", "Book", "Magazine", "Office", "RingFile",
                "StapledDocuments", "Simple", "Off"));

    private static final Set<String> FILE_FORMAT_VALUES =
        new HashSet<String>(Arrays.asList("PDF", "JPG", "TIF", "PDFiHQC", "PNG"));

    private static final Set<String> OCR_FIRST_LANGUAGE_VALUES =
        new HashSet<String>(Arrays.asList("Afaan", "Afrikaans", "Albanian", "Arabic", "Asturian",
            "Aymara", "Azeri_Latin", "Balines", "Basque", "Belrusian", "Bemba", "Bikol", "Bislama",
            "Bosnian_Cyrillic", "Bosnian_Latin", "Brazilian", "Breton", "Bulgarian", "Catalan",
            "Chamorro", "Chinese_Simplified", "Chinese_Traditional", "Corsican", "Croatian",
            "Czech", "Danish", "Dutch", "English", "Esperanto", "Estonian", "Faeroese", "Farsi",
            "Fijian", "Finnish", "French", "Frisian", "Friulian", "Galician", "Ganda", "German",
            "Greek", "Greenlandic", "Haitian_Creole", "Hani", "Hiligaynon", "Hungarian", "Icelandic",
            "Ido", "Ilocano", "Indonesian", "Interlingua", "Irish_Gaelic", "Italian", "Japanese",
            "Javanese", "Kapampangan", "Kazakh", "Kicongo", "Kinyarwanda", "Korean", "Kurdish",
            "Latin", "Latvian", "Lithuanian", "Luba", "Luxemb", "Macedonian", "Madurese",
            "Malagasy", "Malay", "Maltese", "Manx", "Maori", "Mayan", "Mexican", "Minankabaw",
            "Mongol", "Nahuatl", "None", "Norwegian", "Nyanja", "Nynorsk", "Papiamento",
            "Pidgin_nigeria", "PidginEnglish", "Polish", "Portuguese", "Provencal", "Quechua",
            "Rhaeto_Roman", "Romanian", "Rundi", "Russian", "Samoan", "Sardinian", "Scottish_Gaelic",
            "Serbian", "Serbian_Latin", "Shona", "Slovak", "Slovenian", "Somali", "Sotho", "Spanish",
            "Sundanese", "Swahili", "Swedish", "Swiss_German", "Tagalog", "Tahitian", "Tatar", "Tetum",
            "Tongan", "Tswana", "Turkish", "Turkmen", "Ukrainian", "Uzbek_Latin", "Waray", "Welsh",
            "Wolof", "Xhosa", "Zapotec", "Zulu"));

    /**
     * hasUnsupportedOcrSecondLanguageEnglish uses this subset of the first-language values to
     * reject the English second-language option.
     */
    private static final Set<String> LANGUAGES_USING_CHINESE_CHARACTERS =
            new HashSet<String>(Arrays.asList("Chinese_Simplified", "Chinese_Traditional", "Japanese",
                    "Korean"));

    private static final Set<String> PAGE_MODE_VALUES =
        new HashSet<String>(Arrays.asList("Split", "Left", "Right", "Full", "KeySelect"));

    /**
     * Resolution is stored as text in preferences and in the map. Formatting 300 gives "Dpi300",
     * and parsing "Dpi300" from position 0 gives back the string "300" as argument 0.
     */
    private static final MessageFormat RESOLUTION_FORMAT = new MessageFormat("Dpi{0}");

    /**
     * The elements are boxed as Short, so setResolution's contains call, which autoboxes its short
     * argument to Short, can match them. Boxed Integers would never be equal.
     */
    private static final Set<Short> RESOLUTION_VALUES =
        new HashSet<Short>(Arrays.asList((short) 150, (short) 200, (short) 300, (short) 400,
                (short) 600));

    private short brightness;

    private String colorMode;

    private String documentProcessing;

    private String fileFormat;

    /**
     * The Bundle, intent, preferences and map writers call booleanValue or toString on this field.
     * It must therefore be non-null when they run, and every constructor sets it through
     * Logical.valueOf.
     */
    private Logical multipage;

    private String ocrFirstLanguage;

    private boolean ocrSecondLanguageEnglish;

    private String pageMode;

    private short resolution;

    private boolean searchable;

    /**
     * No value is validated here. A missing extra yields 0 for the shorts, false for the booleans
     * and null for the strings. This constructor reads back what putAsExtras writes.
     */
    public ZetaConfig(Intent intent) {
        Method.begin(intent);
        try {
            this.brightness = intent.getShortExtra(ZetaConfig.BRIGHTNESS_KEY, (short) 0);
            this.colorMode = intent.getStringExtra(ZetaConfig.COLOR_MODE_KEY);
            this.documentProcessing = intent.getStringExtra(ZetaConfig.DOCUMENT_PROCESSING_KEY);
            this.fileFormat = intent.getStringExtra(ZetaConfig.FILE_FORMAT_KEY);
            this.multipage = Logical.valueOf(intent.getBooleanExtra(ZetaConfig.MULTIPAGE_KEY, false));
            this.ocrFirstLanguage = intent.getStringExtra(ZetaConfig.OCR_FIRST_LANGUAGE_KEY);
            this.ocrSecondLanguageEnglish =
                intent.getBooleanExtra(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY, false);
            this.pageMode = intent.getStringExtra(ZetaConfig.PAGE_MODE_KEY);
            this.resolution = intent.getShortExtra(ZetaConfig.RESOLUTION_KEY, (short) 0);
            this.searchable = intent.getBooleanExtra(ZetaConfig.SEARCHABLE_KEY, false);
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Every string entry is required: stringFromPreferences throws MissingResourceException,
     * tagged with the setting's title resource id, when one is absent. Brightness is stored as
     * decimal text, so a non-numeric value fails in Short.parseShort. Values are not
     * range-checked.
     */
    public ZetaConfig(SharedPreferences preferences) {
        Method.begin(preferences);
        try {
            // putToPreferences writes brightness as a string, so it is parsed here rather than
            // read with getInt. For example, "-3" becomes -3.
            this.brightness =
                Short.parseShort(ZetaConfig.stringFromPreferences(preferences,
                        ZetaConfig.BRIGHTNESS_KEY, R.string.settings_scan_brightness_title));
            this.colorMode =
                ZetaConfig.stringFromPreferences(preferences, ZetaConfig.COLOR_MODE_KEY,
                    R.string.settings_scan_colorMode_title);
            this.documentProcessing =
                ZetaConfig.stringFromPreferences(preferences, ZetaConfig.DOCUMENT_PROCESSING_KEY,
                    R.string.settings_scan_documentProcessing_title);
            this.fileFormat =
                ZetaConfig.stringFromPreferences(preferences, ZetaConfig.FILE_FORMAT_KEY,
                    R.string.settings_save_fileFormat_title);
            // Booleans are stored natively and default to false when the entry is absent, so they
            // never raise the missing-setting error.
            this.multipage = Logical.valueOf(preferences.getBoolean(ZetaConfig.MULTIPAGE_KEY, false));
            this.ocrFirstLanguage =
                ZetaConfig.stringFromPreferences(preferences, ZetaConfig.OCR_FIRST_LANGUAGE_KEY,
                    R.string.settings_scan_OCRFirstLanguage_title);
            this.ocrSecondLanguageEnglish =
                preferences.getBoolean(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY, false);
            this.pageMode =
                ZetaConfig.stringFromPreferences(preferences, ZetaConfig.PAGE_MODE_KEY,
                    R.string.settings_scan_pageMode_title);
            // The entry holds the formatted form, such as "Dpi300", which resolutionOf turns back
            // into 300. A bare "300" fails to parse and becomes an IllegalArgumentException.
            this.resolution =
                ZetaConfig.resolutionOf(ZetaConfig.stringFromPreferences(preferences,
                        ZetaConfig.RESOLUTION_KEY, R.string.settings_scan_resolution_title));
            this.searchable = preferences.getBoolean(ZetaConfig.SEARCHABLE_KEY, false);
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * This mirrors toBundle. Absent keys come back as 0, null or false from the Bundle getters
     * rather than failing, and no value is checked.
     */
    public ZetaConfig(Bundle bundle) {
        Method.begin(bundle);
        try {
            this.brightness = bundle.getShort(ZetaConfig.BRIGHTNESS_KEY);
            this.colorMode = bundle.getString(ZetaConfig.COLOR_MODE_KEY);
            this.documentProcessing = bundle.getString(ZetaConfig.DOCUMENT_PROCESSING_KEY);
            this.fileFormat = bundle.getString(ZetaConfig.FILE_FORMAT_KEY);
            this.multipage = Logical.valueOf(bundle.getBoolean(ZetaConfig.MULTIPAGE_KEY));
            this.ocrFirstLanguage = bundle.getString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY);
            this.ocrSecondLanguageEnglish = bundle.getBoolean(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY);
            this.pageMode = bundle.getString(ZetaConfig.PAGE_MODE_KEY);
            this.resolution = bundle.getShort(ZetaConfig.RESOLUTION_KEY);
            this.searchable = bundle.getBoolean(ZetaConfig.SEARCHABLE_KEY);
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Only this source is validated, through the setters. An unknown name or an out-of-range
     * number throws IllegalArgumentException. Every key is required: a missing or mistyped one
     * raises JSONException, which is also rethrown as IllegalArgumentException.
     */
    public ZetaConfig(JSONObject json) {
        Method.begin(json);
        try {
            try {
                // The cast keeps only the low 16 bits of the int, so 65537 becomes 1 before
                // setBrightness checks the range, while 16 stays 16 and is rejected.
                this.setBrightness((short) json.getInt(ZetaConfig.BRIGHTNESS_KEY));
                this.setColorMode(json.getString(ZetaConfig.COLOR_MODE_KEY));
                this.setDocumentProcessing(json.getString(ZetaConfig.DOCUMENT_PROCESSING_KEY));
                this.setFileFormat(json.getString(ZetaConfig.FILE_FORMAT_KEY));
                // Multipage is read as a JSON string rather than a boolean, and Logical.valueOf
                // parses it.
                this.multipage = Logical.valueOf(json.getString(ZetaConfig.MULTIPAGE_KEY));
                this.setOCRFirstLanguage(json.getString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY));
                this.ocrSecondLanguageEnglish = json.getBoolean(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY);
                this.setPageMode(json.getString(ZetaConfig.PAGE_MODE_KEY));
                // Resolution uses the same "Dpi300" text form as in preferences. It is parsed
                // first and then checked against the allowed set, so "Dpi250" parses but is
                // rejected.
                this.setResolution(ZetaConfig.resolutionOf(json.getString(ZetaConfig.RESOLUTION_KEY)));
                this.searchable = json.getBoolean(ZetaConfig.SEARCHABLE_KEY);
            }
            catch (JSONException exception) {
                // JSONException is checked, so it is wrapped here. A missing or mistyped member
                // then reaches the outer handler like any other invalid value.
                throw new IllegalArgumentException(exception.getMessage(), exception);
            }
            // This runs only after every field has been assigned. Any failure above leaves the
            // object unconstructed.
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * For resolution 600 the result is "Dpi600". The short is boxed into the argument array and
     * formatted as a number by MessageFormat.
     */
    private String formatResolution() {
        Method.begin();
        try {
            return Method.end(ZetaConfig.RESOLUTION_FORMAT.format(new Object[] { this.resolution }));
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * The text is parsed from index 0. "Dpi300" gives the argument array ["300"], which yields
     * 300. The result is not checked against RESOLUTION_VALUES here; only the JSON path checks it,
     * through setResolution.
     */
    private static short resolutionOf(String string) {
        Method.begin(string);
        try {
            try {
                // Text without the "Dpi" prefix makes parse return null, so indexing it throws
                // NullPointerException. Text with non-numeric digits, such as "DpiX", fails in
                // Short.valueOf. Both cases are turned into IllegalArgumentException below.
                final Short shortValue =
                    Short.valueOf((String) ZetaConfig.RESOLUTION_FORMAT.parse(string, new ParsePosition(0))[0]);
                return Method.end(shortValue).shortValue();
            }
            catch (NullPointerException | ArrayIndexOutOfBoundsException | ClassCastException |
                    NumberFormatException exception) {
                throw new IllegalArgumentException(exception.getMessage(), exception);
            }
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Reads a string setting that must be present. The id names the setting's title string and
     * only labels the failure.
     */
    private static String
            stringFromPreferences(SharedPreferences preferences, String key, int id) {
        Method.begin(preferences, key, id);
        try {
            final String string = preferences.getString(key, null);
            if (string == null) {
                // The exception's message is the resource id as a decimal string, and its class
                // name and key identify the absent entry, so a caller can report which setting
                // needs a value.
                throw new MissingResourceException(Integer.toString(id),
                        ZetaConfig.class.getSimpleName(), key);
            }
            return Method.end(string);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        // Compares every field. The string fields and multipage use null-safe equality, because
        // the Intent and Bundle constructors can leave them null. This keeps equals consistent
        // with hashCode, which uses the same fields.
        Method.begin(other);
        try {
            if (this == other) {
                return Method.end(true);
            }
            if (other == null) {
                return Method.end(false);
            }
            if (!(other instanceof ZetaConfig)) {
                return Method.end(false);
            }
            final ZetaConfig that = (ZetaConfig) other;
            if (this.brightness != that.brightness) {
                return Method.end(false);
            }
            if (this.colorMode == null) {
                if (that.colorMode != null) {
                    return Method.end(false);
                }
            }
            else if (!this.colorMode.equals(that.colorMode)) {
                return Method.end(false);
            }
            if (this.documentProcessing == null) {
                if (that.documentProcessing != null) {
                    return Method.end(false);
                }
            }
            else if (!this.documentProcessing.equals(that.documentProcessing)) {
                return Method.end(false);
            }
            if (this.fileFormat == null) {
                if (that.fileFormat != null) {
                    return Method.end(false);
                }
            }
            else if (!this.fileFormat.equals(that.fileFormat)) {
                return Method.end(false);
            }
            if (this.multipage == null) {
                if (that.multipage != null) {
                    return Method.end(false);
                }
            }
            else if (!this.multipage.equals(that.multipage)) {
                return Method.end(false);
            }
            if (this.ocrFirstLanguage == null) {
                if (that.ocrFirstLanguage != null) {
                    return Method.end(false);
                }
            }
            else if (!this.ocrFirstLanguage.equals(that.ocrFirstLanguage)) {
                return Method.end(false);
            }
            if (this.ocrSecondLanguageEnglish != that.ocrSecondLanguageEnglish) {
                return Method.end(false);
            }
            if (this.pageMode == null) {
                if (that.pageMode != null) {
                    return Method.end(false);
                }
            }
            else if (!this.pageMode.equals(that.pageMode)) {
                return Method.end(false);
            }
            // The last two fields are primitives, so one combined comparison ends the chain.
            return Method.end(this.resolution == that.resolution && this.searchable == that.searchable);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }

    }

    /**
     * Returns null when the config came from an intent or Bundle that had no file format entry.
     */
    public String getFileFormat() {
        Method.begin();
        try {
            return Method.end(this.fileFormat);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * True only when English is requested as second language and the first language is in
     * LANGUAGES_USING_CHINESE_CHARACTERS. Japanese with the flag set gives true, German with the
     * flag set gives false, and a null first language gives false because the set holds no null.
     */
    public boolean hasUnsupportedOcrSecondLanguageEnglish() {
        Method.begin();
        try {
            return Method.end(this.ocrSecondLanguageEnglish
                    && ZetaConfig.LANGUAGES_USING_CHINESE_CHARACTERS.contains(this.ocrFirstLanguage));
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 scheme over the same fields as equals, so equal configs
        // hash alike. Null strings contribute 0, booleans contribute 1231 or 1237, and int
        // overflow simply wraps.
        Method.begin();
        try {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.brightness;
            result = prime * result +
                (this.colorMode == null ? 0 : this.colorMode.hashCode());
            result = prime * result +
                (this.documentProcessing == null ? 0 : this.documentProcessing.hashCode());
            result = prime * result +
                (this.fileFormat == null ? 0 : this.fileFormat.hashCode());
            result = prime * result +
                (this.multipage == null ? 0 : this.multipage.hashCode());
            result = prime * result +
                (this.ocrFirstLanguage == null ? 0 : this.ocrFirstLanguage.hashCode());
            result = prime * result +
                (this.ocrSecondLanguageEnglish ? 1231 : 1237);
            result = prime * result +
                (this.pageMode == null ? 0 : this.pageMode.hashCode());
            result = prime * result + this.resolution;
            result = prime * result + (this.searchable ? 1231 : 1237);
            return Method.end(result);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }

    }

    /**
     * True for the raster formats JPG, PNG and TIF. False for PDF, PDFiHQC, any other value and
     * null.
     */
    public boolean isProducingImages() {
        Method.begin();
        try {
            // A switch on a null String throws NullPointerException, so the null case must be
            // handled before the switch.
            if (this.fileFormat == null) {
                return Method.end(false);
            }
            switch (this.fileFormat) {
                case "JPG":
                case "PNG":
                case "TIF": {
                    return Method.end(true);
                }
                default: {
                    return Method.end(false);
                }
            }
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * The fields are short, so the short overload of putExtra is chosen, which the getShortExtra
     * calls in the Intent constructor need. Null strings are stored as null extras and come back
     * as null.
     */
    public void putAsExtras(Intent intent) {
        Method.begin(intent);
        try {
            intent.putExtra(ZetaConfig.BRIGHTNESS_KEY, this.brightness);
            intent.putExtra(ZetaConfig.COLOR_MODE_KEY, this.colorMode);
            intent.putExtra(ZetaConfig.DOCUMENT_PROCESSING_KEY, this.documentProcessing);
            intent.putExtra(ZetaConfig.FILE_FORMAT_KEY, this.fileFormat);
            intent.putExtra(ZetaConfig.MULTIPAGE_KEY, this.multipage.booleanValue());
            intent.putExtra(ZetaConfig.OCR_FIRST_LANGUAGE_KEY, this.ocrFirstLanguage);
            intent.putExtra(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY, this.ocrSecondLanguageEnglish);
            intent.putExtra(ZetaConfig.PAGE_MODE_KEY, this.pageMode);
            intent.putExtra(ZetaConfig.RESOLUTION_KEY, this.resolution);
            intent.putExtra(ZetaConfig.SEARCHABLE_KEY, this.searchable);
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * All changes go into one editor and are committed together. commit writes synchronously,
     * before this method returns.
     */
    public void putToPreferences(SharedPreferences preferences) {
        Method.begin(preferences);
        try {
            final SharedPreferences.Editor editor = preferences.edit();
            // Brightness is written as text because the preferences constructor reads it with
            // getString and parses it.
            editor.putString(ZetaConfig.BRIGHTNESS_KEY, Short.toString(this.brightness));
            // Passing null to putString removes the entry. A null field therefore makes a later
            // preferences constructor throw MissingResourceException for that key.
            editor.putString(ZetaConfig.COLOR_MODE_KEY, this.colorMode);
            editor.putString(ZetaConfig.DOCUMENT_PROCESSING_KEY, this.documentProcessing);
            editor.putString(ZetaConfig.FILE_FORMAT_KEY, this.fileFormat);
            editor.putBoolean(ZetaConfig.MULTIPAGE_KEY, this.multipage.booleanValue());
            editor.putString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY, this.ocrFirstLanguage);
            editor.putBoolean(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY,
                this.ocrSecondLanguageEnglish);
            editor.putString(ZetaConfig.PAGE_MODE_KEY, this.pageMode);
            // The resolution is written as "Dpi300" rather than 300, which is the form
            // resolutionOf expects when it is read back.
            editor.putString(ZetaConfig.RESOLUTION_KEY, this.formatResolution());
            editor.putBoolean(ZetaConfig.SEARCHABLE_KEY, this.searchable);
            editor.commit();
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * The bounds are inclusive: -15 and 15 are accepted, while 16 or -16 throw an
     * IllegalArgumentException without a message.
     */
    void setBrightness(short brightness) {
        Method.begin(brightness);
        try {
            if (brightness < ZetaConfig.MIN_BRIGHTNESS || brightness > ZetaConfig.MAX_BRIGHTNESS) {
                throw new IllegalArgumentException();
            }
            this.brightness = brightness;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Accepts only RGB24, GRAY8, BW1 or BW1PLUS. Anything else, including null, leaves the field
     * unchanged and throws.
     */
    void setColorMode(String colorMode) {
        Method.begin();
        try {
            if (!ZetaConfig.COLOR_MODE_VALUES.contains(colorMode)) {
                throw new IllegalArgumentException();
            }
            this.colorMode = colorMode;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    void setDocumentProcessing(String documentProcessing) {
        Method.begin(documentProcessing);
        try {
            if (!ZetaConfig.DOCUMENT_PROCESSING_VALUES.contains(documentProcessing)) {
                throw new IllegalArgumentException();
            }
            this.documentProcessing = documentProcessing;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    void setFileFormat(String fileFormat) {
        Method.begin(fileFormat);
        try {
            if (!ZetaConfig.FILE_FORMAT_VALUES.contains(fileFormat)) {
                throw new IllegalArgumentException();
            }
            this.fileFormat = fileFormat;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Accepts only names in OCR_FIRST_LANGUAGE_VALUES. That list includes "None", so no OCR
     * language is still a valid choice.
     */
    void setOCRFirstLanguage(String ocrFirstLanguage) {
        Method.begin(ocrFirstLanguage);
        try {
            if (!ZetaConfig.OCR_FIRST_LANGUAGE_VALUES.contains(ocrFirstLanguage)) {
                throw new IllegalArgumentException();
            }
            this.ocrFirstLanguage = ocrFirstLanguage;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Any boolean is accepted. Whether the flag suits the first language is not checked here;
     * hasUnsupportedOcrSecondLanguageEnglish reports that combination.
     */
    public void setOcrSecondLanguageEnglish(final boolean ocrSecondLanguageEnglish) {
        Method.begin(ocrSecondLanguageEnglish);
        try {
            this.ocrSecondLanguageEnglish = ocrSecondLanguageEnglish;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    void setPageMode(String pageMode) {
        Method.begin(pageMode);
        try {
            if (!ZetaConfig.PAGE_MODE_VALUES.contains(pageMode)) {
                throw new IllegalArgumentException();
            }
            this.pageMode = pageMode;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * For example, 300 is stored, while 250 throws and leaves the previous value in place.
     */
    void setResolution(short resolution) {
        Method.begin(resolution);
        try {
            if (!ZetaConfig.RESOLUTION_VALUES.contains(resolution)) {
                throw new IllegalArgumentException();
            }
            this.resolution = resolution;
            Method.end();
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Creates a new Bundle that the Bundle constructor can read back. putShort is used so that
     * getShort finds the two short fields under their keys.
     */
    public Bundle toBundle() {
        Method.begin();
        try {
            final Bundle bundle = new Bundle();
            bundle.putShort(ZetaConfig.BRIGHTNESS_KEY, this.brightness);
            bundle.putString(ZetaConfig.COLOR_MODE_KEY, this.colorMode);
            bundle.putString(ZetaConfig.DOCUMENT_PROCESSING_KEY, this.documentProcessing);
            bundle.putString(ZetaConfig.FILE_FORMAT_KEY, this.fileFormat);
            bundle.putBoolean(ZetaConfig.MULTIPAGE_KEY, this.multipage.booleanValue());
            bundle.putString(ZetaConfig.OCR_FIRST_LANGUAGE_KEY, this.ocrFirstLanguage);
            bundle.putBoolean(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY, this.ocrSecondLanguageEnglish);
            bundle.putString(ZetaConfig.PAGE_MODE_KEY, this.pageMode);
            bundle.putShort(ZetaConfig.RESOLUTION_KEY, this.resolution);
            bundle.putBoolean(ZetaConfig.SEARCHABLE_KEY, this.searchable);
            return Method.end(bundle);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

    /**
     * Every value becomes a string: brightness in decimal, booleans as "true" or "false", and
     * resolution as "Dpi300". Null string fields stay null values in the HashMap. Multipage is
     * rendered by Logical's toString.
     */
    public Map<String, String> toMap() {
        Method.begin();
        try {
            final Map<String, String> map = new HashMap<String, String>();
            map.put(ZetaConfig.BRIGHTNESS_KEY, Short.toString(this.brightness));
            map.put(ZetaConfig.COLOR_MODE_KEY, this.colorMode);
            map.put(ZetaConfig.DOCUMENT_PROCESSING_KEY, this.documentProcessing);
            map.put(ZetaConfig.FILE_FORMAT_KEY, this.fileFormat);
            map.put(ZetaConfig.MULTIPAGE_KEY, this.multipage.toString());
            map.put(ZetaConfig.OCR_FIRST_LANGUAGE_KEY, this.ocrFirstLanguage);
            map.put(ZetaConfig.OCR_SECOND_LANGUAGE_ENGLISH_KEY,
                Boolean.toString(this.ocrSecondLanguageEnglish));
            map.put(ZetaConfig.PAGE_MODE_KEY, this.pageMode);
            map.put(ZetaConfig.RESOLUTION_KEY, this.formatResolution());
            map.put(ZetaConfig.SEARCHABLE_KEY, Boolean.toString(this.searchable));
            return Method.end(map);
        }
        catch (RuntimeException exception) {
            throw Method.failed(exception);
        }
    }

}
