/*
 * Runs short sign-in flows chosen by the launching intent's action: picking and authorizing a
 * Google account, starting an Evernote login, or starting a Dropbox login. onCreate checks Google
 * Play Services and then dispatches on the action. Results of the account picker, consent and Play
 * Services screens return through onActivityResult, which moves the Google flow on until AuthTask
 * stores the auth data and the activity finishes. The Dropbox flow instead spans two onResume
 * calls. Every error dialog finishes the activity when dismissed, through the shared sFinish
 * listener.
 */
package com.pelvetor.recorder.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.dropbox.Dropbox;
import com.pelvetor.recorder.cloud.evernote.Evernote;
import com.pelvetor.recorder.cloud.mail.gmail.GmailPreferences;
import com.pelvetor.recorder.cloud.mail.gmail.GoogleAuth;
import com.pelvetor.recorder.events.AccountChanged;
import com.pelvetor.recorder.events.EvernoteAccountChanged;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.preferences.Preferences;

import org.greenrobot.eventbus.EventBus;

public class PermissionsActivity extends Activity implements GoogleAuth.IListener {

  /**
   * Request codes that route each started screen's result to its case in onActivityResult;
   * REQUEST_AUTHORIZATION is also the default code for CMD_REQUEST_INTENT.
   */
  private static final int PICK_ACCOUNT_ACTIVITY = 1000;
  private static final int REQUEST_AUTHORIZATION = 1001;
  private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
  private static final int EVERNOTE_REQUEST_CODE = 14390;

  GoogleAccountCredential mCredential;
  private Dropbox mDropbox;
  /**
   * True between launching the Dropbox login and the next onResume, which is taken as the return
   * from it.
   */
  private boolean mDropboxStarted;

  /**
   * FLAG_ACTIVITY_NEW_TASK lets this launcher be called from a context that is not an Activity.
   */
  public static void pickAccount(Context ctx) {
    Intent i = new Intent(ctx, PermissionsActivity.class);
    i.setAction("CMD_PICK_ACCOUNT");
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(i);
  }

  public static void pickAccountEvernote(Context ctx) {
    Intent i = new Intent(ctx, PermissionsActivity.class);
    i.setAction("CMD_EVERNOTE_AUTH");
    ctx.startActivity(i);
  }

  public static void pickAccountDropbox(Context ctx) {
    Intent i = new Intent(ctx, PermissionsActivity.class);
    i.setAction("CMD_EVERNOTE_DROPBOX");
    ctx.startActivity(i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Credential from the application object; the account chosen in the picker is set on it before
    // authorizing.
    mCredential = App.get().getCredentials();
    setContentView(R.layout.activity_perms);
    // Every action, including the Evernote and Dropbox ones, is only dispatched when Play Services
    // report success; an unrecognised action leaves the activity open with nothing started.
    if (isGooglePlayServicesAvailable()) {
      Intent intent = getIntent();
      if (intent == null)
        authorize();
      else {
        String action = intent.getAction();
        if ("CMD_PICK_ACCOUNT".equals(action)) {
          chooseAccount();
        } else if ("CMD_REQUEST_INTENT".equals(action)) {
          Intent cmd = intent.getParcelableExtra("INTENT");
          // Without a CODE extra the result comes back as REQUEST_AUTHORIZATION, which retries
          // authorization on success.
          int code = intent.getIntExtra("CODE", REQUEST_AUTHORIZATION);
          authorizationRequired(cmd, code);
        } else if ("CMD_EVERNOTE_AUTH".equals(action)) {
          requestEvernote();
        } else if ("CMD_EVERNOTE_DROPBOX".equals(action)) {
          // Only creates the helper; the login itself is started from onResume.
          mDropbox = new Dropbox(this);
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first resume after creation starts the login; the following resume completes it, clears
    // the state and finishes.
    if (mDropbox != null) {
      if (!mDropboxStarted) {
        mDropboxStarted = true;
        mDropbox.login(this);
      } else {
        mDropbox.completeAuth();
        mDropboxStarted = false;
        mDropbox = null;
        finish();
      }
    }
  }

  private void requestEvernote() {
    Evernote evernote = new Evernote(this);
    evernote.login(this);
  }

  private void authorize() {
    // With no account selected the picker runs first, and its result calls back here; otherwise
    // the token work runs off the UI thread in AuthTask.
    if (mCredential.getSelectedAccount() == null) {
      chooseAccount();
    } else {
      AuthTask task = new AuthTask(mCredential, this);
      task.execute();
    }
  }

  private void showMessage(final String message) {
    // Posted to the UI thread so it works when called from a background callback; dismissing the
    // dialog finishes the activity.
    runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(PermissionsActivity.this)
        .setTitle(R.string.app_name)
        .setMessage(message)
        .setOnDismissListener(sFinish)
        .show();
      }
    });
  }

  private void chooseAccount() {
    if (isGooglePlayServicesAvailable()) {
      Intent intent = mCredential.newChooseAccountIntent();
      startActivityForResult(intent, PICK_ACCOUNT_ACTIVITY);
    }
  }

  private boolean isGooglePlayServicesAvailable() {
    boolean available = false;
    int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // A user-recoverable status shows the Play Services fix dialog and returns false; any other
    // non-success status returns false with no dialog.
    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
    } else if (connectionStatusCode == ConnectionResult.SUCCESS) {
      available = true;
    }
    return available;
  }

