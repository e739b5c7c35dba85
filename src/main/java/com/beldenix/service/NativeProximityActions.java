/*
 * Holds a proximity screen-off wake lock while calls exist, using the platform's own proximity
 * handling in place of the sensor listener in ProximityActions. On create it reads the lock level
 * by reflection and checks support through a hidden PowerManager method chosen by SDK level. Only
 * when a lock was made does it call ProximityActions.nativeMode(), which stops that class from
 * registering its sensor listener for the whole process. Call-change events then acquire or
 * release the lock, and destroy releases it.
 */
package com.beldenix.service;

import android.os.Build;
import android.os.PowerManager;

import com.beldenix.events.OnCallsChangedEvent;
import com.google.inject.Inject;

import java.lang.reflect.Field;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

public class NativeProximityActions {
    @Inject
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock = null;

    void onCreate(@Observes OnCreateEvent onCreateEvent) {
        int levelAndFlags = 0;
        try {
            Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            levelAndFlags = f.getInt(null);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if ((Boolean) powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", new Class[]{Integer.TYPE}).invoke(powerManager, levelAndFlags)) {
                    proximityWakeLock = powerManager.newWakeLock(levelAndFlags, "Beldenix.ProximityWakeLock");
                }
            } else {
                Integer supportedWakeLockFlags = (Integer) powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags").invoke(powerManager);
                if ((supportedWakeLockFlags & levelAndFlags) != 0x0) {
                    proximityWakeLock = powerManager.newWakeLock(levelAndFlags, "Beldenix.ProximityWakeLock");
                }
            }
            // If neither support check created a lock, this call throws, the catch resets the
            // field to null and nativeMode() is never reached, so useLock does nothing afterwards.
            proximityWakeLock.setReferenceCounted(false);
            ProximityActions.nativeMode();
        } catch (Exception e) {
            proximityWakeLock = null;
        }
    }

    void callsChanged(@Observes OnCallsChangedEvent event) {
        useLock(event.hasCalls());
    }

    private void useLock(boolean enable) {
        if (proximityWakeLock != null) {
            if (enable && !proximityWakeLock.isHeld()) proximityWakeLock.acquire();
            if (!enable && proximityWakeLock.isHeld()) proximityWakeLock.release();
        }
    }

    void onDestroy(@Observes OnDestroyEvent event) {
        useLock(false);
    }
}
