package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles the application wide language used by the SDK and notifies listeners when it changes.
 */
final class LanguageManager {
    // Singleton Instance
    private static LanguageManager instance = null;
    /**
     * getInstance creates the instance on first use. Calling initialize() directly replaces it,
     * while the static listener lists survive.
     */
    private static boolean initialized = false;

    public static final int UNSET = 0;
    private String currentLanguage = null;
    /** The MPSolution holding the available and default languages */
    private MPSolution solution = null;
    /** Initial language is set to the device default language, and holds a queued language change until it can be applied */
    private String pendingLanguage = null;
    /** Keeps track of whether a queued language change is waiting for QuadaRix to be ready */
    private boolean languageChangePending = false;
    /**
     * Static, so listeners are shared across instances; only reset() clears them.
     */
    private static final ArrayList<OnLanguageChangedListener> changedListeners = new ArrayList<>();
    private static final ArrayList<OnLanguageChangingListener> changingListeners = new ArrayList<>();

    private LanguageManager() {
        // pendingLanguage is always null at this point, so the device language is used, with "en"
        // when it is null.
        String language = this.hasPendingLanguage() ? this.getPendingLanguage() : Locale.getDefault().getLanguage();
        this.pendingLanguage = language;

        if (language == null) {
            language = "en";
            this.pendingLanguage = "en";
        }

        // No solution exists yet, so this always ends up queued as a pending language rather than
        // applied.
        this.setLanguage(language);
    }

    /**
     * Gets the LanguageManager instance and initializes a new one, if necessary.
     * @return The LanguageManager singleton instance
     */
    static LanguageManager getInstance() {
        if (!LanguageManager.initialized) {
            initialize();
        }
        return instance;
    }

