package com.evernote.android.intent;

/**
 * Intent builder for viewing a note.
 */
@SuppressWarnings("UnusedDeclaration")
public class ViewNoteIntentBuilder extends IntentBuilder {

    /* package */ ViewNoteIntentBuilder() {
        // The action is fixed; setNoteGuid selects which note opens.
        super("com.evernote.action.VIEW_NOTE");
    }

    /**
     * Set the note guid of the note you want to view.
     *
     * @param noteGuid The guid of the note you want to view.
     * @return This.
     */
    public ViewNoteIntentBuilder setNoteGuid(String noteGuid) {
        // Uses the same NOTE_GUID key that EvernoteIntentResult.getNoteGuid reads.
        putString("NOTE_GUID", noteGuid);
        return this;
    }

    /**
     * On tablets, you can add a arg specifying the preferred appearance of the note view in the
     * card fragment.
     * If you pass <code>true</code> the card will more likely show the note in fullscreen.
     * If you pass <code>false</code> the card will more likely be in a smaller view next to your
     * notes list.
     * For phones, this property is ignored.
     *
     * @param fullScreen <code>true</code> if the note should more likely show in fullscreen on tablets.
     * @return This.
     */
    public ViewNoteIntentBuilder setFullScreen(boolean fullScreen) {
        // Stored as a boolean extra under FULL_SCREEN; omitting the call leaves the key absent.
        mArgs.putBoolean("FULL_SCREEN", fullScreen);
        return this;
    }
}
