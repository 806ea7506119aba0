// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (GoogleAccountCredential catches it; never thrown here).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
}
