/*
 * Static view and notification helpers: setting label text with matching visibility, moving focus
 * off a view, hiding the keyboard, confirmation dialogs, switching ViewSwitcher children with or
 * without animation, locating text and views, and formatting durations and byte sizes.
 * displayError builds a default intent that reopens MainActivity with the error in a bundle, then
 * hands it to displayNotification. The only state is the static counter displayNotification uses
 * for notification ids.
 */
package com.pelvetor.recorder.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;

import java.text.DecimalFormat;

public abstract class UI {

	public static void setText(View v, int lblId, final String text) {
		TextView lbl = (TextView) v.findViewById( lblId );
		setText(text, lbl);
	}
	public static void setText(Activity v, int lblId, final String text) {
		TextView lbl = (TextView) v.findViewById( lblId );
		setText(text, lbl);
	}

	/**
	 * Null text shows as empty, and an empty label is set to GONE so it takes no layout space. A
	 * label id that is not found is ignored.
	 */
	private static void setText(final String text, TextView lbl) {
		if( lbl != null ) {
			final String s = text==null?"":text;
			lbl.setText(s);
			lbl.setVisibility( 0 != s.length() ? View.VISIBLE : View.GONE );
		}
	}
 
	/**
	 * Walks from view's parent up to the root and, at each ancestor, asks every focusable child
	 * other than view to take focus. Each successful request replaces the previous one, so focus
	 * ends on the last child that accepts it.
	 */
	public static void releaseFocus(View view) {
		for( ViewParent parent = view.getParent(); parent != null; parent = parent.getParent() ) {
			if( parent instanceof ViewGroup ) {
				ViewGroup group = (ViewGroup)parent;
				for(int i=0;i<group.getChildCount();i++) {
					View child = group.getChildAt(i);
					if( child == view )
						continue;
					if( child.isFocusable() )
						child.requestFocus();
				}
			}
		}
	}
	
