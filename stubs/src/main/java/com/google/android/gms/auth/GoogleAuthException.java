// Stand-in for Google Play services' GoogleAuthException (GoogleAccountCredential catches it; never thrown here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
