/*
 * Stand-in for Google Play services' AccountPicker (com.google.android.gms.common): the intent it
 * builds opens AccountPickerActivity in stubs/, which lists the device's accounts.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
    static final String EXTRA_ALLOWABLE_ACCOUNTS = "allowableAccounts";
    static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES = "allowableAccountTypes";
    static final String EXTRA_ALWAYS_PROMPT = "alwaysPrompt";

    /**
     * Only the allowable accounts and account types narrow the list; the chooser returns a single
     * candidate at once, unless the caller always prompts and has already selected an account (a
     * new choice after a refused consent), and never adds an account.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent()
                .setClassName(application(), AccountPickerActivity.class.getName())
                .putParcelableArrayListExtra(EXTRA_ALLOWABLE_ACCOUNTS, allowableAccounts)
                .putExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES, allowableAccountTypes)
                .putExtra(EXTRA_ALWAYS_PROMPT, alwaysPromptForAccount && selectedAccount != null);
    }

    /** The caller gives no context, so the running application is asked for it. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
