/*
 * Shows one bookmark as a label and a play button, and lets the user edit the bookmark in a popup.
 * set must run before any click, because it stores the listener, the bookmark and the recording
 * length. A play click goes straight to the listener, and a label click opens the popup. When the
 * popup closes, its name and time fields are written into that same Bookmark object and the
 * listener's update is called. Times are edited as minutes:seconds text but held in milliseconds.
 */
package com.pelvetor.recorder.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.utility.UI;

public class BookmarkView extends LinearLayout implements View.OnClickListener
{
    public interface IBookmarkListener
    {
        void play(Bookmark bkm);
        void update(Bookmark bkm);
        void delete(Bookmark bkm);
    }
    private IBookmarkListener mListener;
    private Bookmark mBookmark;
    /**
     * Upper limit in milliseconds for the +5 s shift in the popup.
     */
    private long mRecLength;

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set(IBookmarkListener listener, Bookmark bookmark, long recLength)
    {
        mListener = listener;
        mBookmark = bookmark;
        mRecLength = recLength;

        Resources res = getResources();

        UI.setText(this, R.id.bkmk_label, Formatter.formatBookmark(res, mBookmark));

        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.bkmk_label).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.play == id)
            mListener.play(mBookmark);
        else if (R.id.bkmk_label == id)
            showPopup();
    }

    private void showPopup()
    {
        LinearLayout popup = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_bookmark, null, false);
        final PopupWindow pw = new PopupWindow(popup, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final EditText name = (EditText) popup.findViewById(R.id.bkmk_name);
        final EditText time = (EditText)popup.findViewById(R.id.bkmk_time);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new ColorDrawable());
        // Every dismissal commits the fields, whether by outside touch or delete; unparseable time
        // text keeps the previous Time.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mBookmark.Name = name.getText().toString();
                mBookmark.Time = parseTime(time.getText().toString(), mBookmark.Time);
                mListener.update(mBookmark);
            }
        });
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Coordinates are relative to the popup view, so anything beyond its width and
                // height is outside; the touch is consumed after dismissing.
                if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
                    // outside popup area
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });

        time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only recolours the field red or white; nothing is stored until dismissal.
                Long t = parseTime(time.getText().toString());
                if (null == t)
                    time.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                else
                    time.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        OnClickListener shifter = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (R.id.time_dec == id) {
                    // Shifts start from the stored Time, not from unsaved typed text, and clamp to
                    // 0..mRecLength; e.g. Time 3000 minus 5000 gives 0.
                    mBookmark.Time = Math.max(0, mBookmark.Time - 5000);
                } else if (R.id.time_inc == id) {
                    mBookmark.Time = Math.min(mRecLength, mBookmark.Time + 5000);
                }
                // Setting the text also fires the watcher, resetting the colour.
                time.setText(UI.formatTime(mBookmark.Time));
            }
        };

        popup.findViewById(R.id.time_dec).setOnClickListener(shifter);
        popup.findViewById(R.id.time_inc).setOnClickListener(shifter);

        popup.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs the dismiss listener first, so update is called with the edited
                // bookmark before delete.
                pw.dismiss();
                mListener.delete(mBookmark);
            }
        });

        name.setText(mBookmark.Name);
        // This setText fires the watcher once, so the initial colour matches the stored time.
        time.setText(UI.formatTime(mBookmark.Time));

        Rect r = new Rect();
        getGlobalVisibleRect(r);
        // Subtracts the popup's padding so its content lines up with this view's top-left corner
        // on screen.
        pw.showAtLocation(this, Gravity.NO_GRAVITY, r.left-popup.getPaddingLeft(), r.top-popup.getPaddingTop());

    } // show

    private Long parseTime(String time)
    {
        Long l = null;
        try {
            if (time != null && !time.isEmpty()) {
                // Only two parts are accepted: "2:05" gives 1000*(60*2+5) = 125000, while
                // "1:02:03", empty or null text gives null.
                String[] parts = time.split(":");
                if (2 == parts.length)
                    l = 1000 * (60L * Long.valueOf(parts[0]) + Long.valueOf(parts[1]));
            }
        }catch (NumberFormatException e)
        {
            // Non-numeric parts also give null.
            e.printStackTrace();
        }
        return l;
    }

    private long parseTime(String time, long defVal)
    {
        Long l = parseTime(time);
        return l != null ? l : defVal;
    }

}
