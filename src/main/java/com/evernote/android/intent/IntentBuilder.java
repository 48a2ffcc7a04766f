package com.evernote.android.intent;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the builders: an action plus the extras the subclasses put.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class IntentBuilder {

    protected final Bundle mArgs = new Bundle();
    private final String mAction;

    /* package */ IntentBuilder(String action) {
        mAction = action;
    }

    protected void putString(String key, String value) {
        mArgs.putString(key, value);
    }

    /**
     * A new intent on every call, carrying a copy of the extras.
     */
    public Intent create() {
        return new Intent(mAction).putExtras(mArgs);
    }
}
