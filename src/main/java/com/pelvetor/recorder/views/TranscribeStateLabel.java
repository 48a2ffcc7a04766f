/*
 * A TextView that shows a transcription job's status and, while an estimated completion date is
 * still ahead, a wait time that a CountDownTimer refreshes every 300 ms. setState stores the job
 * and redraws the label. Each redraw rebuilds the text through getSummary, which also starts the
 * timer when time remains or stops it when there is no estimate. The timer is stopped when the
 * view is hidden or detached, and becoming visible again triggers a redraw that can start a new
 * one.
 */
package com.pelvetor.recorder.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.utility.UI;

import java.util.Date;

/**
 * A TextView showing a transcription job's status and, while it is pending, the estimated wait time
 */
public class TranscribeStateLabel extends TextView {
    private TranscribeState.Job mJob;
    /**
     * When true, the not-subscribed text is shown regardless of the job; setState resets it to
     * false.
     */
    private boolean mNotSubscribed;
    private CountDownTimer mTimer;
    //--------------------------------------------------------------------------------------------------------------------
    public TranscribeStateLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //--------------------------------------------------------------------------------------------------------------------
    public void setState(TranscribeState.Job job) {
        mJob = job;
        mNotSubscribed = false;
        update();
    }
    //--------------------------------------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    private void update() {
        setText(getSummary());
    }
    //--------------------------------------------------------------------------------------------------------------------
    private CountDownTimer makeTimer(long eta) {
        // Redraws on each tick until eta elapses; the finish callback clears the timer field and
        // redraws once more.
        return new CountDownTimer(eta, 300) {
            @Override public void onTick(long millisUntilFinished) {
                update();
            }
            @Override public void onFinish() {
                onTimeout();
            }
        }.start();
    }
    //--------------------------------------------------------------------------------------------------------------------
    private void onTimeout() {
        // Cleared before the redraw so getSummary can create a fresh timer if time still remains.
        mTimer = null;
        update();
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A hidden label needs no ticking; showing it again redraws it, and that redraw restarts
        // the timer through getSummary when the estimate is still ahead.
        if (visibility != View.VISIBLE) {
            stopTimer();
        } else {
            update();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }
    //--------------------------------------------------------------------------------------------------------------------
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    private String getSummary() {
        // A status not matched below leaves this empty, so the label then shows only the wait
        // time, if any.
        String statusLine = "";

        if (mNotSubscribed) {
            statusLine =  getResources().getString(R.string.job_not_subscribed);
        } else if (mJob == null) {
            statusLine =  getResources().getString(R.string.job_unknown);
        } else {
            JobStatusModel status = mJob.getStatus();
            if (status == null) {
                statusLine =  getResources().getString(R.string.job_unknown);
            } else if (JobStatusModel.Allocated == status) {
                statusLine =  getResources().getString(R.string.job_Allocated);
            } else if (JobStatusModel.Queued == status) {
                statusLine =  getResources().getString(R.string.job_Queued);
            } else if (JobStatusModel.Processing == status) {
                statusLine =  getResources().getString(R.string.job_Processing);
            } else if (JobStatusModel.Completed == status) {
                statusLine =  getResources().getString(R.string.job_Completed);
            } else if (JobStatusModel.Failed == status) {
                statusLine =  getResources().getString(R.string.job_Failed);
            } else if (JobStatusModel.Cancelled == status) {
                statusLine =  getResources().getString(R.string.job_Cancelled);
            }

            Date estimatedCompletionDate = mJob.getEstimatedCompletionDate();
            if (estimatedCompletionDate == null) {
                // Without an estimate there is nothing to count down, so any running timer is
                // stopped.
                stopTimer();
            } else {
                // remaining time plus one extra minute
                long eta = estimatedCompletionDate.getTime()
                        - new Date().getTime() + 60000L;

                // Example: an estimate two minutes ahead gives 120000 + 60000 = 180000 ms, which
                // is shown and timed. An estimate 90 s in the past gives -30000, so no wait line
                // is added and the timer is left as it is.
                if (eta > 0) {
                    String etaText = getResources().getString(R.string.job_queue_wait_time, UI.formatTime(eta));
                    statusLine = statusLine + "\n" + etaText;
                    // At most one timer runs; an existing one keeps its original duration even if
                    // the estimate has since changed.
                    if (mTimer == null) {
                        mTimer = makeTimer(eta);
                    }
                }
            }
        }

        return statusLine;
    }
}
