/*
 * Shows the live recording screen and drives whichever recording service is running. On attach it
 * binds to the call or voice recording service; once connected it registers itself as the
 * service's listener, fills in the title, source icon, silence label, pause and Bluetooth buttons,
 * and starts a 200 ms tick that refreshes the elapsed time. Buttons forward stop, pause/resume,
 * cancel, bookmark and Bluetooth toggling to the service, and stop, confirmed cancel or service
 * end notify the host activity through OnFragmentInteractionListener. FFT frames and silence
 * changes from the service are posted to the UI thread. The listener is removed on pause and the
 * binding is dropped on detach.
 */
package com.pelvetor.recorder.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.BluetoothStateChanged;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.recorder.Bluetooth;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.IAudioRecorder;
import com.pelvetor.recorder.recorder.RecordServiceBase;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.utility.fft.Complex;
import com.pelvetor.recorder.views.RecordView;
import com.pelvetor.recorder.views.visualizer.VisualizerView;
import com.pelvetor.recorder.views.visualizer.renderer.LineRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles user interaction and UI when there is a current recording session.
 * Activities that contain this fragment must implement the listening
 * interface to handle interaction events.
 */
public class RecordingFragment extends FragmentBase implements TextView.OnEditorActionListener, IAudioRecorder.IRecordListener {

