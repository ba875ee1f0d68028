// Stand-in for the IronSource placement; the project only receives it.
package com.ironsource.mediationsdk.model;

/**
 * Has no reward name or amount, unlike IronSource's placement.
 */
public class Placement {
}
