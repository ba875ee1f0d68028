// Stand-in for the IronSource banner size (members called by the project only).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    /**
     * These sizes carry no width or height, unlike IronSource's.
     */
    public static final ISBannerSize BANNER = new ISBannerSize();
    public static final ISBannerSize LARGE = new ISBannerSize();
    public static final ISBannerSize RECTANGLE = new ISBannerSize();
}