    /**
     * Null until onServiceConnected and again after disconnect or unhook; every action checks it
     * before use.
     */
    private RecordServiceBase mRecService;
    private InputMethodManager mIMM;
    /**
     * Host activity, set in onAttach and cleared in onDetach; hookService relies on it already
     * being set.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mTitleEd;
    private ImageView mImgSrc;
    private TextView mTimer;
    private TextView mLblSilence;
    private VisualizerView mVis;
    private FloatingActionButton mBtnPause;
    /**
     * The discard confirmation while it is open, otherwise null; cleared by each button, the
     * dismiss listener, resuming from pause and detach.
     */
    private AlertDialog mDiscardDlg;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler m_updateTimer = new Handler();
    /**
     * Reposts itself before updating, so a tick is always queued every 200 ms until stopUpdating
     * removes it.
     */
    private Runnable m_updater = new Runnable() {
        @Override
        public void run() {
            m_updateTimer.postDelayed(m_updater, 200);
            updateTime();
        }
    };
    /**
     * True only when bindService reported success; it gates each unbindService call so the
     * connection is not unbound while unbound.
     */
    private boolean m_bound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the binder to be the in-process LocalBinder handed out by a
            // RecordServiceBase subclass.
            mRecService = ((RecordServiceBase.LocalBinder)service).getService();
            // From here service callbacks such as FFT data, pause, silence and end reach this
            // fragment.
            mRecService.setHandler(RecordingFragment.this);
            updateUI();
            // Ticking starts only once a service is known, because updateTime reads it.
            startUpdating();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Stops the tick before the service reference goes away.
            stopUpdating();
            mRecService = null;
        }
    };


    /**
     * Without arguments, onCreateView plays no circular reveal.
     */
    public static RecordingFragment newInstance() {
        RecordingFragment fragment = new RecordingFragment();
        return fragment;
    }

    /**
     * The reveal centre is stored under "cx" and "cy"; onCreateView needs both keys present.
     */
    public static RecordingFragment newInstance(int centerX, int centerY) {
        Bundle args = new Bundle();
        args.putInt("cx", centerX);
        args.putInt("cy", centerY);
        RecordingFragment fragment = new RecordingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RecordingFragment() { }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recording, container, false);

        v.findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        v.findViewById(R.id.btn_pause_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseRecording();
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancelRecording();
            }
        });
        // This is the same view that got the pause click listener above; its icon tracks the
        // paused state.
        mBtnPause = (FloatingActionButton)v.findViewById(R.id.btn_pause_resume);
        // The visualizer is null-checked here and at each later use, so a layout without it still
        // works.
        mVis = (VisualizerView)v.findViewById(R.id.visualizer);
        if (null != mVis) {
            // Spectrum line is drawn white, 3 px wide and anti-aliased.
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setStrokeWidth(3.0f);
            p.setAntiAlias(true);
            mVis.setRenderer(new LineRenderer(p));
        }
        mTitleEd = (EditText)v.findViewById(R.id.txt_filename);
        // Pressing Done in the title field reaches onEditorAction, which saves the title.
        mTitleEd.setOnEditorActionListener(this);
        mImgSrc = (ImageView)v.findViewById(R.id.img_type);

        // Kept for the edit-name button, which needs it to open the keyboard.
        mIMM = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        v.findViewById(R.id.btn_edit_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is requested first because the soft input is shown for the focused field.
                mTitleEd.requestFocus();
                mIMM.showSoftInput(mTitleEd, 0);
            }
        });
        mTimer = (TextView)v.findViewById(R.id.txt_time);
        mLblSilence = (TextView)v.findViewById(R.id.txt_tag);
        v.findViewById(R.id.btn_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });

        v.setOnTouchListener(mHideInput);   // hide the keyboard anywhere something doesn't take action

        // Circular reveal needs API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Bundle arguments = getArguments();
            // Only fragments made with newInstance(cx, cy) carry both keys.
            if (null != arguments && arguments.containsKey("cx") && arguments.containsKey("cy")) {
                // circular reveal from the given center once the view is laid out
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed at once so the reveal plays on the first layout only, not on
                        // later relayouts.
                        v.removeOnLayoutChangeListener(this);
                        int cx = arguments.getInt("cx");
                        int cy = arguments.getInt("cy");

                        // get the hypotenuse so the radius is from one corner to the other
                        int radius = (int) Math.hypot(right, bottom);

                        // The radius grows from 0 to hypot(right, bottom); for right 1080 and
                        // bottom 1920 that is about 2202, long enough to reach every corner from
                        // any centre inside the view.
                        Animator reveal = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, radius);
                        // Decelerating with factor 2 over one second, so the circle spreads fast
                        // and then slows.
                        reveal.setInterpolator(new DecelerateInterpolator(2f));
                        reveal.setDuration(1000);
                        reveal.start();
                    }
                });
            }
        }

        v.findViewById(R.id.btn_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBT();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A binding that survived onPause only needs the listener reattached and the views
        // refreshed; otherwise bind again.
        if (null == mRecService) {
            hookService();
        } else {
            mRecService.setHandler(this);
            updateUI();
        }
        // showUp passes the flag to MainActivity only when the host is one.
        showUp(true);
        // Registration is for the BluetoothStateChanged subscriber below and is paired with
        // unregister in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mRecService) {
            // While paused, service callbacks stop reaching this fragment; onResume sets the
            // listener again.
            mRecService.setHandler(null);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, final int nextAnim) {
        // If super supplies no animator, the nextAnim resource is loaded directly when one is
        // given.
        Animator animator = super.onCreateAnimator(transit, enter, nextAnim);
        if (null == animator && 0 != nextAnim) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
        // With no animator the action bar is hidden at once; with one it is hidden only when the
        // enter animation ends.
        if (enter && null == animator) {
            ActionBar bar = getActionBar();
            if (null != bar && bar.isShowing()) {
                bar.hide();
            }
        } else if (enter) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ActionBar bar = getActionBar();
                    if (null != bar && bar.isShowing()) {
                        bar.hide();
                    }
                }
            });
        }
        return animator;
    }

    private void confirmCancelRecording() {
        if (null != mRecService) {
            // Tells the service the confirmation is up; every way of closing the dialog reports
            // hideConfirmDiscard back.
            mRecService.showConfirmDiscard();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            // Setting Dialog Title
            alertDialog.setTitle(R.string.lbl_cancel_recording_confirm);
            // On pressing OK button
            alertDialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        // The reference is cleared first; dismissing then also runs the dismiss
                        // listener below.
                        public void onClick(DialogInterface dialog, int which) {
                            mDiscardDlg = null;
                            cancelRecording();
                            dialog.dismiss();
                        }
                    });
            // on pressing cancel button
            alertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mDiscardDlg = null;
                            if (null != mRecService) {
                                mRecService.hideConfirmDiscard();
                            }
                            dialog.dismiss();
                        }
                    });
            // Also covers back-button and outside-touch dismissal; after the cancel button,
            // hideConfirmDiscard therefore runs once there and once here.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDiscardDlg = null;
                    if (null != mRecService) {
                        mRecService.hideConfirmDiscard();
                    }
                }
            });
            // The shown dialog is kept so detach or resuming from pause can close it.
            mDiscardDlg = alertDialog.show();
        }
    }

    private void cancelRecording() {
        if (null != mRecService) {
            // Cancel and stop differ only in this argument: cancel passes false, stop passes true.
            mRecService.stopRecording(false);
            mListener.onRecordingFinished();
        }
    }

    private void pauseRecording() {
        if (null != mRecService) {
            // This only toggles the state; the button icon changes when the service calls
            // onPauseChanged.
            mRecService.pauseRecording(!mRecService.isPaused());
        }
    }

    private void stopRecording() {
        if (null != mRecService) {
            mRecService.stopRecording(true);
            mListener.onRecordingFinished();
        }
    }

    private void updatePauseButton() {
        if (null != mRecService && null != mBtnPause) {
            if (mRecService.isPaused()) {
                // Play icon while paused, pause icon while recording.
                mBtnPause.setImageResource(R.drawable.ic_play_white);
            } else {
                mBtnPause.setImageResource(R.drawable.ic_pause_white);
            }
        }
    }

    private void startUpdating() {
        // The first tick comes 200 ms after connection, and each tick then schedules the next.
        m_updateTimer.postDelayed(m_updater, 200);
    }

    private void stopUpdating() {
        // Removes any queued tick; does nothing if none is queued.
        m_updateTimer.removeCallbacks(m_updater);

    }

    private void updateTime() {
        if (null != mRecService) {
            long time_ms = mRecService.getTimeMS();
            // Zero elapsed time hides the timer rather than showing 00:00.
            if (0 == time_ms) {
                mTimer.setVisibility(View.INVISIBLE);
            }
            else {
                // For example, 125400 ms gives 125 s, shown as "02:05"; minutes are not wrapped,
                // so 3725 s shows "62:05".
                long seconds = time_ms / 1000;
                mTimer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
                if (mRecService.isPaused()) {
                    // blink the timer while paused
                    long mod = System.currentTimeMillis() % 2000;
                    mTimer.setVisibility(mod > 1000 ? View.VISIBLE : View.INVISIBLE);
                } else
                    mTimer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, and the error is rethrown with a clearer
            // message.
            mListener = (OnFragmentInteractionListener) activity;
            // Binding starts at attach; if no recording service is running, the host hears
            // onRecordingFinished at once.
            hookService();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinding comes before mListener is cleared, and the tick is stopped so it no longer
        // touches views.
        unhookService();
        stopUpdating();
        EventBus.getDefault().unregister(this);
        mListener = null;
        // Closes a still-open discard dialog so it does not outlive the fragment.
        if (null != mDiscardDlg) {
            mDiscardDlg.dismiss();
        }
        mDiscardDlg = null;
    }



    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the Done action saves the title and hides the keyboard; returning true consumes it,
        // and other actions are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            setTitle();
            UI.hideKeyboard(getActivity());
            result = true;
        }

        return result;
    }

    public void setTitle() {
        if (null != mRecService) {
            // The title reaches the service only through this call, not on each keystroke.
            mRecService.setTitle(mTitleEd.getText().toString());
        }
    }

    private void addBookmark() {
        // The blink and expand animations run only when the service reports that a bookmark was
        // added.
        if (null != mRecService && mRecService.addBookmark()) {
            final Activity activity = getActivity();
            mTimer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bookmark_blink));
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.bookmark_expand);
            set.setTarget(getView().findViewById(R.id.img_bookmark));
            set.start();
        }
    }

    private void toggleBT() {
        if (null != mRecService) {
            mRecService.toggleBT();
        }
    }

    private void updateSilent() {
        if (null != mRecService) {
            boolean isSilent = mRecService.isSilent();
            mLblSilence.setVisibility(isSilent ? View.VISIBLE : View.GONE);
        }
    }

    private void updateUI() {
        if (null != mRecService) {
            // Pulls the full state from the service; it runs on connect and on resume with an
            // existing binding.
            String title = mRecService.getTitle();
            mTitleEd.setText(title);

            Record.Source src = mRecService.getSource();
            // RecordView maps the recording source to its icon resource.
            mImgSrc.setImageResource(RecordView.getSourceIcon(src));
            updateSilent();
            updatePauseButton();
            updateBTButton(mRecService.getBluetoothState());
        }
    }

    /**
     * EventBus delivers on the main thread, and only between onResume and onPause while
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final BluetoothStateChanged event) {
        updateBTButton(event.state);
    }

    private void updateBTButton(Bluetooth.BluetoothState bluetoothState) {
        // getView is null before the view exists or after it is destroyed, and then nothing is
        // updated.
        View view = getView();
        if (null != view) {
            FloatingActionButton btn = (FloatingActionButton) view.findViewById(R.id.btn_bt);
            // NotAvailable hides the button; a visible button whose state matches none of the
            // three checks keeps its previous icon.
            if (Bluetooth.BluetoothState.NotAvailable == bluetoothState) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                if (Bluetooth.BluetoothState.Disconnected == bluetoothState) {
                    btn.setImageResource(R.drawable.ic_bluetooth_white);
                } else if (Bluetooth.BluetoothState.Connected == bluetoothState) {
                    btn.setImageResource(R.drawable.ic_bluetooth_connected_white);
                } else if (Bluetooth.BluetoothState.Connecting == bluetoothState) {
                    btn.setImageResource(R.drawable.ic_bluetooth_searching_white);
                }
            }
        }
    }

    /**
     * Called from onAttach and onResume whenever no service is held.
     */
    protected void hookService() {
        // drop any existing binding before re-hooking
        try {
            if (m_bound) {
                // A failed unbind is logged and ignored, and m_bound is reset either way.
                getActivity().unbindService(this.mConnection);
            }
        } catch (Exception ex) {
            Logger.log("RecordingFragment.hookService", ex);
        }
        m_bound = false;

        // bind to whichever recording service is running
        if (CallRecordService.IsRunning(getActivity())) {
            // The call service is checked first, so it wins if both are running; flag 0 omits
            // BIND_AUTO_CREATE, so the bind cannot start a stopped service.
            m_bound = getActivity().bindService(
                    new Intent(getActivity(), CallRecordService.class),
                    mConnection,
                    0);
        }
        else if (VoiceRecordService.IsRunning(getActivity())) {
            m_bound = getActivity().bindService(
                new Intent(getActivity(), VoiceRecordService.class),
                mConnection,
                0);
        }
        // When neither service could be bound, the host is told recording has finished.
        if (!m_bound) {
            mListener.onRecordingFinished();
        }
    }

    private void unhookService() {
        // The listener is cleared before unbinding so no callback arrives during teardown.
        if (m_bound) {
            m_bound = false;
            if (null != mRecService) {
                mRecService.setHandler(null);
                mRecService = null;
            }
            getActivity().unbindService(mConnection);
        }
    }

    @Override
    public void onFftDataCapture(final Complex[] fft) {
        // The frame is applied on the UI thread because it updates a view.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mVis) {
                    mVis.updateVisualizerFFT(fft);
                }
            }
        });
    }

    @Override
    public boolean canSubmitFFT() {
        // Without a visualizer this reports false, so the service can skip submitting frames.
        return null != mVis && mVis.canSubmitFFT();
    }


    @Override
    public void onRecordEnd() {
        // Null-checked because the service may end the recording after detach cleared the
        // listener.
        if (null != mListener) {
            mListener.onRecordingFinished();
        }
    }

    @Override
    public void onPauseChanged(boolean paused) {
        // The button is updated directly, unlike the FFT and silence callbacks, which go through
        // runOnUiThread.
        updatePauseButton();
        // resuming dismisses the discard dialog
        if (!paused && null != mDiscardDlg) {
            mDiscardDlg.dismiss();
            mDiscardDlg = null;
        }
    }

    @Override
    public void onSilentChanged(boolean isSilent) {
        // Posted to the UI thread because updateSilent changes a label's visibility.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSilent();
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Invoked on stop, confirmed cancel, service-reported end, and when no recording service
         * can be bound.
         */
        void onRecordingFinished();
    }


}
