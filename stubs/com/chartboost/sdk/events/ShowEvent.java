// Stand-in for the Chartboost SDK event; the project only receives it.
package com.chartboost.sdk.events;

public class ShowEvent {
}
