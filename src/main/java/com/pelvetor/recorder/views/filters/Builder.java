/*
 * Factories for record folders whose contents are worked out again on every getData call. One
 * factory keeps the records whose source equals a given value. The other walks a tree of nodes,
 * collects the records whose UUIDs the nodes list and sorts them.
 */
package com.pelvetor.recorder.views.filters;

import android.content.Context;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.Node;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.views.RecordsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Builder {
    public static RecordsAdapter.IFolder makeSourceSource(final Context ctx, final Record.Source source) {
        return new RecordsAdapter.IFolder() {
            @Override
            public List<Record> getData() {
                // The filter runs over the current in-memory list at call time.
                List<Record> records = App.get().getRecords().getItems();
                ArrayList<Record> result = new ArrayList<>();
                for (Record r : records) {
                    if (source.equals(r.getSource()))
                        result.add(r);
                }
                return result;
            }

            @Override
            public String getName() {
                return Formatter.getSourceName(ctx, source);
            }
        };
    }

    public static RecordsAdapter.IFolder makeGeoSource(final Node<String, UUID> node, final String name) {
        return new RecordsAdapter.IFolder() {
            private List<Record> generate() {
                final List<Record> res = new ArrayList<>();
                // Records are taken from rescan(false) on each call and matched by UUID.
                final List<Record> records = App.get().getRecords().rescan(false);
                // A local anonymous object lets the helper call itself recursively, visiting child
                // nodes before the node's own entries.
                new Object() {
                    public void append(Node<String, UUID> node) {
                        Set<Map.Entry<String, Node<String, UUID>>> nodes = node.getNodes();
                        for (Map.Entry<String, Node<String, UUID>> p : nodes)
                            append(p.getValue());

                        // Matching is a nested scan, so a UUID listed in several nodes adds its
                        // record once for each node.
                        for (UUID uuid : node.getEntries()) {
                            for (Record rec : records)
                                if (rec.getUUID().equals(uuid))
                                    res.add(rec);
                        }
                    }
                }.append(node);

                // The sort sets the final order, so the traversal order doesn't show in the
                // result.
                RecordsStorage.sort(res);
                return res;
            }

            @Override
            public List<Record> getData() {
                return generate();
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
