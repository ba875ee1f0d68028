// Stand-in for the OMID geometry helper (not the real library): only what c.d calls.
package com.iab.omid.library.kidoznet.d;

import org.json.JSONException;
import org.json.JSONObject;

public final class b {

    /** A view's rectangle as JSON: x, y, width, height. */
    public static JSONObject a(int x, int y, int width, int height) {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
