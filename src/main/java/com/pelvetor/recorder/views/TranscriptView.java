/*
 * Shows a transcription as styled text, tints everything already played and lets the user correct
 * or act on a single word. set() builds the text into mBuilder through Formatter.format and limits
 * it to the mFrom..mTo range. setPlayingTimePosition() moves one shared foreground span across a
 * prefix of that text. Tapping a word opens a popup where the user can edit it, pick another
 * variant, play from it or bookmark it. Character positions are always recomputed by walking the
 * entries with Formatter.advance, so the walks here must skip the same entries that
 * Formatter.format skipped.
 */
package com.pelvetor.recorder.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.utility.UI;

import java.util.Locale;

public class TranscriptView extends TextView {
    private Transcription mTranscription;
    private PlayerFragment mPlayer;
    /**
     * The first entry found to start after the last play time; while later times fall inside its
     * start..end range, the search is skipped.
     */
    private Transcription.Entry mHighlightedEntry;
    /**
     * The one text buffer, reused for every build and edit and handed to setText after each
     * change.
     */
    private SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * One span instance for the whole view; calling setSpan again with the same object moves it,
     * so the played text is always a single range starting at 0.
     */
    private ForegroundColorSpan mSpan;
    private String[] mFilter;
    /**
     * Together with mTo, -1 means unbounded; both are compared with entry start times.
     */
    private long mFrom;
    private long mTo;
    /**
     * Set when a popup edit reorders or adds a variant; cleared by set() and
     * resetUserChangesFlag().
     */
    private boolean mUserChanged = false;

    public TranscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(mClickListener);

