// Stand-in for the Kidoz banner position (short name as the project imports it).
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

public enum a_2 { BOTTOM_CENTER }
