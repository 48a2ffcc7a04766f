/*
 * Holds one recording's metadata (dates, participants, tags, GPS fixes, note, bookmarks and
 * transcription) as a plain object whose field names and enum values map directly to serialized
 * keys. Edits to the title, note, bookmarks or transcription call markUpdated, which stamps
 * ModifiedDate, and needUpload hands that stamp to the per-destination sync data. A transcription
 * can be attached either as a finished value or as a lazy Callable, which getTranscription runs
 * under the object's lock and then caches. updateFormat migrates an older layout in place and
 * reports whether anything changed.
 */
package com.pelvetor.recorder.model;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;
import com.pelvetor.recorder.model.upload.SyncDataGmail;
import com.pelvetor.recorder.model.upload.SyncMeta;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Record {
    public enum Source {
        /**
         * The explicit names fix the serialized form of each source, so renaming a constant in
         * code does not change stored values.
         */
        @SerializedName("CallIncoming")
        CallIncoming,
        @SerializedName("CallOutgoing")
        CallOutgoing,
        @SerializedName("Note")
        Note,
    }

    /**
     * A person participating in the call (either our user or his interlocutor).
     */
    public static class Person {
        public String Name;
        public String Phone;
        public String Email;
    }

    public static class GPSLocation {
        public Date Time;
        public double Latitude;
        public double Longitude;
        /**
         * Boxed so a fix without a known accuracy can be stored as null, unlike the primitive
         * coordinates.
         */
        public Float Accuracy;
    }

    private Date Date;
    /**
     * Last content change: setDate sets it to the start date, markUpdated sets it to the current
     * time, and needUpload passes it on.
     */
    private java.util.Date ModifiedDate;
    private @Deprecated String MessageID;  // legacy field, migrated into SyncData by updateFormat()
    private String ImportSource;
    /**
     * Initialized here so needUpload and updateFormat can use it on a new instance without a null
     * check.
     */
    private SyncMeta SyncData = new SyncMeta();
	private Date EndDate;
    private Person Creator;
    private Person Interlocutor;
	private long Length;
    private Source Source;

    /**
     * A fresh random id for each instance created in code.
     */
    private UUID UUID = java.util.UUID.randomUUID();
    private String Title;
    private List<String> Tags = new ArrayList<>();
    private List<GPSLocation> Location = new ArrayList<>();
    private String Note;
    private List<Bookmark> Bookmarks = new ArrayList<>();
    private Transcription Transcription;
    /**
     * Transient, so serialization skips it; a pending transcription exists only in memory until
     * getTranscription stores its result.
     */
    private transient Callable<Transcription> TranscriptionFuture;

    private java.io.File File;
    
    public Record() {
    }

    public Record(java.io.File file){
        File = file;
    }

    public UUID getUUID(){
        return UUID;
    }

    public void setTitle(String title) {
        Title = title;
        markUpdated();
    }
    public String getTitle() {
        return Title;
    }

    public Source getSource() {
        return Source;
    }
    public void setSource(Source mSource) {
        Source = mSource;
    }

    public Date getDate() {
        return Date;
    }
    public void setDate(Date date) {
        Date = date;
        // The modification stamp starts at the recording's own time rather than now, because
        // setDate does not call markUpdated.
        ModifiedDate = date;
    }

    public void setEndDate(Date endDate) {
        EndDate = endDate;
    }
    public Date getEndDate() {
        return EndDate;
    }

    public Person getCreator() {
        return Creator;
    }
    public void setCreator(Person mCreator) {
        Creator = mCreator;
    }
    public Person getInterlocutor() {
        return Interlocutor;
    }

    public String getPhone() {
        // Null when there is no interlocutor; otherwise that person's phone, which may itself be
        // null.
        return Interlocutor != null ? Interlocutor.Phone : null;
    }
    public void setInterlocutor(Person interlocutor) {
        Interlocutor = interlocutor;
    }

   
    public List<String> getTags() {
        return Tags;
    }
    public void setTags(List<String> mTags) {
        // Replaces the list without calling markUpdated, like setLocation, so these edits alone
        // leave ModifiedDate unchanged.
        Tags = mTags;
    }

    public List<GPSLocation> getLocation() {
        return Location;
    }
    public boolean hasGPS() {
        // False both for a null list, which setLocation(null) allows, and for an empty one.
        return Location != null && ! Location.isEmpty();
    }
    public void setLocation(List<GPSLocation> mLocation) {
        Location = mLocation;
    }

    public synchronized void setTranscription(Transcription transcription) {
        setTranscriptionDirect(transcription);
        markUpdated();
    }

    /**
     * Obtain transcription.
     * Null transcription is expected if transcription was not (yet?) made or
     * could not be obtained.
     * Note: this method will fetch transcription results from the corresponding
     * future iff it is still not null. If you want to check, whether the object
     * has transcription without blocking, call hasTranscription().
     */
    public synchronized Transcription getTranscription() {
        if (Transcription != null) {
            return Transcription;
        } else if (TranscriptionFuture != null) {
            try {
                // Storing the result means later calls return it without running the future again.
                Transcription = TranscriptionFuture.call();
            } catch (Exception ex) {
                Logger.log("TranscriptionFuture", ex);
            } finally {
                // Cleared in finally, so a future that throws is tried only once and later calls
                // return null.
                TranscriptionFuture = null;
            }
        }
        return Transcription;
    }

    /** Get transcription without storing the future's result or dropping the future. */
    public synchronized Transcription getTranscriptionDirect() {
        if (Transcription != null) {
            return Transcription;
        } else if (TranscriptionFuture != null) {
            try {
                // Runs the future on every call while it is pending, with no caching; an exception
                // yields null and leaves the future in place.
                return TranscriptionFuture.call();
            } catch (Exception ex) {
                Logger.log("getTranscriptionDirect", ex);
            }
        }
        return null;
    }

    public synchronized void setTranscriptionDirect(Transcription transcription) {
        // Dropping the pending future first means a null argument really clears the transcription,
        // instead of letting the future fill it in later.
        TranscriptionFuture = null;
        Transcription = transcription;
    }

    public synchronized void setTranscriptionFuture(Callable<Transcription> f) {
        TranscriptionFuture = f;
    }

    /**
     * Tells whether the transcription covers only part of the recording.
     *
     * If transcription is represented as an async. future, will block until a result
     * is obtained.
     */
    public synchronized boolean isPartiallyTranscribed() {
        final Transcription tsc = getTranscription();
        return tsc != null && tsc.isPartial;
    }

    /** Return true, if can do examine this object for transcription, without blocking */
    public synchronized boolean hasTranscription() {
        // True even when the pending future will fail or yield null, so it does not promise a
        // non-null getTranscription.
        return Transcription != null || TranscriptionFuture != null;
    }

    public void setLength(long length) {
		this.Length = length;
    }
    public long getLength() {
        return Length;
    }
 
    public void setNote(String text) {
        Note = text;
        markUpdated();
    }
    public String getNote() {
        return Note;
    }
 
    public void setFile(java.io.File mFile) {
        File = mFile;
    }
    public java.io.File getFile() {
        return File;
    }

    public void setImportSource(String s) {
        ImportSource = s;
    }
    public String getImportSource() {
        return ImportSource;
    }

	public ImmutableList<Bookmark> getBookmarks() {
        // A null list, which setBookmarks(null) allows, is replaced with an empty one so the copy
        // below can be built.
        if (Bookmarks == null) {
            Bookmarks = new ArrayList<>();
        }
        // Returns an immutable snapshot; changes must go through the add, remove and set methods,
        // which call markUpdated.
        return new ImmutableList.Builder<Bookmark>().addAll(Bookmarks).build();
	}

	public void setBookmarks(List<Bookmark> bookmarks) {
		Bookmarks = bookmarks;
        markUpdated();
	}

	public void updateBookmark(Bookmark bookmark) {
		// Re-sorts the whole list into Bookmark's natural order and stamps the modification time.
		Collections.sort(Bookmarks);
        markUpdated();
	}

	public void removeBookmark(Bookmark bookmark) {
		// Stamps the modification only when equals matched an element, so removing an absent
		// bookmark leaves ModifiedDate untouched.
		if (Bookmarks.remove(bookmark)) {
            markUpdated();
        }
	}

    public void addBookmark(Bookmark bookmark) {
        if (Bookmarks == null) {
            Bookmarks = new ArrayList<>();
        }
        Bookmarks.add(bookmark);
        // Sorting after each add keeps the list in Bookmark's natural order, which getBookmarks
        // returns as is.
        Collections.sort(Bookmarks);
        markUpdated();
    }

    public void markUpdated() {
        ModifiedDate = new Date();
    }

    public java.util.Date getModifiedDate() {
        return ModifiedDate;
    }
    public SyncMeta getSyncData() {
        return SyncData;
    }

    /** Return true, if the record needs upload to the given destination. */
    public boolean needUpload(String key) {
        // The decision is delegated to SyncData, given the current modification stamp and the
        // destination key.
        return SyncData.needUpload(ModifiedDate, key);
    }

    public boolean updateFormat() {
        boolean updated = false;
        if (MessageID != null) {
            // move the legacy MessageID into the sync data
            ModifiedDate = new Date(Date.getTime() + 1000);
            // The Gmail sync entry gets the same stamp as ModifiedDate, one second past the start;
            // a start of 10:00:00 gives 10:00:01 for both.
            SyncData.set(new SyncDataGmail(ModifiedDate, MessageID));
            // Clearing the legacy field makes any later updateFormat call skip this branch.
            MessageID = null;
            updated = true;
        } else if (ModifiedDate == null) {
            // A record with no modification stamp takes its start date, so needUpload gets a value
            // to pass on.
            ModifiedDate = Date;
            updated = true;
        }
        // True only when one of the two branches changed a field.
        return updated;
    }

    @Override
    public String toString() {
        // Prefers the title, then the file name, then a fixed placeholder.
        return Title != null ? Title : File != null ? File.getName() : "<no file>";
    }

    public void setTranscriptViewMode(Transcription.TranscriptDisplayMode m) {
        // Reading the transcription here may run a pending future and block the caller.
        Transcription tsc = getTranscription();
        // Without a transcription there is no mode to keep.
        if (tsc != null)
            tsc.viewMode = m;
    }

    public Transcription.TranscriptDisplayMode getTranscriptViewMode() {
        // May run a pending transcription future and block, just like the setter.
        Transcription tsc = getTranscription();
        return tsc == null
                                        ? null
                                        : tsc.viewMode;
    }
}
