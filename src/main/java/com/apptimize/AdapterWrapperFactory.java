/*
 * Registers one data set observer per adapter on an adapter view. On each data change, the
 * observer refreshes whatever binding the tracker then holds for that view.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/** Refreshes the binding of an adapter view whenever its adapter's data change. */
class AdapterWrapperFactory {
    private final ViewTracker tracker;
    /**
     * Weakly keyed by view, so an entry does not keep its view alive.
     */
    private final Map<AdapterView, Adapter> observed = new WeakHashMap<AdapterView, Adapter>();

    AdapterWrapperFactory(ViewTracker tracker, AppContext context) {
        this.tracker = tracker;
    }

    public synchronized void attach(final AdapterView view, final AdapterViewWrapper wrapper) {
        Adapter adapter = view.getAdapter();
        // Re-attaching with the same adapter registers nothing, which avoids duplicate observers;
        // a different adapter gets an observer of its own.
        if (adapter == null || observed.get(view) == adapter) {
            return;
        }
        observed.put(view, adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The wrapper is looked up at change time, so a rebound wrapper is refreshed; if
                // none is bound, nothing happens.
                BindingNode node = tracker.getWrapper(view);
                if (node != null) {
                    node.refreshChildren();
                }
            }
        });
    }
}
