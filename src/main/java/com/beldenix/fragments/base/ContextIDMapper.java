/*
 * Keeps a two-way map between context ids and contexts, so an id carried by an event can be turned
 * back into its context and a context into its id. ContextID adds itself on create and removes
 * itself on destroy.
 */
package com.beldenix.fragments.base;

import android.content.Context;
import android.text.TextUtils;

import com.beldenix.logging.L;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Maps between identifiers and context object. It allows to obtain context from
 * event or other object context id.
 * 
 */
@Singleton
public class ContextIDMapper {
    ConcurrentHashMap<String, Context> fmaps = new ConcurrentHashMap<String, Context>();
    ConcurrentHashMap<Context, String> rmaps = new ConcurrentHashMap<Context, String>();

    public void add(ContextID c) {
        // Clearing first means re-adding the same id replaces its old context; getId assigns a
        // random UUID if no id was set yet.
        remove(c);

        if (c != null && !TextUtils.isEmpty(c.getId()) && c.getContext() != null) {

            fmaps.put(c.getId(), c.getContext());
            rmaps.put(c.getContext(), c.getId());

            L.d("Added context mapping (%d/%d) %s <-> %s", fmaps.size(), rmaps.size(), c.getId(), c.getContext().toString());

        } else {
            L.e("Try to add wrong context mapping");
        }
    }

    /**
     * Returns null for an id that was never added or was removed.
     */
    public Context get(String id) {
        return fmaps.get(id);
    }

    public void remove(ContextID cont) {
        if (cont != null && !TextUtils.isEmpty(cont.getId())) {

            Context co = fmaps.remove(cont.getId());
            if (co != null) {
                rmaps.remove(co);
            }

            L.d("Removed context mapping (%d/%d) %s <-> %s ", fmaps.size(), rmaps.size(), cont.getId(), String.valueOf(cont.getContext()));

        } else {
            L.e("Try to remove wrong context mapping");
        }
    }

    /**
     * Obtain context id mapped to the context
     */
    public String getContextId(Context c) {
        // The null guard is needed because ConcurrentHashMap rejects null keys.
        return c == null ? null : rmaps.get(c);
    }
}
