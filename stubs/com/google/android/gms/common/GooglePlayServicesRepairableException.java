// Stand-in for Google Play services (an ad service, not rebuilt): thrown when Play services need
// a repair. The stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
