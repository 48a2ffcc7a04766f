/*
 * Finds which entries in a fixed table of other recorder apps are installed, each given by package
 * id, display name and default folder name. getInstalled asks PackageManager about each entry and
 * keeps the matches in table order.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class RecorderDetector {

	private static final RecorderInfo[] sKnownRecorders = new RecorderInfo[] {
		new RecorderInfo( "com.appstar.callrecorder", "Automatic Call Recorder", "CallRecordings"),
		new RecorderInfo( "com.boldbeast.recorder", "Boldbeast Call Recorder", "BBRec"),
		new RecorderInfo( "com.killermobile.totalrecall", "Total Recall Call Recorder", "TotalRecall"),
		new RecorderInfo( "com.nll.acr", "Call Recorder - ACR", "ACRCalls"),
		new RecorderInfo( "com.skvalex.callrecorder", "skvalex Call Recorder", "voix"),
		new RecorderInfo( "polis.app.callrecorder", "C Mobile Call Recorder", "defaultDirectory")
	};
	
	/**
	 * Returns an empty array, never null, when none of the entries is installed.
	 */
	public static RecorderInfo[] getInstalled(Context context) {
		final PackageManager pm = context.getPackageManager();
		final List<RecorderInfo> res = new ArrayList<>( sKnownRecorders.length );
		for( final RecorderInfo ri : sKnownRecorders )
			if( isPackageInstalled( ri.packageID, pm) )
				res.add( ri );
				
		return res.toArray(new RecorderInfo[res.size()]);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, so that exception alone
	 * means not installed.
	 */
	private static boolean isPackageInstalled( String packagename, PackageManager pm) {
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static class RecorderInfo {
		public final String packageID;
		public final String name;
		/**
		 * The folder name as the other app uses it by default; it is not resolved to a path here.
		 */
		public final String defaultDirectory;
		
		public RecorderInfo(final String packageID, final String name, final String defaultDirectory) {
			this.packageID = packageID;
			this.name = name;
			this.defaultDirectory = defaultDirectory;
		}		
	}
	
}
