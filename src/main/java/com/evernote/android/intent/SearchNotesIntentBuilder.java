package com.evernote.android.intent;

/**
 * Builder to search for notes.
 */
@SuppressWarnings("UnusedDeclaration")
public final class SearchNotesIntentBuilder extends IntentBuilder {

    /* package */ SearchNotesIntentBuilder() {
        // The action is fixed, so each builder of this type targets only note search.
        super("com.evernote.action.SEARCH_NOTES");
    }

    /**
     * Query for notes.
     *
     * @param query A valid string for searching notes.
     * @return This.
     */
    public SearchNotesIntentBuilder setQuery(String query) {
        // Stored under the lowercase key "query", unlike the upper-case keys used elsewhere.
        putString("query", query);
        return this;
    }
}
