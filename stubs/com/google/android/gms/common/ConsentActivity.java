/*
 * Stand-in for the consent screen of Google sign-in (opened through the intent of the
 * UserRecoverableAuthException that GoogleAuthUtil in stubs/ throws): names the account and the
 * scope it asks for. Allow issues a new token for them in AccountManager and returns RESULT_OK;
 * Deny returns RESULT_CANCELED.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class ConsentActivity extends Activity {
    private static final String EXTRA_SCOPE = "scope";

    public static Intent newIntent(Context context, Account account, String scope) {
        return new Intent(context, ConsentActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                .putExtra(EXTRA_SCOPE, scope);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account account = new Account(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        final String scope = getIntent().getStringExtra(EXTRA_SCOPE);
        setTitle("Allow access");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Allow access to " + scope + " for " + account.name + "?");
        layout.addView(text);
        layout.addView(button(android.R.id.button1, "Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is a random UUID stored straight into AccountManager on the device,
                // while in Google sign-in the token is issued by Google's servers.
                AccountManager.get(ConsentActivity.this).setAuthToken(account, scope, UUID.randomUUID().toString());
                setResult(RESULT_OK);
                finish();
            }
        }));
        layout.addView(button(android.R.id.button2, "Deny", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        setContentView(layout);
    }

    private Button button(int id, String label, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(listener);
        return b;
    }
}
