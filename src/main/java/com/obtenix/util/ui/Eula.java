/*
 * Loads the end-user licence text from assets in the device's language. The available languages
 * are the files in the "eula" asset folder whose names match an entry in eula_config.json. The
 * chosen language is the one whose ISO code equals the default locale's three-letter code, with
 * English as the fallback. Its file eula/eula_<name>.txt is then read in that language's charset.
 * Read and parse failures are logged and return the eula_error_displaying_eula string resource.
 */
package com.obtenix.util.ui;

import android.content.Context;

import com.obtenix.util.Logb;
import com.obtenix.util.R;
import com.obtenix.util.TextTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class Eula {
    /**
     * The config is a JSON array of three-element arrays of the form [name, charset, ISO code].
     * Entries with any other length are skipped.
     */
    public static final String CONFIG_EULA_CHARSETS = "eula_config.json";

    /**
     * This caches the text read by this instance, so later calls on the same instance skip the
     * asset read.
     */
    private String _representation;
    private final Language _language;

    /**
     * Private constructor.
     */
    private Eula(final Language language) {
        if (language == null) {
            throw new IllegalArgumentException("Argument 'language' cannot be null.");
        }
        _language = language;
    }

    private String getTextualRepresentation(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument 'context' cannot be null.");
        }
        if (_representation != null) {
            return _representation;
        }

        Scanner scanner = null;
        try {
            // For example, the language name "german" opens eula/eula_german.txt and decodes it
            // with that language's charset.
            scanner = new Scanner(context.getAssets().open(String.format("eula/eula_%s.txt", _language.getLanguage())), _language.getCharset());
            StringBuilder sb = new StringBuilder();
            while (scanner.hasNextLine()) {
                // Every line, the last one included, gets the platform line separator, so the text
                // ends with one.
                sb.append(scanner.nextLine() + System.getProperty("line.separator"));
            }
            _representation = sb.toString();
            return _representation;
        }
        catch (IOException e) {
            Logb.e(e.getMessage());
            // The error string is not cached, so a later call on the same instance tries the read
            // again.
            return context.getString(R.string.eula_error_displaying_eula);
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

	public static String getEulaText(Context context) {
        String eulaText;
	    List<Language> eulaLanguages = getEulaLanguages(context);
        // The list is null only when listing the asset folder failed. Otherwise it holds at least
        // English.
        if (eulaLanguages != null) {
            // The locale's three-letter code, such as "deu", is compared exactly with each
            // configured ISO code. The first match in list order wins.
            String isoLanguage = Locale.getDefault().getISO3Language();
            Language selectedLanguageForEulaDisplay = null;
            for (Language language : eulaLanguages) {
                if (language.getIsoCode().equals(isoLanguage)) {
                    selectedLanguageForEulaDisplay = language;
                    break;
                }
            }
            if (selectedLanguageForEulaDisplay == null) {
                selectedLanguageForEulaDisplay = Language.getDefaultLanguage();
            }

            Eula eula = new Eula(selectedLanguageForEulaDisplay);
            eulaText = eula.getTextualRepresentation(context);
        }
        else {
            Logb.e("No EULA files found in assets subdirectory.");
            eulaText = context.getString(R.string.eula_error_displaying_eula);
        }
        return eulaText;
	}

    private static Map<String, Language> getConfiguredLanguages(final Context context) {
        try {
            InputStream configStream = context.getAssets().open(CONFIG_EULA_CHARSETS);
            String jsonText = TextTools.readFromStream(configStream);
            JSONArray configArray = new JSONArray(jsonText);
            // The map is keyed by language name, so a duplicate name keeps the last entry.
            Map<String, Language> configuredLanguages = new HashMap<String, Language>(configArray.length());
            for (int i = 0; i < configArray.length(); i++) {
                JSONArray language = configArray.getJSONArray(i);
                if (language.length() == 3) {
                    String languageName = language.getString(0);
                    String charset = language.getString(1);
                    String isoCode = language.getString(2);
                    configuredLanguages.put(languageName, new Language(languageName, charset, isoCode));
                }
            }
            return configuredLanguages;
        } catch (IOException e) {
            Logb.e(e.getMessage());
            return null;
        }
        catch (JSONException e) {
            Logb.e(e.getMessage());
            return null;
        }
    }

	private static List<Language> getEulaLanguages(Context context) {
		try {
			String[] eulas = context.getAssets().list("eula");
			// may be null if the config file cannot be read or parsed
			Map<String, Language> configuredLanguages = getConfiguredLanguages(context);

			// size includes the default language among the number of eula
			// languages
			List<Language> eulaLanguages = new ArrayList<Language>(eulas.length + 1);
			// English goes first, so it is always present as the fallback even without a file or
			// config entry.
			eulaLanguages.add(Language.getDefaultLanguage());

			int underscoreOffset;
			int dotOffset;
			for (String eula : eulas) {
				// For "eula_german.txt" the underscore is at 4 and the dot at 10, so the name is
				// "german".
				underscoreOffset = eula.lastIndexOf('_');
				dotOffset = eula.lastIndexOf('.');
				// A name is taken only when an underscore exists and is not the last character.
				if (underscoreOffset != -1 && underscoreOffset < eula.length() - 1) {
					String languageName = eula.substring(underscoreOffset + 1, dotOffset);
					if (configuredLanguages != null) {
						Language language = configuredLanguages.get(languageName);
						// only add the language when it has a configuration
						if (language != null) {
							if ((language.getLanguage() != Language.getDefaultLanguage().getLanguage())) {
								eulaLanguages.add(language);
							}
						}
					}

				}
			}
			return eulaLanguages;
		} catch (IOException e) {
			Logb.e(e.getMessage());
			return null;
		}
	}

    /**
     * Each language holds the file-name language, its charset name and its three-letter ISO code.
     * The built-in default is English, read as windows-1252 with ISO code "eng".
     */
    private static class Language {
        private static final Language _sEnglish;
        static {
            _sEnglish = new Language("english", "windows-1252", "eng");
        }
        private final String _languageName;
        private final String _charset;
        private final String _isoCode;

        public Language(String languageName, String charset, String isoCode) {
        	_languageName = languageName;
            _charset = charset;
            _isoCode = isoCode;
        }

        public static final Language getDefaultLanguage() {
            return _sEnglish;
        }

        public String getLanguage() {
            return _languageName;
        }

        public String getCharset() {
            return _charset;
        }

        public String getIsoCode() {
            return _isoCode;
        }
    }

}
