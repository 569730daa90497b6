/*
 * Callback for a row index chosen in a language list.
 */
package app.onboarding;

public interface LanguageSelectListener {
    void onLanguageSelected(int position);
}
