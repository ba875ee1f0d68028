// Stand-in for the OMID view-tree walker interface (not the real library): only what c.d implements.
package com.iab.omid.library.kidoznet.c;

import android.view.View;

import org.json.JSONObject;

public interface a_2 {

    JSONObject a(View view);

    void a(View root, JSONObject rootObject, aInterface callback, boolean hasWindowFocus);

    /** Called for each child view the walker visits. */
    interface aInterface {
        void a(View view, a_2 walker, JSONObject rootObject);
    }
}
