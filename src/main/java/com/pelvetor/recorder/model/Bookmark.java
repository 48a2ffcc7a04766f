/*
 * Named time position; compareTo orders bookmarks by Time, narrowing the long difference to int.
 */
package com.pelvetor.recorder.model;

public class Bookmark implements Comparable<Bookmark> {
    public String Name;
    public long Time;

    public Bookmark(String name, long pos) {
        Name = name;
        Time = pos;
    }

    @Override
    public int compareTo(Bookmark another) {
        return (int) (Time - another.Time);
    }
}
