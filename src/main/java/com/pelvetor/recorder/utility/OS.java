/*
 * Static helpers for an Android app: querying running services, network, device, carrier and
 * battery state through the Context passed in; probing a URL to confirm real internet access;
 * offering a crash report built from a stored stack trace; and deriving file names and paths. The
 * class keeps no state. hasActiveInternetConnection calls isDeviceOnline before any HTTP request.
 * checkCrashReport reads the trace, prefixes it with buildReportHeader and hands it to sendReport.
 * makeUnique splits names with getFileNameNoExtension and getFileExtension.
 */
package com.pelvetor.recorder.utility;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.pelvetor.recorder.Defines;
import com.pelvetor.recorder.model.preferences.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class OS {
	
	/// check if a service is running
	public static boolean IsRunning(Context context, Class<? extends Service> service ) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    
	    if( services != null )
	    {
	        String pkgname = context.getPackageName();
	        String srvname = service.getName();
	        for (int i = 0; i < services.size(); i++) {
	            if (pkgname.equals( services.get(i).service.getPackageName()) && 
	            		srvname.equals( services.get(i).service.getClassName()) ) {
	            	if (services.get(i).started)
	            		return true;
	            }
	        }
	    }
	    
	    return false;
	}
	
	public static boolean isDeviceOnline( Context ctx ) {	
		ConnectivityManager connMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnected();
		
		return connected;
	}
	
	/**
	 * True only if a connected network is reported and a GET to linkName answers HTTP 200. Any
	 * IOException, including a connect timeout of 1500 ms, is logged and gives false. A null
	 * linkName falls back to the probe URL from Preferences. This does network I/O on the calling
	 * thread, so it must not run on the main thread.
	 */
	public static boolean hasActiveInternetConnection( Context context, String linkName ) {
		boolean connected = false;
	    if (isDeviceOnline(context)) {
	        try {
	        	if( linkName == null )
	        		linkName = new Preferences(context).getConnectivityProbeUrl();
	            HttpURLConnection urlc = (HttpURLConnection) (new URL(linkName).openConnection());
	            urlc.setRequestProperty("Connection", "close");
	            urlc.setConnectTimeout(1500); 
	            urlc.connect();
	            connected = (HttpURLConnection.HTTP_OK == urlc.getResponseCode());
	            urlc.disconnect();
	        } catch (IOException e) {
	            Logger.w( "Internet check failed: "+e.getMessage());
	        }
	    }
	    return connected;
	}
	
	/**
	 * True only for a connected active network of Wi-Fi type; no active network, or any other
	 * type, gives false.
	 */
	public static boolean isWiFi( Context context ) {
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) { 
			if( activeNetwork.getType() != ConnectivityManager.TYPE_WIFI )
				result = false;
		} else {
			result = false;
		}
		return result;
	}
	
	public static String getConnectionType( Context context ) {
		String result = null; 
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
			result = activeNetwork.getTypeName();
		return result;
	}
	
	/**
	 * Replaces each backslash, slash, colon, question mark, asterisk, angle bracket and plus sign,
	 * and also the pipe (the pipes inside the class are literal): "a:b|c?" with "_" becomes
	 * "a_b_c_". Because sub is a regex replacement string, a $ or \ in it is treated specially.
	 */
	public static String removeInvalidPathSymbols( String fileName, String sub ) {
		return fileName.replaceAll( "[\\\\|\\/|\\:|\\?|\\*|<|>|\\+]", sub );
	}
	
	/**
	 * Avoids repeating the manufacturer: with manufacturer "Acme", model "Acme X1" stays "Acme X1"
	 * and model "X1" becomes "Acme X1". The prefix test is case-sensitive.
	 */
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return model;
	    } else {
	        return manufacturer + " " + model;
	    }
	}
	
	public static String getNetworkName( Context context ) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		return carrierName;
	}
	
	/**
	 * Returns 0 to 100 while discharging, -1 as a marker while charging or full, and null when
	 * there is no sticky battery broadcast. A null receiver only reads the last sticky intent and
	 * registers nothing.
	 */
	public static Float getBatteryLevel( Context ctx ) {
    	Float batteryLevel = null;
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if( batteryIntent != null ) {
        	int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        	if( BatteryManager.BATTERY_STATUS_CHARGING == status || 
        			BatteryManager.BATTERY_STATUS_FULL == status )
        		batteryLevel = -1f;
        	else {
	            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	            if( scale != 0 )
	            	batteryLevel = (float)(level * 100) / (float)scale;
        	}
        }
        
        return batteryLevel;
	}
	
	/**
	 * Reads a trace from the app's private files (default name stack.trace). If it cannot be read,
	 * the file is deleted and nothing is shown. With keep_file false the file is removed before
	 * the dialog appears, so the same trace is offered only once.
	 */
	public static void checkCrashReport(final Context ctx, String file, boolean keep_file) {
		if( file == null )
			file = "stack.trace";
		String trace = null;
		try (InputStream is = ctx.openFileInput( file )) {
			trace = IOUtils.toString(is, "UTF-8");
		} catch (IOException e) {
			ctx.deleteFile( file );
			return;
		}
		if( !keep_file )
			ctx.deleteFile( file );
		
		StringBuilder sb = buildReportHeader(ctx);
		sb.append(trace);
		final String body = sb.toString();
		sendReport(ctx, body);
	}

	/**
	 * Only the positive button sends: it opens a chooser for an ACTION_SENDTO mailto intent
	 * carrying the report as body text. Cancel just dismisses.
	 */
	private static void sendReport(final Context ctx, final String body) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle("Crash report");
		b.setMessage("Send report?");
		b.setPositiveButton(ctx.getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				Uri uri = Uri.fromParts("mailto", "crash@recorder.example", null);
				sendIntent.putExtra(Intent.EXTRA_TEXT, body);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Pelvetor error report");
				sendIntent.setData( uri );
				ctx.startActivity(Intent.createChooser(sendIntent, "Send via"));			
			}
		});
		
		b.setNegativeButton(ctx.getString(android.R.string.cancel), null);
		b.show();			
	}

	/**
	 * Returns an open builder so the caller can append the trace after the "Report:" line. The
	 * version falls back to <unknown> if the package lookup fails.
	 */
	private static StringBuilder buildReportHeader(Context ctx) {
		String model = getDeviceName();
		PackageInfo pInfo = null;
		String version = "<unknown>";
		try {
			pInfo = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0 );
			if( pInfo != null )
				version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(model).append("\n");
		// The SDK level and codename are joined with no separator, e.g. 28 and REL give 28REL.
		sb.append("OS version: ").append(Build.VERSION.SDK_INT).append(Build.VERSION.CODENAME).append("\n");
		sb.append("Version: ").append( version ).append("\n");
		sb.append("Version tag: ").append(Defines.sVERSION_DATE_TAG).append("\n");
		sb.append("Report:\n");
		return sb;
	}
	
    /**
     * Get the file extension (everything after the dot '.'), if present.
     *
     * @param f     the file
     * @return      the extension, or an empty string if there is no extension
     */
    public static String getFileExtension(File f) {
        return Files.getFileExtension(f.getName());
    }

    /**
     * Get the file name without its extension (everything before the last '.').
     *
     * @param f     the file
     * @return      the name of the file without its extension
     */
    public static String getFileNameNoExtension(File f) {
        return getFileNameNoExtension(f.getName());
    }
    
    /**
     * Everything after the last dot, or an empty string when there is no dot: "a.b.mp3" gives
     * "mp3", "rec" gives "". A null name throws NullPointerException.
     */
    public static String getFileExtension(String fileName) {
        Preconditions.checkNotNull(fileName);
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

    public static String getFileNameNoExtension(String fileName) {
        Preconditions.checkNotNull(fileName);
        return Files.getNameWithoutExtension(fileName);
    }
    
	/**
	 * ext is given without a dot. It replaces the text after the last dot of the absolute path, or
	 * is appended with a dot when the path has none: /x/rec.3gp with m4a gives /x/rec.m4a.
	 */
	public static File setExtension(File file, String ext) {
		String fileName = file.getAbsolutePath();
		int dotIndex = fileName.lastIndexOf('.');
		return (dotIndex == -1) ? new File(fileName + "." + ext) : new File(fileName.substring(0, dotIndex + 1) + ext);
	}
	
	/**
	 * An existing file is returned unchanged only if it does not exist; otherwise a counter from 1
	 * is tried until a name is free. If rec.mp3 and rec_1.mp3 exist, rec_2.mp3 is returned.
	 */
	public static File makeUnique(File file) {
		if( file.exists() ) {
			int cnt = 1;
			String path = file.getParent();
			String fileName = getFileNameNoExtension(file) + "_";
			String ext = "." + getFileExtension(file);
			do {
				file = new File( path, fileName + cnt++ + ext );
			} while( file.exists() );
		}
		return file;
	}
	
	public static boolean ensureDir(File tempDir) {
		return tempDir.exists() || tempDir.mkdirs();
	}
	
	public static boolean isAnyNull(Object... objects) {
		boolean result = false;
		for (Object o : objects) {
			if (o == null) {
				result = true;
				break;
			}
		}

		return result;
	}
}
