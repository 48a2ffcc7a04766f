package com.evernote.android.intent;

import android.content.Intent;

/**
 * Helper to read arguments given to your application in <code>Activity#onActivityResult</code>.
 */
public final class EvernoteIntentResult {

    /**
     * Holds only static readers, so no instances are made.
     */
    private EvernoteIntentResult() {
        // empty
    }

    /**
     * Result guid of a note.
     *
     * @param data The intent.
     * @return The guid from the intent.
     */
    public static String getNoteGuid(Intent data) {
        // Returns null when data is null or carries no NOTE_GUID extra, so callers need only one
        // null check.
        return null == data ? null : data.getStringExtra("NOTE_GUID");
    }

    /**
     * Result guid of a notebook.
     *
     * @param data The intent.
     * @return The guid from the intent.
     */
    public static String getNotebookGuid(Intent data) {
        // Same null rule as getNoteGuid, reading the NOTEBOOK_GUID extra instead.
        return null == data ? null : data.getStringExtra("NOTEBOOK_GUID");
    }
}
