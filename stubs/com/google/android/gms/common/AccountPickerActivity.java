/*
 * Stand-in for the account chooser of Google Play services (opened by AccountPicker in stubs/):
 * lists the device's accounts of the allowed types from AccountManager and returns the picked one
 * as AccountManager.KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE. A single account is returned at once
 * unless AccountPicker asks to prompt, none cancels.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountPickerActivity extends Activity {
    private final List<Account> mAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getIntent().getStringArrayExtra(AccountPicker.EXTRA_ALLOWABLE_ACCOUNT_TYPES);
        ArrayList<Account> allowed = getIntent().getParcelableArrayListExtra(AccountPicker.EXTRA_ALLOWABLE_ACCOUNTS);
        List<String> names = new ArrayList<>();
        for (Account a : AccountManager.get(this).getAccounts()) {
            if ((types == null || Arrays.asList(types).contains(a.type)) && (allowed == null || allowed.contains(a))) {
                mAccounts.add(a);
                names.add(a.name);
            }
        }
        // No matching account cancels at once here, while the chooser in Google Play services
        // offers to add an account instead.
        if (mAccounts.isEmpty() || mAccounts.size() == 1 && !getIntent().getBooleanExtra(AccountPicker.EXTRA_ALWAYS_PROMPT, false)) {
            pick(mAccounts.isEmpty() ? null : mAccounts.get(0));
            return;
        }
        setTitle("Choose an account");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(mAccounts.get(position));
            }
        });
        setContentView(list);
    }

    private void pick(Account account) {
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        }
        finish();
    }
}