  public void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Using REQUEST_GOOGLE_PLAY_SERVICES sends the fix screen's result to the matching
        // onActivityResult case.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, PermissionsActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.setOnDismissListener(sFinish);
        dialog.show();
      }
    });
  }

  /**
   * Called from AuthTask.onPostExecute on the UI thread; RESULT_OK is set and the auth data saved
   * before finishing.
   */
  public void onAuthComplete(AuthData authData) {
    setResult(Activity.RESULT_OK);
    GmailPreferences prefs = new GmailPreferences(this);
    prefs.putAuth(authData);
    finish();
  }

  @Override
  public void onAuthError(String error) {
    // The activity stays open until the message dialog is dismissed, which finishes it with this
    // canceled result.
    showMessage(error);
    setResult(Activity.RESULT_CANCELED);
  }

  public void onGPSError(int code) {
    showGooglePlayServicesAvailabilityErrorDialog(code);
  }

  public void authorizationRequired(Intent intent, int requestCode) {
    startActivityForResult(intent, requestCode);
  }

  private DialogInterface.OnDismissListener sFinish = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      finish();
    }
  };


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_GOOGLE_PLAY_SERVICES: {
        // On failure the check runs again before the activity gives up with a canceled result; a
        // successful fix needs nothing here.
        if (resultCode != RESULT_OK) {
          isGooglePlayServicesAvailable();
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
        break;
      }
      case PICK_ACCOUNT_ACTIVITY: {
        // An OK result without extras or without an account name changes nothing; results other
        // than OK and canceled are ignored too.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
          String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
            Preferences pref = new Preferences(this);
            pref.setAccountID(accountName);
            // The new account is announced before authorize() runs, which now takes the AuthTask
            // branch because an account is selected.
            EventBus.getDefault().post(new AccountChanged(accountName));
            authorize();
          }
        } else if (resultCode == RESULT_CANCELED) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
        break;
      }
      case REQUEST_AUTHORIZATION: {
        // Refused consent returns to account choice; granted consent repeats authorize() so
        // AuthTask retries with permission in place.
        if (resultCode != Activity.RESULT_OK) {
          chooseAccount();
        } else {
          authorize();
        }
        break;
      }

      case EVERNOTE_REQUEST_CODE: {
        // Posts whether the login succeeded and finishes either way.
        EventBus.getDefault().post(new EvernoteAccountChanged(resultCode == Activity.RESULT_OK));
        finish();
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Inner class so onPostExecute can call the enclosing activity's onAuthComplete; a null result
   * triggers nothing here.
   */
  public class AuthTask extends AsyncTask<Void, Void, AuthData> {
    final GoogleAccountCredential mCredentials;
    final GoogleAuth.IListener mListener;

    public AuthTask(GoogleAccountCredential credentials, GoogleAuth.IListener listener) {
      mListener = listener;
      mCredentials = credentials;
    }

    @Override
    protected AuthData doInBackground(Void... params) {
      return GoogleAuth.authorise(mCredentials, mListener);
    }

    @Override
    protected void onPostExecute(AuthData param) {
      super.onPostExecute(param);
      if (param != null) {
        onAuthComplete(param);
      }
    }
  }
}
