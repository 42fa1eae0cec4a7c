/*
 * Exposes a Google Analytics Tracker through one getter for callers that log events.
 */
package com.ralrolin.schoolyardmatching;

import com.google.android.gms.analytics.Tracker;

public interface ITrackerProvider {
    public Tracker getTracker();
}
