/*
 * Registers and unregisters this component with AudioManager's media button routing, using an
 * equal ComponentName both times. Each press becomes either a service intent, when PlayerService
 * reports a session, or an EventBus event for the open player screen.
 */
package com.pelvetor.recorder.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.pelvetor.recorder.events.HeadsetPlayPressed;

import org.greenrobot.eventbus.EventBus;

/**
 * Headset and media buttons while the player is on screen: play/pause toggles a running player,
 * or asks the open player to start its record; stop ends playback.
 */
public class RemoteControlClientReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    public static void register(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.registerMediaButtonEventReceiver(new ComponentName(ctx, RemoteControlClientReceiver.class));
    }

    @SuppressWarnings("deprecation")
    public static void unregister(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(new ComponentName(ctx, RemoteControlClientReceiver.class));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // one press is a down and an up event: act on the first down only
        if (null == event || KeyEvent.ACTION_DOWN != event.getAction() || 0 != event.getRepeatCount()) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // IsRunning reads the static flag that play() sets before the service starts, so a
                // press right after play() already toggles.
                if (PlayerService.IsRunning(ctx)) {
                    // The intent has only an action, and onStartCommand checks actions before any
                    // file path.
                    ctx.startService(new Intent(ctx, PlayerService.class).setAction(PlayerService.ACTION_TOGGLE));
                } else {
                    // Posted on the default bus for whichever subscriber starts playback.
                    EventBus.getDefault().post(new HeadsetPlayPressed());
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // A stop with no session does nothing, and other key codes are ignored.
                if (PlayerService.IsRunning(ctx)) {
                    ctx.startService(new Intent(ctx, PlayerService.class).setAction(PlayerService.ACTION_STOP));
                }
                break;
        }
    }
}
