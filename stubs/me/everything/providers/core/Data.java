/*
 * Stand-in for the me.everything providers library's Data (me.everything.providers.core): the rows
 * a provider query returned, as a list that is never null.
 */
package me.everything.providers.core;

import java.util.List;

public class Data<T> {
    private final List<T> mList;

    public Data(List<T> list) {
        mList = list;
    }

    public List<T> getList() {
        return mList;
    }
}
