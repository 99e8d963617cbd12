/*
 * Base for components that register on the shared bus only when their module's class can be
 * loaded. Each one forwards module events through DralatecHighway.sendEvent and sends the module's
 * meta once a subclass has set mIHaveNeeds. Subclasses supply the class name to probe and the meta
 * JSON, and they implement checkNeeded.
 */
package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayComponent;

import org.json.JSONObject;

/**
 * A Highway component that listens on the bus to a module of the app, sends that module's events
 * and, when the server needs it, the module's meta data.
 */
public abstract class AbstractHighwayComponent implements HighwayComponent {

    private static final String TAG = "DRALATEC/AbstractHighwayComponent";

    /**
     * Set by checkNeeded when the server needs meta data that this component supplies.
     */
    protected boolean mIHaveNeeds = false;

    protected abstract JSONObject retrieveComponentMeta();

    /**
     * The name of a class of the module this component listens to.
     */
    protected abstract String getModuleRelevantClassName();

    /**
     * Registers the component on the bus when its module is in the app.
     */
    @Override
    public void onStart() {
        try {
            // Loading the class by name only tests whether the module is present. When it is
            // absent, the component never registers and its subscriber methods receive nothing.
            Class.forName(getModuleRelevantClassName());
            BusProvider.getInstance().register(this);
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug(TAG, "Module not found, not listening: " + getModuleRelevantClassName());
        }
    }

    @Override
    public void trySendNeededMeta() {
        // Nothing is sent unless needs were flagged, and a null meta is skipped silently. The flag
        // is not cleared here, so every call made while it is set sends again.
        if (mIHaveNeeds) {
            JSONObject meta = retrieveComponentMeta();
            if (meta != null) {
                DralatecHighway.getInstance().sendMetaData(meta, new DralatecHighway.ISendMetaResponseHandler() {
                    @Override
                    public void success() {
                        DralatecUtils.LogDebug(TAG, "Component meta sent.");
                    }

                    @Override
                    public void error() {
                        DralatecUtils.LogError(TAG, "Couldn't send component meta.");
                    }
                });
            }
        }
    }

    @Override
    public boolean shouldPreventEvents() {
        // By default a component never holds events back. An override returning true keeps them
        // cached, as a test shows.
        return false;
    }

    protected void sendEvent(String eventName, JSONObject eventExtra) {
        DralatecHighway.getInstance().sendEvent(eventName, eventExtra);
    }
}
