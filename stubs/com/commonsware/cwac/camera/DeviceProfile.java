/*
 * Stand-in for the base camera library's DeviceProfile, which no registry here serves: device
 * quirks. No device here runs a custom ROM.
 */
package com.commonsware.cwac.camera;

import android.content.Context;

public class DeviceProfile {

    private static DeviceProfile instance;

    public static synchronized DeviceProfile getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceProfile();
        }
        return instance;
    }

    public boolean isCustomRom() {
        return false;
    }
}
