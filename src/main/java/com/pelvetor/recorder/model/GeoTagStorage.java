/*
 * Keeps a JSON-persisted map from record UUID to geocoded place and a derived country, city and
 * street tree of UUIDs. Records with GPS are queued and resolved by RetrieveTasks on a
 * single-thread executor. These tasks write into the shared map, rebuild the tree, then save the
 * file and post LocalityMapUpdated on the main thread. Reads and writes of mMap hold its monitor,
 * since tasks and callers touch it from different threads.
 */
package com.pelvetor.recorder.model;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.pelvetor.recorder.events.LocalityMapUpdated;
import com.pelvetor.recorder.utility.GeoCoder;
import com.pelvetor.recorder.utility.serializers.JSON;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class GeoTagStorage {
    private final HashMap<UUID, GeoTag> mMap;
    private final File mFile;
    private final Queue<Record> mToRetrieve = new ConcurrentLinkedQueue<>();
    private final ExecutorService mTaskEx = Executors.newSingleThreadExecutor();
    private final Context mCtx;
    /**
     * Replaced whole by buildMap and published through this volatile field; put instead adds to
     * the current tree in place.
     */
    private volatile Node<String, UUID> mCacheMap = new Node<>();

    public static class GeoTag {
        private String country;
        private String city;
        private String street;
        private String formatted;

        public GeoTag(Address address) {
            country = address.getCountryName();
            city = address.getLocality();
            street = address.getThoroughfare();

            formatted = GeoCoder.format(address);
        }

        public String getCountry() {
            return country;
        }

        public String getCity() {
            return city;
        }

        public String getStreet() {
            return street;
        }

        /**
         * Prefers the geocoder's formatted text; otherwise joins the non-null parts with ", ", so
         * a tag with only city Y yields ", Y".
         */
        public String toString() {
            String res;
            if (formatted != null)
                res = formatted;
            else {
                StringBuilder sb = new StringBuilder();

                if (country != null)
                    sb.append(country);

                if (city != null)
                    sb.append(", ").append(city);

                if (street != null)
                    sb.append(", ").append(street);

                res = sb.toString();
            }
            return res;
        }
    }

    /**
     * Each enqueue starts a new task, and the executor runs them one at a time, so a later task
     * may find the queue already drained and change nothing.
     */
    private class RetrieveTask extends AsyncTask<Void, Void, Void> {
        private boolean changed = false;
        private final HashMap<UUID, GeoTag> map;
        private final WeakReference<GeoTagStorage> mStorageRef;

        public RetrieveTask(GeoTagStorage storage) {
            this.map = storage.mMap;
            this.mStorageRef = new WeakReference<>(storage);
        }

        @Override
        protected Void doInBackground(Void... args) {
            GeoTagStorage srv = mStorageRef.get();
            if (srv != null) {
                Record rec;
                while ((rec = mToRetrieve.poll()) != null) {
                    retrieve(rec);
                }

                // The tree is rebuilt here in the background, while saving waits for onPostExecute
                // on the main thread.
                if (changed)
                    buildMap();
            }
            return null;
        }

        private void retrieve(Record r) {

            // Only the first GPS location is geocoded; a record the geocoder cannot resolve gets
            // no tag and is not queued again.
            List<Record.GPSLocation> ll = r.getLocation();

            if (!ll.isEmpty()) {
                Address address = GeoCoder.resolve(mCtx, ll.get(0));
                if (address != null) {
                    synchronized (map) {
                        map.put(r.getUUID(), new GeoTag(address));
                    }
                    changed = true;
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (changed) {
                GeoTagStorage srv = mStorageRef.get();

                if (srv != null)
                    srv.commit();

                EventBus.getDefault().post(new LocalityMapUpdated());
            }
        }
    }

    public GeoTagStorage(Context ctx, File file) {
        mCtx = ctx;
        mFile = file;
        mMap = JSON.load(mFile, new TypeToken<HashMap<UUID, GeoTag>>() {
                }.getType(),
                new HashMap<>(),
                "GeoTagStorage");

        buildMap();
    }

    public GeoTag get(Record rec) {
        synchronized (mMap) {
            return mMap.get(rec.getUUID());
        }
    }

    public void put(Record rec, GeoTag tag) {
        synchronized (mMap) {
            mMap.put(rec.getUUID(), tag);
        }

        commit();

        // Adds to the current tree without rebuilding, so an older entry for the same UUID stays
        // there until the next buildMap.
        addEntry(mCacheMap, tag, rec.getUUID());
        EventBus.getDefault().post(new LocalityMapUpdated());
    }

    public void enqueue(Record rec) {
        mToRetrieve.add(rec);
        new RetrieveTask(this).executeOnExecutor(mTaskEx);
    }

    public void remove(Collection<Record> records) {
        mToRetrieve.removeAll(records);

        synchronized (mMap) {
            for (Record record : records)
                mMap.remove(record.getUUID());
        }

        commit();

        buildMap();

        EventBus.getDefault().post(new LocalityMapUpdated());
    }

    public void remove(Record record) {
        mToRetrieve.remove(record);

        synchronized (mMap) {
            mMap.remove(record.getUUID());
        }

        commit();

        buildMap();

        EventBus.getDefault().post(new LocalityMapUpdated());
    }

    /**
     * Reconciles the map with the given records: map {A, B} and recs [A, C], where C has GPS,
     * leave keys {B}, so B is removed and C queued. When anything is queued, the file and tree are
     * refreshed only by the task, and only if it resolves an address.
     */
    public void update(List<Record> recs) {
        Set<UUID> keys;
        synchronized (mMap) {
            keys = new HashSet<>(mMap.keySet());
        }

        Set<Record> add = new HashSet<>();

        for (Record r: recs) {
            if (!keys.remove(r.getUUID()) && r.hasGPS())
                add.add(r);
        }

        synchronized (mMap) {
            for (UUID k: keys)
                mMap.remove(k);
        }

        if (add.isEmpty()) {
            if (!keys.isEmpty()) {
                commit();

                buildMap();
            }
        } else {
            mToRetrieve.addAll(add);
            new RetrieveTask(this).executeOnExecutor(mTaskEx);
        }
    }

    private void commit() {
        synchronized (mMap) {
            JSON.store(mMap, mFile, "GeoTagStorage");
        }
    }

    public Node<String, UUID> getLocalityMap() {
        return mCacheMap;
    }

    private void buildMap() {
        Node<String, UUID> map = new Node<>();

        synchronized (mMap) {
            for (Map.Entry<UUID, GeoTag> p : mMap.entrySet()) {
                GeoTag tag = p.getValue();
                UUID uuid = p.getKey();
                addEntry(map, tag, uuid);
            }
        }
        mCacheMap = map;
    }

    /**
     * Files the UUID at the deepest level the tag names and stops at the first null part, creating
     * nodes as needed: country X, city Y and no street land in root.get(X).get(Y).
     */
    private static void addEntry(Node<String, UUID> map, GeoTag tag, UUID uuid) {
        String country = tag.getCountry();
        if (country == null)
            map.put(uuid);
        else {
            Node<String, UUID> n = map.get(country);
            String city = tag.getCity();
            if (city == null)
                n.put(uuid);
            else {
                n = n.get(city);
                String street = tag.getStreet();
                if (street == null)
                    n.put(uuid);
                else {
                    n = n.get(street);
                    n.put(uuid);
                }
            }
        }
    }
}
