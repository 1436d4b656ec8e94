/*
 * Package-private; its arguments come in the opposite order from OnLanguageChangedListener's.
 */
package com.quadarix.core;

interface OnLanguageChangingListener {
    /**
     * Called before the current language is replaced, with the old language first.
     */
    void onLanguageChanging(String oldLanguage, String newLanguage);
}
