/*
 * Turns the language code saved by the language screen into a Context whose resources use that
 * locale. applyLocale reads "selected_language" from "app_prefs", maps the code to a Locale and
 * returns a configuration context built from it. As a side effect it also sets the JVM-wide
 * default locale.
 */
package com.mitetro.latest.version.ke;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {

    private LocaleHelper() {}

    /**
     * An empty code, when no language is saved yet, returns the context unchanged, so it keeps its
     * existing configuration.
     */
    public static Context applyLocale(Context context) {

        String langCode = getSavedLanguage(context);

        if (TextUtils.isEmpty(langCode)) {
            return context;
        }

        Locale locale = buildLocale(langCode);
        return updateResources(context, locale);
    }

    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return prefs.getString("selected_language", "");
    }

    /**
     * Only the three regional codes are split into language and country; any other code becomes a
     * language-only locale, so "fa" gives new Locale("fa").
     */
    private static Locale buildLocale(String code) {
        switch (code) {
            case "es_ES":
                return new Locale("es", "ES");
            case "es_MX":
                return new Locale("es", "MX");
            case "pt_BR":
                return new Locale("pt", "BR");
            default:
                return new Locale(code);
        }
    }

    private static Context updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Copies the current configuration, so settings other than the locale are kept. Only the
        // returned context carries the new locale.
        Configuration config = new Configuration(res.getConfiguration());

        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));

        return context.createConfigurationContext(config);
    }
}
