/*
 * Tests the typed getters of Preferences over the "global" shared preferences. It checks the
 * defaults returned when a key is absent and the parsing of stored strings. That parsing includes
 * values that cannot be read, which fall back to a default.
 */
package com.pelvetor.recorder.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context mCtx = RuntimeEnvironment.getApplication();
    private final Preferences mPrefs = new Preferences(mCtx);
    private final SharedPreferences mGlobal = mCtx.getSharedPreferences("global", Context.MODE_PRIVATE);

    @Test
    public void defaultsWhenNothingIsStored() {
        // -1 means no import interval is set.
        assertEquals(-1, mPrefs.getImportInterval());
        assertEquals(6, mPrefs.getLogLevel());
        assertTrue(mPrefs.getTranscribeEnabled());
        assertFalse(mPrefs.getWiFiOnly());
        assertEquals(Preferences.LocationDisplay.map, mPrefs.getLocationDisplay());
        assertEquals(Transcription.TranscriptDisplayMode.flow, mPrefs.getTranscriptDefaultDisplayMode(Record.Source.Note));
        assertEquals(Transcription.TranscriptDisplayMode.dia, mPrefs.getTranscriptDefaultDisplayMode(Record.Source.CallIncoming));
        assertEquals(".m4a", mPrefs.getCallRecProfile().getExt());
        assertEquals(16000, mPrefs.getCallRecProfile().getSampleRate());
        assertEquals("Pelvetor-Outgoing", mPrefs.getRecordsIMAP(Record.Source.CallOutgoing));
        String[] hosts = {"https://a"};
        // With nothing stored, the server list passed in as the default comes back unchanged.
        assertArrayEquals(hosts, mPrefs.getTranscribeServers(hosts));
    }

    @Test
    public void parsesStoredStrings() {
        // "often" and "lvl99" are not valid values, so parsing them must fall back to a default.
        mGlobal.edit().putString("import_frequency", "3600").putString("calls_sync_frequency", "often")
                .putString("location_display", "pano").putString("sync_battery_saving", "lvl99")
                .putString("voice_recording_profile", "mp3_22050_64000")
                .putString("transcribe_servers", "http://127.0.0.1:1, http://127.0.0.1:2").commit();

        assertEquals(3600, mPrefs.getImportInterval());
        // The unparsable frequency gives -1, the same as no value.
        assertEquals(-1, mPrefs.getCallSyncInterval());
        assertEquals(Preferences.LocationDisplay.pano, mPrefs.getLocationDisplay());
        assertEquals(Preferences.BaterySaving.none, mPrefs.getBatterySaving());
        // The profile string names format, sample rate and bit rate; here the rate 22050 is read
        // back.
        assertEquals(22050, mPrefs.getNoteRecProfile().getSampleRate());
        // The stored list is split on commas, with the surrounding spaces trimmed.
        assertArrayEquals(new String[]{"http://127.0.0.1:1", "http://127.0.0.1:2"}, mPrefs.getTranscribeServers(null));
    }
}
