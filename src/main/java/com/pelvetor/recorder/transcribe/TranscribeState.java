/*
 * Keeps the persistent queue of transcription jobs, one per record UUID, and applies the outcomes
 * the upload service reports. The constructor loads the queue from a JSON file and schedules the
 * service when the queue is not empty. Each change to the set is made under the mJobs lock and
 * then written back in full by commit. Status updates remove completed, cancelled, invalid-file
 * and exhausted jobs, and a completed job's transcript is decoded into its record. Static checks
 * decide which records may be queued, and the voice print is kept in its own file under the
 * instance lock.
 */
package com.pelvetor.recorder.transcribe;

import android.content.res.Resources;

import com.google.common.io.Files;
import com.google.gson.reflect.TypeToken;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.TranscribeJobUpdated;
import com.pelvetor.recorder.events.TranscribeStatusUpdated;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.transcribe.subscription.Subscription;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.serializers.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class TranscribeState {
    private final File mFile;
    /**
     * Job equality uses only the record UUID, so each record has at most one job. getJobs hands
     * jobs to the service in insertion order.
     */
    private final LinkedHashSet<TranscribeState.Job> mJobs;
    private final App mApp;
    private String mVoicePrint;

    public TranscribeState(App app, File file) {
        mApp = app;
        mFile = file;
        ArrayList<TranscribeState.Job> jobs = JSON.load(mFile, new TypeToken<ArrayList<TranscribeState.Job>>() {
        }.getType(), null, "TranscribeState");
        mJobs = jobs != null ? new LinkedHashSet<TranscribeState.Job>(jobs) : new LinkedHashSet<TranscribeState.Job>();
        loadVoicePrint();
        // Jobs left from an earlier session lead to a run 30 seconds after construction.
        schedule();
    }

    public void schedule() {
        if (!mJobs.isEmpty())
            TranscribeService.reschedule(mApp, 30);
    }

    private void commit() {
        synchronized (mJobs) {
            // The array copy and the file write both happen under the lock, so two commits cannot
            // interleave their writes.
            TranscribeState.Job[] array = mJobs.toArray(new TranscribeState.Job[mJobs.size()]);
            JSON.store(array, mFile, "TranscribeState");
        }
    }

    private void enqueue(Record record) {
        synchronized (mJobs) {
            // add returns false when the record already has a job, and then nothing is written.
            if (!mJobs.add(new TranscribeState.Job(record.getUUID())))
                return;
        }
        commit();
    }

    /**
     * Drops jobs whose record is not in the given list, so an empty list clears the queue. The
     * file is rewritten only if something was removed.
     */
    public void update(List<Record> records) {
        HashSet<UUID> uuids = new HashSet<>(records.size());
        for (Record r : records)
            uuids.add(r.getUUID());
        synchronized (mJobs) {
            int c = mJobs.size();
            Iterator<TranscribeState.Job> iter = mJobs.iterator();
            while (iter.hasNext()) {
                TranscribeState.Job job = iter.next();
                if (!uuids.contains(job.record))
                    iter.remove();
            }
            if (mJobs.size() != c)
                commit();
        }
    }

    public void remove(Record record) {
        // Lookup and removal take the lock separately. If remove returns false, another thread
        // already took the job out, and no write happens.
        TranscribeState.Job job = getJob(record.getUUID());
        if (job != null) {
            synchronized (mJobs) {
                if (mJobs.remove(job))
                    commit();
            }
        }
    }

    public void remove(Collection<Record> records) {
        synchronized (mJobs) {
            boolean commit = false;
            TranscribeState.Job job;
            for (Record rec : records) {
                job = getJob(rec.getUUID());
                if (job != null)
                    if (mJobs.remove(job) || commit)
                        commit = true;
            }
            if (commit)
                commit();
        }
    }

    public void cancelAll() {
        synchronized (mJobs) {
            mJobs.clear();
        }
        commit();
    }

    /**
     * Imported records are queued without scheduling a run. Newly recorded ones also call
     * schedule.
     */
    public void onRecordImported(Record record) {
        if (isAccepted(record))
            if (isPassingRules(record))
                enqueue(record);
    }

    public void onNewRecording(Record record) {
        if (isAccepted(record)) {
            if (isPassingRules(record)) {
                enqueue(record);
                schedule();
            }
        }
    }

    /**
     * Returns how many records were newly queued. Records failing canSubmit are skipped, and a
     * duplicate adds nothing because add returns false. commit and schedule run only when at least
     * one record was added.
     */
    public int scheduleForTranscribe(Record... records) {
        final boolean hasSubscription = Subscription.getStored(mApp) != null;
        int c = 0;
        List<Record> list = new ArrayList<>(records.length);
        for (Record rec : records)
            if (canSubmit(rec, hasSubscription))
                list.add(rec);
        if (!list.isEmpty()) {
            synchronized (mJobs) {
                for (Record rec : list)
                    if (mJobs.add(new TranscribeState.Job(rec.getUUID())))
                        c++;
            }
            if (c != 0) {
                commit();
                schedule();
            }
        }
        return c;
    }

    /**
     * Transcription must be enabled, and notes follow the notes preference. A call with a phone
     * number is refused when the ignore rule for that number, which depends on whether it is in
     * the contacts, is DontTranscribe. Records without a phone number pass.
     */
    private boolean isPassingRules(Record rec) {
        Preferences pref = mApp.getPreferences();
        if (!pref.getTranscribeEnabled())
            return false;
        boolean isNote = Record.Source.Note == rec.getSource();
        if (isNote)
            return pref.getTranscribeNotesEnabled();
        else {
            String phone = rec.getPhone();
            if (phone != null) {
                boolean inContacts = Contacts.getContactIdByPhone(mApp, phone) != null;
                IgnoreStorage.Action action = mApp.getIgnore().get(phone, inContacts);
                if (IgnoreStorage.Action.DontTranscribe == action)
                    return false;
            }
        }
        return true;
    }

    public JobStatusModel getStatus(Record record) {
        Job job = getJob(record.getUUID());
        return job == null ? null : job.getStatus();
    }

    public boolean isEnqueued(Record record) {
        return getJob(record.getUUID()) != null;
    }

    public TranscribeState.Job getJob(UUID record) {
        synchronized (mJobs) {
            for (TranscribeState.Job job : mJobs) {
                if (job.record.equals(record))
                    return job;
            }
        }
        return null;
    }

    public List<TranscribeState.Job> getJobs() {
        synchronized (mJobs) {
            return new ArrayList<>(mJobs);
        }
    }

    public void onUpdated(TranscribeState.Job job) {
        EventBus.getDefault().post(new TranscribeJobUpdated(job));
    }

    /**
     * Called after a job's response was replaced. Completed, Failed and Cancelled each have a
     * handler. For any other status only the event is posted, and the queue is written in every
     * case.
     */
    void onStatusUpdated(TranscribeState.Job job) {
        if (job.getStatus() == JobStatusModel.Completed)
            onComplete(job);
        else if (job.getStatus() == JobStatusModel.Failed)
            onFail(job);
        else if (job.getStatus() == JobStatusModel.Cancelled)
            onCancelled(job);

        EventBus.getDefault().post(new TranscribeStatusUpdated(job.record));
        commit();
    }

    private void onCancelled(TranscribeState.Job job) {
        synchronized (mJobs) {
            mJobs.remove(job);
        }
    }

    private void onComplete(TranscribeState.Job job) {
        synchronized (mJobs) {
            // Removal comes first. If the job was already gone, the transcript is not applied, so
            // one response is not applied twice.
            if (!mJobs.remove(job))
                return;
        }
        try {
            JobResponse response = job.getResponse();
            List<String> diarization;
            List<String> transcript = response.getTranscript();
            // The job is already out of the queue, so a missing transcript or record ends it
            // without a transcription, and any exception is only logged.
            if (transcript == null)
                return;
            Record rec = mApp.getRecords().getWithScan(job.record);
            if (rec == null)
                return;
            diarization = response.getDiarization();
            Integer matchedSpeakerIdx = response.getMatchedSpeakerIdx();
            Transcription transcription = Transformer.decode(transcript, diarization, matchedSpeakerIdx);
            if (transcription != null) {
                // Partial jobs were trimmed before upload. This flag lets canSubmit allow a later
                // full submission when a subscription exists.
                transcription.isPartial = job.isPartial();
                rec.setTranscription(transcription);
                RecordsFileIO.toFile(rec);
            }
        } catch (Exception e) {
            Logger.log("Transcribe", e);
        }
    }

    private void onFail(TranscribeState.Job job) {
        synchronized (mJobs) {
            // Each failure raises the retry count, and the job is dropped once the count exceeds
            // three. With retries at 3, the next failure makes it 4 and removes the job. Otherwise
            // the job stays queued for another submit.
            job.onFailed();
            if (job.retriesLimitReached())
                mJobs.remove(job);
        }
        Logger.e("Transcribe Failed " + job.record + ", retries: " + job.getRetries());
    }

    public void onInvalidFile(TranscribeState.Job job) {
        synchronized (mJobs) {
            mJobs.remove(job);
        }
        EventBus.getDefault().post(new TranscribeStatusUpdated(job.record));
        commit();
        Logger.e("Transcribe returned invalid file: " + job.record);
    }

    /**
     * The job stays queued and only its invalid-ID count rises. No write follows.
     */
    public void onInvalidJobID(TranscribeState.Job job) {
        synchronized (mJobs) {
            job.onInvalidJobID();
        }
        Logger.e("Transcribe returned invalid job ID: " + job.record);
    }

    public boolean hasSubmitErrors() {
        synchronized (mJobs) {
            // True once any job has had seven or more invalid job ID replies since its last
            // successful submit.
            for (TranscribeState.Job job : mJobs)
                if (job.submitRetries > 6)
                    return true;
        }
        return false;
    }

    private static boolean betweenEx(long value, long low, long high) {
        return value > low && value < high;
    }

    public static boolean isAccepted(Record rec) {
        // The length in milliseconds must be strictly between 10000 and 3600000, and the file size
        // strictly between 0 and 52428800 bytes. An empty file is refused, and so is a length of
        // exactly 10000.
        if (!betweenEx(rec.getLength(), 10000L, 3600000L))
            return false;
        File file = rec.getFile();
        if (file == null)
            return false;
        return betweenEx(file.length(), 0, 52428800L);
    }

    public static boolean canSubmit(Record rec, boolean hasSubscription) {
        if (rec == null)
            return false;
        if (App.get().getTranscribe().isEnqueued(rec))
            return false;
        if (!TranscribeState.isAccepted(rec))
            return false;
        // a partial transcription may be completed only with a subscription
        if (rec.hasTranscription())
            return rec.isPartiallyTranscribed() && hasSubscription;
        return true;
    }

    /**
     * Gives a reason only for duration or size, with the limits passed to the messages as 10, 60
     * and 50. A record that is null, already transcribed or without a file gets null.
     */
    public static String getRejectReason(Record rec, Resources res) {
        if (rec == null)
            return null;
        if (rec.hasTranscription())
            return null;
        File file = rec.getFile();
        if (file == null)
            return null;

        long duration = rec.getLength();
        if (duration < 10000L)
            return res.getString(R.string.transcription_reject_min_duration, 10L);
        if (duration > 3600000L)
            return res.getString(R.string.transcription_reject_max_duration, 60L);
        long size = file.length();
        if (size > 52428800L)
            return res.getString(R.string.transcription_reject_max_size, 50L);
        return null;
    }

    synchronized public String getVoicePrint() {
        return mVoicePrint;
    }

    /**
     * null deletes the stored file and the value in memory. Otherwise memory is updated before the
     * write, so memory holds the new value even if the write fails.
     */
    synchronized public void setVoicePrint(String voicePrint) {
        final File file = new File(mApp.getFilesDir(), "voiceprint.vp");
        if (voicePrint == null) {
            file.delete();
            mVoicePrint = null;
        } else {
            try {
                mVoicePrint = voicePrint;
                byte[] data = mVoicePrint.getBytes(StandardCharsets.UTF_8);
                Files.write(data, file);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("TranscribeState", e);
            }
        }
    }

    synchronized public void loadVoicePrint() {
        final File file = new File(mApp.getFilesDir(), "voiceprint.vp");
        // A missing file or a read error leaves the value in memory as it was, which is null right
        // after construction.
        if (file.exists()) {
            try {
                byte[] data = Files.toByteArray(file);
                mVoicePrint = new String(data, StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("TranscribeState", e);
            }
        }
    }

    public static class Job extends BaseJob implements Comparable<TranscribeState.Job> {
        private UUID record;
        private boolean isPartial;
        /**
         * retries counts failed statuses. submitRetries counts invalid job ID replies and is reset
         * by onSubmitted.
         */
        private int retries;
        private int submitRetries;

        public Job(UUID record) {
            this.record = record;
        }

        public UUID getRecord() {
            return record;
        }

        public boolean isPartial() {
            return isPartial;
        }

        public void setPartial(boolean partial) {
            isPartial = partial;
        }

        @Override
        public int compareTo(TranscribeState.Job another) {
            return this.record.compareTo(another.record);
        }

        /**
         * Only the record UUID matters, so a job holding a newer response still matches the queued
         * one, and compareTo orders by the same key.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof Job))
                return false;

            Job job = (Job) o;
            return this.record.equals(job.record);
        }

        @Override
        public int hashCode() {
            return record.hashCode();
        }

        public void onFailed() {
            clear();
            retries++;
        }

        public boolean retriesLimitReached() {
            return retries > 3;
        }

        public int getRetries() {
            return retries;
        }

        public int onInvalidJobID() {
            return ++submitRetries;
        }

        @Override
        public void onSubmitted(String daemonUrl, JobResponse response) {
            super.onSubmitted(daemonUrl, response);
            submitRetries = 0;
        }
    }
}
