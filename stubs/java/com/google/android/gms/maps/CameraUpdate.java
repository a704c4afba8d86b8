// Plain stand-in for Google Maps (play-services-maps before 17 is not served here): no map is drawn.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
