// Stands in for com.yariksoffice.lingver.Lingver (locale switching library, not served by any registry):
// sets a locale as the default and on the configuration of the given context and of its application, and
// remembers it in the application's SharedPreferences.
package com.yariksoffice.lingver;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Lingver {

    private static final String PREFS = "locale_store";
    private static final String KEY_LOCALE = "language_tag";

    private static Lingver instance;

    private Locale locale;

    private Lingver() {
    }

    public static synchronized Lingver getInstance() {
        if (instance == null) {
            instance = new Lingver();
        }
        return instance;
    }

    public void setLocale(Context context, Locale locale) {
        this.locale = locale;
        Locale.setDefault(locale);
        applyTo(context.getResources(), locale);
        Context app = context.getApplicationContext();
        if (app != null) {
            applyTo(app.getResources(), locale);
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LOCALE, locale.toLanguageTag()).apply();
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyTo(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
