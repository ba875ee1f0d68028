// Stand-in for the IronSource banner layout; the project only holds a reference to it.
package com.ironsource.mediationsdk;

/**
 * Not a view here, unlike IronSource's, which is a FrameLayout.
 */
public class IronSourceBannerLayout {
}
