// Stand-in for Google Play services' fused location (a host's part, not the real service): a
// Robolectric shadow of LocationServices whose client answers lastLocation with the device's last
// known GPS location from Android's LocationManager (null when the device has none). A test or a
// run sets that position through ShadowLocationManager.setLastKnownLocation.
package com.quanono.ftalk.stubs

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {

    companion object {
        /** A client that answers getLastLocation only, with a completed task. */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val client = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(client.classLoader, arrayOf(client)) { _, method, _ ->
                if (method.name == "getLastLocation") {
                    Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                } else null
            } as FusedLocationProviderClient
        }
    }
}
