/*
 * Screen contract: a name for analytics, plus hooks for tracking start and stop.
 */
package com.talrovik.view;

public interface AnalyticsScreen {

    String getAnalyticsName();

    void trackOnStart();

    void trackOnStop();
}
