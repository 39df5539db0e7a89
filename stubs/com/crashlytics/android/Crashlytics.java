// Stand-in for the Crashlytics crash-reporting kit: a plain object that Fabric.with takes; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
