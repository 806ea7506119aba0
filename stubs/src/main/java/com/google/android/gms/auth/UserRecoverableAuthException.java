// Stand-in for Google Play services' UserRecoverableAuthException (GoogleAccountCredential catches it; never thrown here).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
