/*
 * Package-private, so only code in com.quadarix.core can implement it.
 */
package com.quadarix.core;

interface OnLanguageChangedListener {
    /**
     * Called after the current language was replaced, with the new language first.
     */
    void onLanguageChanged(String newLanguage, String oldLanguage);
}
