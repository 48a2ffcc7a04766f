/*
 * Tree of keyed child nodes, each holding its own list of values. get creates a missing child on
 * demand, so it never returns null, and each lookup of a new key grows the tree.
 */
package com.pelvetor.recorder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Node<Key, Value> {
    private Map<Key, Node<Key, Value>> children = new HashMap<>();
    private List<Value> entries = new ArrayList<>();

    public Node<Key, Value> get(Key nodeName) {
        Node<Key, Value> node = children.get(nodeName);
        if (node == null) {
            node = new Node<>();
            children.put(nodeName, node);
        }
        return node;
    }

    public Set<Map.Entry<Key, Node<Key, Value>>> getNodes() {
        return children.entrySet();
    }

    public List<Value> getEntries() {
        return entries;
    }

    public void put(Value uuid) {
        entries.add(uuid);
    }
}
