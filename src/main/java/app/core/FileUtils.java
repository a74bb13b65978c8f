package app.core;

/**
 * File, dialog, upload and formatting helpers shared by the screens.
 */
public abstract class FileUtils {
    // --- core (ChatClient, login, application) ---

    // --- main screen ---

    // --- chat ---

    // --- notes, galleries, cloud files, sharing ---

    // --- groups ---

    // --- media and downloads ---

    // --- push and calls ---
}
