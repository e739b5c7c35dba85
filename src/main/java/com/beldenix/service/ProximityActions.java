/*
 * Reports whether something is near the proximity sensor during calls, as global
 * OnProxymitySensorChanged events. A listener is registered only while calls exist and native mode
 * is off; native mode is a static flag that NativeProximityActions sets once for all instances.
 * Pause and destroy always unregister, and unregistering also fires a final "not near" event.
 * onResume re-applies the current call state from WorkerService, so the listener comes back after
 * a pause.
 */
package com.beldenix.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.beldenix.events.OnCallsChangedEvent;
import com.beldenix.events.OnProxymitySensorChanged;
import com.beldenix.events.SystemWideEvent;
import com.google.inject.Inject;

import javax.inject.Named;

import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class ProximityActions {
    @Inject
    SensorManager sensorManager;

    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;

    private Sensor proximitySensor;
    /**
     * Tracks registration so repeated call events neither register the listener twice nor
     * unregister it when it was never added.
     */
    boolean registered = false;
    private static boolean nativeMode = false;

    private float maxRange = 4f;

    public static void nativeMode() {
        ProximityActions.nativeMode = true;
    }

    SensorEventListener listner = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading counts as near when it is below maxRange; with a sensor whose maximum is
            // 5, maxRange becomes 4, so a reading of 0 gives true and a reading of 5 gives false.
            if (event != null && event.values.length > 0)
                SystemWideEvent.fire(globalEventManager, new OnProxymitySensorChanged(event.values[0] < maxRange));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    void onCreate(@Observes OnCreateEvent onCreateEvent) {
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) maxRange = proximitySensor.getMaximumRange();
        if(maxRange > 4f) maxRange=4f; /* caps the detection range at 4 */
    }

    void callsChanged(@Observes OnCallsChangedEvent event) {
        if (!ProximityActions.nativeMode) {
            if (event.hasCalls() && !registered) {
                sensorManager.registerListener(listner, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                registered = true;
            }
            if (!event.hasCalls() && registered)
                unregister();
        }
    }

    void onResume(@Observes OnResumeEvent resume) {
        callsChanged(new OnCallsChangedEvent(WorkerService.getCallState().isActive()));
    }

    void onPause(@Observes OnPauseEvent pause) {
        unregister();
    }

    private void unregister() {
        if (registered) {
            sensorManager.unregisterListener(listner);
            registered = false;
            SystemWideEvent.fire(globalEventManager, new OnProxymitySensorChanged(false));
        }
    }

    void onDestroy(@Observes OnDestroyEvent event) {
        unregister();
    }
}
