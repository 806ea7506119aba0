// Stand-in for Google Analytics v4 Tracker: records nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
