// Stand-in for the Kidoz banner listener (short name as the project imports it).
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public interface a_2 {
    // Banner ready
    void a();

    // Banner load error
    void a(String message);

    // Banner closed
    void b();

    // Banner no fill
    void c();
}
