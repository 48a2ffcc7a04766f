/*
 * Keeps feature preferences consistent with runtime permissions. A fixed table links each
 * preference key in the "global" shared preferences to the permissions its feature needs and to
 * the value meaning off. A preference counts as enabled whenever its stored value differs from
 * that off value. updatePreferences and handleResult write the off value for features whose
 * permissions are missing or were just denied. The request methods ask the system only for
 * permissions not yet granted.
 */
package com.pelvetor.recorder.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Permissions {
	
	/**
	 * The off values here are Boolean false or the String "-1"; isPreferenceEnabled and
	 * disablePreference handle only these two types.
	 */
	private static final PrefPermissions[] sPrefPermissions = {
		new PrefPermissions( "record_calendar_integration", Manifest.permission.READ_CALENDAR, false ),
		new PrefPermissions( "notes_show_notification", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, false ),
		new PrefPermissions( "record_gps_tracks", new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, false ),
		new PrefPermissions("sms_sync_frequency", Manifest.permission.READ_SMS, "-1" ),
		new PrefPermissions("call_recording_enabled", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO}, false ),
		new PrefPermissions( "import_frequency", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, "-1" )
	};
	
	/**
	 * One table row. The single-permission constructor wraps its permission in a one-element
	 * array, so both forms are read the same way.
	 */
	public static class PrefPermissions {
		public String preference;
		public String[] permissions;
		public Object offValue;

		public PrefPermissions(String preference, String permission, Object offVal) {
			this.preference = preference;
			this.permissions = ArrayUtils.toArray(permission);
			this.offValue = offVal;
		}
		
		public PrefPermissions(String preference, String[] permissions, Object offVal) {
			this.preference = preference;
			this.permissions = permissions;
			this.offValue = offVal;
		}
	}
	
	/**
	 * Runs off the main thread on AsyncTask's thread pool. For each enabled preference, a
	 * single missing permission is enough to write its off value. The toast appears only if
	 * something was disabled.
	 */
	public static void updatePreferences(final Context ctx) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean changed = false;
				SharedPreferences prefs = getPreferences( ctx );
				SharedPreferences.Editor edit = null;
				for( final PrefPermissions pp : sPrefPermissions ) {
            		if( !isPreferenceEnabled(prefs, pp) )
            			continue;
                    
            		// if at least one permission is missing, disable pref
                    for (String permission : pp.permissions) {
                    	if ( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(ctx, permission) ) {
                    		// One editor is reused across the loop, so every change is applied
                    		// together below.
                    		edit = disablePreference( ctx, edit, pp );
                    		break;
                    	}
                    }             	
				}
		
                if( edit != null )
                	edit.apply();
                	
                return edit != null ? true : changed;
			}

			@Override
			protected void onPostExecute(Boolean changed) {
				if( changed ) {
                	Toast.makeText( ctx, R.string.permissions_disabled, Toast.LENGTH_LONG ).show();
                }
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * permissions and grantResults must be parallel arrays of equal length. Each denied permission
	 * disables every table preference that lists it; for example, a denied RECORD_AUDIO turns off
	 * both notes_show_notification and call_recording_enabled.
	 */
	public static void handleResult(final Context ctx, final String[] permissions, final int[] grantResults) {
		SharedPreferences.Editor edit = null;
        for (int i = 0; permissions.length != i; i++) {
        	if (PackageManager.PERMISSION_GRANTED != grantResults[i] )
        		for( final PrefPermissions pp : sPrefPermissions )
        			if( ArrayUtils.contains(pp.permissions, permissions[i]) ) {
        				edit = disablePreference(ctx, edit, pp);
        				if( "notes_show_notification".equals(pp.preference) ) {
        					// The off value is applied before App.checkShortcutNotification runs,
        					// so it is already stored by then; the final apply below commits any
        					// other changes.
        					edit.apply();
        					App.checkShortcutNotification(ctx);
        				}
        			}
        }

        if( edit != null )
        	edit.apply();
	}
	
	private static SharedPreferences getPreferences(final Context ctx) {
		return ctx.getSharedPreferences( "global", Context.MODE_PRIVATE );
	}
	
	@SuppressLint("CommitPrefEdits")
	private static SharedPreferences.Editor disablePreference(final Context ctx, SharedPreferences.Editor edit, final PrefPermissions pp) {
		if( edit == null )
			edit = getPreferences(ctx).edit();
		if( pp.offValue instanceof Boolean )
			edit.putBoolean(pp.preference, (Boolean)pp.offValue);
		else
		if( pp.offValue instanceof String )
			edit.putString(pp.preference, (String)pp.offValue );
		return edit;
	}
	
	/**
	 * A missing key reads as the off value and so counts as disabled. call_recording_enabled is
	 * enabled only when stored true; import_frequency is enabled whenever it holds anything but
	 * "-1".
	 */
	private static boolean isPreferenceEnabled(SharedPreferences prefs, PrefPermissions pp) {
		if( pp.offValue instanceof Boolean )
			return (Boolean)pp.offValue != prefs.getBoolean(pp.preference,(Boolean)pp.offValue);
		else
		if( pp.offValue instanceof String )
			return !pp.offValue.equals(prefs.getString(pp.preference, (String)pp.offValue) );
		else
			return false;
	}
	
	/**
	 * Requests the permissions of the preference named key, with request code 0, only while that
	 * preference is enabled; an unknown key does nothing.
	 */
	public static void requestPreferencePermissions(final Activity ctx, final String key) {
		SharedPreferences prefs = getPreferences( ctx );
		for( final PrefPermissions p : sPrefPermissions ) 
			if( p.preference.equals(key) ) {
				if( isPreferenceEnabled(prefs, p) )
					requestPermissions( ctx, p.permissions, 0 );
				break;
			}
	}
	
	public static void requestPermission( final Activity ctx, final String what, final int request ) {
		if( !checkPermission(ctx, what) )
			ActivityCompat.requestPermissions( ctx, ArrayUtils.toArray(what), request );
	}
	
	/**
	 * Drops permissions that are already granted and skips the system request when none remain, so
	 * no prompt appears.
	 */
	public static void requestPermissions( final Activity ctx, final String[] what, final int request ) {
		List<String> toReq = new ArrayList<>();
		for( final String permission : what ) {
			int state = ContextCompat.checkSelfPermission( ctx, permission);
			if( PackageManager.PERMISSION_GRANTED != state ) 
				toReq.add( permission );
		}
		
		if( !toReq.isEmpty() )
			ActivityCompat.requestPermissions( ctx, toReq.toArray(new String[toReq.size()]), request );
	}
	
	/**
	 * Recording needs both the microphone permission and the external-storage write permission.
	 */
	public static boolean canRecord( final Context ctx ) {
		return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) &&
    			PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);		
	}
	
	public static void askRecord( final Activity activity, final int request ) {
		String what[] = {Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		
		requestPermissions(activity, ArrayUtils.toArray(what), request);
	}
	
	public static boolean checkPermission(final Context ctx, final String what ) {
		return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, what);
	}
}