        mSpan = new ForegroundColorSpan(getResources().getColor(R.color.transcription_active_text));
    }

    /**
     * Tints the text of every entry that started at or before the given play time and leaves the
     * rest untinted.
     */
    public void setPlayingTimePosition(long time) {
        if (mTranscription == null)
            return;

        if (mBuilder.length() == 0)
            return;

        // A new search is needed unless the time lies strictly after the cached entry's start and
        // before its end.
        if (mHighlightedEntry == null || (mHighlightedEntry.start >= time || time >= mHighlightedEntry.end)) {
            // At or before the range start nothing has played yet, so the span is dropped; setText
            // is skipped if the span was not attached.
            if (-1 != mFrom && time <= mFrom) {
                mHighlightedEntry = null;
                if (-1 != mBuilder.getSpanStart(mSpan)) {
                    mBuilder.removeSpan(mSpan);
                    setText(mBuilder);
                }
                return;
            }

            // At or past the range end, the whole text counts as played.
            if (-1 != mTo && time >= mTo) {
                mHighlightedEntry = null;
                int spanEnd = mBuilder.length();
                if (spanEnd != mBuilder.getSpanEnd(mSpan)) {
                    mBuilder.setSpan(mSpan, 0, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setText(mBuilder);
                }
                return;
            }

            int pos = 0;

            // For entries starting at 0, 1000 and 2000 with time 1500, pos advances past the first
            // two entries, and the third one stops the loop so that only the first two are tinted.
            for (Transcription.Entry e : mTranscription.entries) {
                if (-1 != mFrom && e.start < mFrom)
                    continue;
                if (e.start > time) {
                    mHighlightedEntry = e;
                    highlight(pos);
                    return;
                }
                pos = Formatter.advance(e, pos);
            }
            // No entry starts after the time, so everything is tinted.
            mHighlightedEntry = null;
            int spanEnd = mBuilder.length();
            if (spanEnd != mBuilder.getSpanEnd(mSpan)) {
                mBuilder.setSpan(mSpan, 0, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(mBuilder);
            }
        }
    }

    /**
     * Binds a transcription and player; a null transcription hides the view and empties its text.
     */
    public void set(Transcription transcription, PlayerFragment player, long timeFrom, long timeTo) {
        mTranscription = transcription;
        mPlayer = player;
        mUserChanged = false;
        mFrom = timeFrom;
        mTo = timeTo;
        setVisibility(mTranscription == null ? GONE : VISIBLE);
        if (mTranscription == null) {
            setText("");
        } else {
            Preferences preferences = new Preferences(getContext());
            float fontSize = preferences.getTranscriptFontSize(getResources());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // The highlight is reset after building, so the next position update searches again.
            build();
            mHighlightedEntry = null;
            mBuilder.removeSpan(mSpan);
        }
    }

    public boolean isUserChanged() {
        return mUserChanged;
    }

    public void resetUserChangesFlag() {
        mUserChanged = false;
    }

    /**
     * A position of 0 means no entry comes before the found one, so the span is removed.
     */
    private void highlight(int to) {
        if (to == 0) {
            mBuilder.removeSpan(mSpan);
        } else {
            mBuilder.setSpan(mSpan, 0, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(mBuilder);
    }

    /**
     * Maps a finger lift to the entry whose character range holds the touched offset and opens its
     * popup.
     */
    private final OnTouchListener mClickListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Other actions are consumed so that the view keeps the gesture and still receives the
            // ACTION_UP.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return true;
            int offset = getOffsetForPosition(event.getX(), event.getY());
            int pos = 0;
            for (final Transcription.Entry e : mTranscription.entries) {
                if (-1 == mFrom || e.start >= mFrom) {
                    int prev = pos;
                    pos = Formatter.advance(e, pos);
                    // The ranges of neighbouring entries share their boundary, so an offset on a
                    // boundary goes to the earlier entry.
                    if (prev <= offset && offset <= pos) {
                        // Every word except the first is preceded by a separator, which is
                        // excluded from the range that gets replaced.
                        if (prev != 0)
                            ++prev;

                        showVariantsPopup(e, prev, pos);
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Highlights the entries that match the given lower-cased words and shows the result at once.
     */
    public void setFilter(String[] filter) {
        mFilter = filter;
        applyFilter();
        setText(mBuilder);
    }

    /**
     * Moves the chosen text to the front of the entry's variants: with [a, b, c], choosing c gives
     * [c, b, a], and a new text d gives [d, a, b, c]. Returns false only when it is already first.
     */
    private boolean insertOrUpdate(Transcription.Entry entry, String variant) {
        boolean changed = false;

        int idx = org.apache.commons.lang3.ArrayUtils.indexOf(entry.variants, variant);
        if (idx != 0) {
            if (idx < 0)
                entry.variants = org.apache.commons.lang3.ArrayUtils.add(entry.variants, 0, variant);
            else if (idx > 0) {
                entry.variants[idx] = entry.variants[0];
                entry.variants[0] = variant;
            }
            changed = true;
        }

        return changed;
    }

    /**
     * Replaces the word's characters with the formatted text only if the variant order changed;
     * the popup closes either way.
     */
    private void updateText(String txt, Transcription.Entry entry, int from, int to, PopupWindow pw) {
        if (insertOrUpdate(entry, txt)) {
            mUserChanged = true;
            txt = Formatter.formatString(false, txt);
            mBuilder.replace(from, to, txt);
            setText(mBuilder);
        }

        pw.dismiss();
    }

    /**
     * Builds the popup for one word: an editor filled with the current first variant, play and
     * bookmark actions, and one row for each other variant.
     */
    private void showVariantsPopup(final Transcription.Entry entry, final int from, final int to) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.transcription_text, null, false);

        // The focusable flag lets the editor inside the popup get keyboard input.
        final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action commits the typed text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String txt = v.getText().toString();
                    updateText(txt, entry, from, to, popupWindow);
                    handled = true;
                }
                return handled;
            }
        };

        float fontSize = getTextSize();

        EditText e = (EditText) popup.findViewById(R.id.editor);
        e.setText(entry.variants[0]);
        e.setOnEditorActionListener(editorListener);
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        final View.OnClickListener play = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(entry);
                popupWindow.dismiss();
            }
        };

        final View.OnClickListener bookmark = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.addBookmark(entry.start);
                popupWindow.dismiss();
            }
        };

        popup.findViewById(R.id.play).setOnClickListener(play);
        popup.findViewById(R.id.playText).setOnClickListener(play);
        popup.findViewById(R.id.bookmarkText).setOnClickListener(bookmark);
        popup.findViewById(R.id.bookmark).setOnClickListener(bookmark);

        // The play button's label shows the entry's start time.
        UI.setText(popup, R.id.play, UI.formatTime(entry.start));

        if (entry.variants.length > 1) {
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String variant = (String) v.getTag();
                    updateText(variant, entry, from, to, popupWindow);
                }
            };

            int color = getResources().getColor(android.R.color.white);
            int padding = getResources().getDimensionPixelSize(R.dimen.text_margin);

            // Alternatives start at index 1 because index 0 is already in the editor.
            for (int i = 1; entry.variants.length != i; i++) {
                String variantText = entry.variants[i];
                TextView view = new TextView(getContext());
                view.setTextColor(color);
                view.setText(variantText);
                view.setTag(variantText);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                view.setPadding(0, padding, 0, padding);
                // Each row is inserted before the layout's last two children, which keeps those
                // two at the bottom.
                popup.addView(view, popup.getChildCount() - 2);
                view.setOnClickListener(onClickListener);
            }
        }

        popupWindow.setOutsideTouchable(true);
        // PopupWindow needs a background drawable for outside touches to reach it and dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                // Touches outside the popup's own bounds dismiss it.
                if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        Rect bounds = UI.getWordBounds(this, from, to);
        // Aligns the popup's content with the word; with a top padding of 20 px, the popup sits 30
        // px above the word's top.
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, bounds.left - popup.getPaddingLeft(), bounds.top - popup.getPaddingTop() * 3 / 2);
    }

    private void play(Transcription.Entry entry) {
        if (mPlayer != null)
            mPlayer.playOffset(entry.start);
    }

    /**
     * Formats the ranged transcription into the buffer and applies any filter that is active.
     */
    private void build() {
        Formatter.format(mBuilder, mTranscription, mFrom, mTo);

        if (mBuilder.length() != 0)
            applyFilter();
        setText(mBuilder);
    }

    private void applyFilter() {
        // Old filter spans are removed first, so repeated filters don't pile up and a cleared
        // filter leaves none.
        BackgroundColorSpan[] spans = mBuilder.getSpans(0, mBuilder.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans)
            mBuilder.removeSpan(span);

        if (mFilter == null || mFilter.length == 0)
            return;

        // Follows the same position walk as Formatter.format, skipping entries before mFrom and
        // stopping at mTo.
        int pos = 0;
        for (Transcription.Entry e : mTranscription.entries) {
            if (-1 != mFrom && e.start < mFrom)
                continue;
            if (-1 != mTo && e.start >= mTo)
                break;
            int next_pos = Formatter.advance(e, pos);
            if (isMatch(mFilter, e.variants)) {
                // skip the separator preceding every word but the first
                mBuilder.setSpan(new BackgroundColorSpan(getHighlightColor()), pos > 0 ? (pos + 1) : pos, next_pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pos = next_pos;
        }
    }

    /**
     * A match is a substring of any non-empty variant, lower-cased as the list search does (the
     * filter words already are). An empty filter string matches every non-empty variant.
     */
    private static boolean isMatch(String[] filter, String[] variants) {
        for (String f : filter) {
            for (String v : variants) {
                if (!Strings.isNullOrEmpty(v) && v.toLowerCase(Locale.getDefault()).contains(f))
                    return true;
            }
        }

        return false;
    }
}
