// Stands in for com.iubenda.iab.IubendaCMPChangeListener (consent management library, not served by any
// registry): told when the stored consent changes.
package com.iubenda.iab;

public interface IubendaCMPChangeListener {

    void onConsentChanged();
}
