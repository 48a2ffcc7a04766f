package com.evernote.android.intent;

/**
 * Just ignore the properties of the super class.
 */
public class NoArgsIntentBuilder extends IntentBuilder {

    /* package */ NoArgsIntentBuilder(String action) {
        // Passes only the action; the resulting intent carries no extras.
        super(action);
    }
}
