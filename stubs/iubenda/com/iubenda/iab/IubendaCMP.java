// Stands in for com.iubenda.iab.IubendaCMP (consent management library, not served by any registry): keeps
// the user's consent flag, false until accept(); accepting enables every purpose and tells the change
// listeners. The flag is kept in the application's SharedPreferences once a Context has been seen (an
// activity passed in, or a listener that is one), else in memory only. There is no consent screen here:
// askConsent and openTcfPreferences only note the context.
package com.iubenda.iab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class IubendaCMP {

    private static final String PREFS = "consent_store";
    private static final String KEY_GIVEN = "consent_given";

    private static final List<WeakReference<IubendaCMPChangeListener>> listeners = new ArrayList<>();
    private static boolean consentGiven;
    private static SharedPreferences prefs;

    private IubendaCMP() {
    }

    public static synchronized boolean isConsentGiven() {
        return prefs != null ? prefs.getBoolean(KEY_GIVEN, consentGiven) : consentGiven;
    }

    public static boolean isPurposeEnabled(int purposeId) {
        return isConsentGiven();
    }

    public static void askConsent(Activity activity) {
        useContext(activity);
    }

    public static void openTcfPreferences(Activity activity) {
        useContext(activity);
    }

    public static void accept() {
        List<IubendaCMPChangeListener> toTell = new ArrayList<>();
        synchronized (IubendaCMP.class) {
            consentGiven = true;
            if (prefs != null) {
                prefs.edit().putBoolean(KEY_GIVEN, true).apply();
            }
            for (WeakReference<IubendaCMPChangeListener> ref : listeners) {
                IubendaCMPChangeListener listener = ref.get();
                if (listener != null) {
                    toTell.add(listener);
                }
            }
        }
        for (IubendaCMPChangeListener listener : toTell) {
            listener.onConsentChanged();
        }
    }

    public static synchronized void registerChangeListener(IubendaCMPChangeListener listener) {
        if (listener instanceof Context) {
            useContext((Context) listener);
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            IubendaCMPChangeListener known = listeners.get(i).get();
            if (known == null) {
                listeners.remove(i);
            } else if (known == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public static synchronized void unregisterChangeListener(IubendaCMPChangeListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            IubendaCMPChangeListener known = listeners.get(i).get();
            if (known == null || known == listener) {
                listeners.remove(i);
            }
        }
    }

    private static synchronized void useContext(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (store != prefs) {
            // Consent given before any context was seen is written through to the store.
            if (consentGiven && !store.getBoolean(KEY_GIVEN, false)) {
                store.edit().putBoolean(KEY_GIVEN, true).apply();
            }
            prefs = store;
        }
    }
}