	public static void hideKeyboard(final Activity activity) {
		if(activity != null)	{
			InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			if(view==null)
				view = new View(activity); //give dummy
				
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}	
	
    /**
     * Only OK calls handler; Cancel passes null and just dismisses. title and icon are resource
     * ids.
     */
    public static void askUser( final Context ctx, DialogInterface.OnClickListener handler, final int title, final int icon){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(title);
        alertDialog.setIcon(icon);

        alertDialog.setPositiveButton(android.R.string.ok, handler);
        alertDialog.setNegativeButton(android.R.string.cancel, null );

        alertDialog.show();
    }

	/**
	 * Does nothing when to_show is already displayed. Without animation, the in and out animations
	 * are removed for this switch and then restored, so later animated switches still use them.
	 */
	public static void toggle(ViewSwitcher sw, int to_show, boolean animate) {
		if( to_show == sw.getDisplayedChild() )
			return;
		if( animate ) {
			sw.setDisplayedChild( to_show );
		} else {
			Animation inAnimation = sw.getInAnimation();
			Animation outAnimation = sw.getOutAnimation();
			sw.setInAnimation(null);
			sw.setOutAnimation(null);
			sw.setDisplayedChild( to_show );
			sw.setInAnimation(inAnimation);
			sw.setOutAnimation(outAnimation);
		}
	}
	
	/**
	 * Returns the screen rectangle of the text from start to endOff. Its height is that of start's
	 * line, shifted by the view's screen y. left adds the view's screen x, the compound left
	 * padding and start's x, minus the horizontal scroll; right is left plus the x distance to
	 * endOff. tv must already be laid out.
	 */
	public static Rect getWordBounds(final TextView tv, int start, int endOff) {
	    Rect parentTextViewRect = new Rect();

	    // Initialize values for the computing of clickedText position
	    Layout textViewLayout = tv.getLayout();

	    float startXCoordinatesOfClickedText = textViewLayout.getPrimaryHorizontal(start);
	    float endXCoordinatesOfClickedText  = textViewLayout.getPrimaryHorizontal(endOff);

	    int currentLineStartOffset = textViewLayout.getLineForOffset(start);
	    int currentLineEndOffset = textViewLayout.getLineForOffset(endOff);

	    textViewLayout.getLineBounds(currentLineStartOffset, parentTextViewRect);

	    int[] parentTextViewLocation = {0, 0};
	    tv.getLocationOnScreen(parentTextViewLocation);

	    parentTextViewRect.left+= parentTextViewLocation[0] + tv.getCompoundPaddingLeft()-tv.getScrollX() + startXCoordinatesOfClickedText;
	    parentTextViewRect.right = (int) (parentTextViewRect.left + endXCoordinatesOfClickedText - startXCoordinatesOfClickedText);
	    parentTextViewRect.top+= parentTextViewLocation[1];
	    parentTextViewRect.bottom+= parentTextViewLocation[1];
	    
	    return parentTextViewRect;
	}
	
	/**
	 * Takes milliseconds and drops the fraction: 3725000 ms is 3725 s, shown as 1:02:05.
	 */
	public static String formatTime( final long time ) {
		return DateUtils.formatElapsedTime(time/1000);
	}
	
	/**
	 * Minutes do not roll into hours: 3725000 ms gives 62:05.
	 */
	public static String formatTimeMMSS( final long timeMS ) {
		return String.format("%02d:%02d", timeMS/1000L/60L, (timeMS/1000L)%60L);
	}
	
	/**
	 * Picks the 1024-based unit from the integer part of log base 1024, capped at TB. For 1536
	 * that log is about 1.06, so the unit is KB and the result is "1.5 KB"; 1023 gives "1,023 B"
	 * with locale grouping. Zero or negative sizes return "0".
	 */
	public static String formatSize(long size) {
		if( size <= 0 )
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		digitGroups = Math.min(digitGroups, units.length-1);
		return new DecimalFormat("#,##0.#")
				.format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}	
	
	public static String ERROR_BUNDLE_KEY = "error";
	public static String ERROR_BUNDLE_TITLE = ERROR_BUNDLE_KEY;
	public static String ERROR_BUNDLE_DETAILS = "details";
	
	/**
	 * Next id for callers that pass 0; it starts at 10000 and grows by one for each such
	 * notification.
	 */
	private static int sErrorNotificationIDBase = 10000;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void displayError(final Context ctx, final String error, final String details, Intent resultIntent, int notificationId ) {
		if( null == resultIntent ) {
			// Creates an Intent for the Activity
			resultIntent = new Intent(ctx, MainActivity.class);
			resultIntent.setAction("dummy");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
	   		Bundle bundle = new Bundle();
	   		bundle.putString(ERROR_BUNDLE_TITLE, error);
	   		bundle.putString(ERROR_BUNDLE_DETAILS, details);

	   		resultIntent.putExtra( ERROR_BUNDLE_KEY, bundle);
		} 
		displayNotification(ctx, error, details, error, resultIntent, notificationId, Notification.VISIBILITY_PRIVATE );
	}

	public static void displayNotification(Context ctx, final String title, final String details, final String ticker,
										   final Intent resultIntent, int notificationId, int visibility) {
		// assign a fresh id when none is given
		if( 0 == notificationId )
			notificationId = sErrorNotificationIDBase++;

		// The notification id is also the request code, so each id gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(ctx);
	 	builder.setAutoCancel(true);
	 	builder.setOngoing(false);
		builder.setSmallIcon(R.drawable.ic_small_icon);
		builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_note_big));
		builder.setContentIntent(contentIntent);
		builder.setContentTitle( title );
		if( null != ticker )
			builder.setTicker( ticker );
		if( null != details)
			builder.setContentText( details );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			builder.setVisibility( visibility );

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Activity.NOTIFICATION_SERVICE);
		notificationManager.notify( notificationId, builder.build());
	}

	/**
	 * Returns the center in window coordinates; the half sizes use integer division, so width 101
	 * gives 50.
	 */
	public static PointF getCenterGlobal(final View v) {
		int[] pos = new int[2];
		v.getLocationInWindow(pos);
		return new PointF( pos[0] + v.getWidth()/2, pos[1] + v.getHeight()/2 );
	}

}
