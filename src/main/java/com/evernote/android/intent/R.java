package com.evernote.android.intent;

public final class R {
}