    private boolean hasPendingLanguage() {
        return pendingLanguage != null;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static void initialize() {
        instance = new LanguageManager();
        MPDebugLog.LogI("d2", "Initialized a new LanguageManager");
        initialized = true;
    }

    /**
     * Find out what language is used at the moment by the SDK.
     * @return The current language, else the pending language, else "en".
     */
    final String getCurrentLanguage() {
        // Fallback chain: current language, then pending language, then "en".
        String language = this.currentLanguage;
        if (language == null) {
            language = this.pendingLanguage;
            if (language == null) {
                language = "en";
            }
        }
        return language;
    }

    /**
     * Finds out what the default language on the current loaded solution is.
     * @return The default language of the solution. Otherwise null if no solution is set or it has no default language.
     */
    final String getDefaultLanguage() {
        if (this.solution == null) {
            MPDebugLog.LogW("d2", "Solution has not been set on the MPLanguageManager - No default language");
            return null;
        }
        return this.solution.getDefaultLanguage();
    }

    /**
     * Get a list of all the currently available languages for the MPSolution
     * @return A list of available languages  - null if nothing has been set
     */
    final List<String> getAvailableLanguages() {
        if (this.solution == null) {
            MPDebugLog.LogW("d2", "Solution has not been set on the MPLanguageManager - No available languages");
            return null;
        }

        return this.solution.getAvailableLanguages() != null ? Collections.unmodifiableList(this.solution.getAvailableLanguages()) : null;
    }

    /**
     * Searches through the list of available languages of the solution
     * @return True if the language is found in the list of available languages
     */
    private boolean isLanguageAvailable(String language) {

        // Codes shorter than two characters are rejected before the solution is consulted. The
        // match is case-insensitive.
        if (language.length() < 2) {
            MPDebugLog.LogW("d2", "Language format not valid");
            return false;
        }
        if (this.solution == null || this.solution.getAvailableLanguages() == null) {
            return false;
        }

        for (String lang : this.solution.getAvailableLanguages()) {
            if (language.equalsIgnoreCase(lang)) {
                return true;
            }
        }
        MPDebugLog.LogW("d2", "Language not available for solution");
        return false;
    }

    /**
     * Sets the application wide language.
     *
     * @param language The ISO 639 alpha-2 language code of the application wide language.
     * @return True if the language got set. False if it is not available or the change was queued.
     */
    final boolean setLanguage(String language) {
        // Returns false when the change is only queued, even though it may be applied later.
        return this.changeLanguage(this.currentLanguage, language);
    }

    void applyPendingLanguage() {
        if (this.pendingLanguage == null) {
            return;
        }
        // Fallback order: pending language if available, else the solution default, else "en".
        // E.g. pending "xx" with default "de" applies "de".
        boolean available = false;
        if (this.solution != null) {
            available = this.isLanguageAvailable(this.pendingLanguage);
        }

        if (available) {
            this.changeLanguage(this.currentLanguage, this.pendingLanguage);
        } else if (this.solution != null && this.solution.getDefaultLanguage() != null) {
            this.changeLanguage(this.currentLanguage, this.solution.getDefaultLanguage());
        } else {
            this.changeLanguage(this.currentLanguage, "en");
        }
    }


    /**
     * Sets the currently available solution on the language manager.
     */
    final void setSolution(MPSolution solution) {
        this.solution = solution;
        // The solution must be non-null. A language that is already current is never changed here.
        if (this.solution.getDefaultLanguage() != null && this.currentLanguage == null && this.pendingLanguage == null) {
            this.changeLanguage(null, this.solution.getDefaultLanguage());
        } else if (this.currentLanguage == null && this.pendingLanguage != null) {
            this.applyPendingLanguage();
        }
    }

    final void reset() {
        this.solution = null;
        this.pendingLanguage = null;
        this.currentLanguage = null;
        changedListeners.clear();
        changingListeners.clear();
    }

    /**
     * Tries to set the desired language configuration based on a given language code.
     * If QuadaRix is not ready or no solution is set, the language is queued as a pending language.
     * @return True if the language code is unchanged or valid and available for the current MPSolution - False otherwise
     */
    private boolean changeLanguage(String oldLanguage, String newLanguage) {
        boolean success = true;
        // Same language (ignoring case) is a no-op that returns true.
        if (oldLanguage == null || !oldLanguage.equalsIgnoreCase(newLanguage)) {
            MPDebugLog.LogI("d2", "Is Synchronizing : " + QuadaRix.isSynchronizingContent() + " Has solution: " + (this.solution != null));
            // Queued while isSynchronizingContent() reports true or no solution is set.
            if (QuadaRix.isSynchronizingContent() || this.solution == null) {
                this.pendingLanguage = newLanguage;
                success = false;
                MPDebugLog.LogI("d2", "Queing a language change: " + newLanguage);
                // Only the first queued change registers a ready callback; later ones just replace
                // pendingLanguage.
                if (!this.languageChangePending) {
                    this.languageChangePending = true;
                    QuadaRix.addOnQuadaRixReadyListener(error -> {
                        this.onSyncFinished(newLanguage, error);
                    });
                }
            } else {
                // With no current language yet, listeners get the pending language as the old one.
                if (this.pendingLanguage != null && oldLanguage == null) {
                    oldLanguage = this.pendingLanguage;
                    this.pendingLanguage = newLanguage;
                }

                // Locale.ROOT keeps lowercasing independent of the device locale.
                String downcasedLanguage = newLanguage.toLowerCase(java.util.Locale.ROOT);
                if (this.isLanguageAvailable(downcasedLanguage)) {
                    // Changing listeners run before currentLanguage is replaced; changed listeners
                    // run after, with the arguments in (new, old) order.
                    for (OnLanguageChangingListener changingListener : changingListeners) {
                        if (changingListener != null) {
                            changingListener.onLanguageChanging(oldLanguage, downcasedLanguage);
                        }
                    }
                    this.currentLanguage = downcasedLanguage;
                    Locale currentLocale = new Locale(downcasedLanguage);
                    this.pendingLanguage = null;

                    for (OnLanguageChangedListener changedListener : changedListeners) {
                        if (changedListener != null) {
                            changedListener.onLanguageChanged(downcasedLanguage, oldLanguage);
                        }
                    }
                } else {
                    MPDebugLog.LogW("d2", "Language wasn't changed due to invalid language");
                    return false;
                }
            }
        }
        return success;
    }

    private void onSyncFinished(String queuedLanguage, MIError error) {
        // The language queued last is applied, unless a load applied it meanwhile (pendingLanguage
        // is then null); the language this callback was registered with may be an older one.
        if (this.pendingLanguage != null) {
            this.changeLanguage(this.currentLanguage, this.pendingLanguage);
        }

        // Clearing the flag lets the next queued change register a new ready callback.
        this.languageChangePending = false;
    }


    final void addLanguageChangingListener(OnLanguageChangingListener changingListener) {
        if (!changingListeners.contains(changingListener)) {
            changingListeners.add(changingListener);
        }
    }


    final void addLanguageChangedListener(OnLanguageChangedListener changedListener) {
        if (!changedListeners.contains(changedListener)) {
            changedListeners.add(changedListener);
        }
    }

    final String getPendingLanguage() {
        return pendingLanguage;
    }


}
