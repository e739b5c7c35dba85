package com.beldenix.fragments.base;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Class used in the system to identify related objects such as fragments and
 * system wide event objects. It also is used to marshal activity context in
 * respect to current context
 * 
 */
public class ContextID {
    public static final String PARENT = ContextID.class.getCanonicalName() + ".PARENT_ID";
    public static final String REQUEST_CODE = ContextID.class.getCanonicalName() + ".RESULT_CODE";
    private static final String FRAGMENT_ID = ContextID.class.getCanonicalName();

    String id;
    @Inject
    ContextIDMapper mapper;
    @Inject
    Context context;

    /**
     * Obtain an identifier of the related object
     */
    public String getId() {
        // The id is created lazily, so every ContextID has a non-null id once read. save() and the
        // mapper always see a value unless setId(null) was called after the last read.
        if (id == null) {
            setId(UUID.randomUUID().toString());
        }
        return id;
    }

    /**
     * Force to assign particular id to the object
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Initialize object from the saved state.
     */
    public void create(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // If the bundle lacks the key, getString yields null and the id resets. A fresh UUID
            // is then generated, so the object is not matched with its previous instance.
            setId(savedInstanceState.getString(FRAGMENT_ID));
        }

        // Must run after injection, because mapper and context are injected fields. Any earlier
        // mapping under this id is replaced.
        mapper.add(this);
    }

    /**
     * Save state of the context id
     */
    public void save(Bundle savedInstanceState) {
        savedInstanceState.putString(FRAGMENT_ID, getId());
    }

    /**
     * Cleanup the flow before destroying object
     */
    public void destroy() {
        // Removes by the current id, so changing the id after create() leaves the old mapping in
        // place.
        mapper.remove(this);
    }

    /**
     * Obtain tied to the context id object
     */
    public Context getContext() {
        return context;
    }

    /**
     * Interface to propagate correct context in the object chain.
     * 
     * 
     */
    public interface Tracker {
        void setTargetContext(Context target);
    }

    /**
     * Objects which play a role of the holders identify some other object by
     * the ContextID. This is an example of the relation to find which object
     * object consumes other object.
     * 
     * 
     */
    public interface Holder {
        String getId();
    }
}
