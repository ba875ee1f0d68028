// Stand-in for the Chartboost SDK logging level (members called by the project only).
package com.chartboost.sdk;

public enum LoggingLevel { ALL, NONE }
