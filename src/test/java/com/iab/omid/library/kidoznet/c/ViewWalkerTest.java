/*
 * Asserts the order in which the callback given to d.a receives four FrameLayout children with z
 * values 2, 1, 2 and 0. The test runs once with the last argument false and once with it true.
 */
package com.iab.omid.library.kidoznet.c;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewWalkerTest {

    @Test
    public void visitsChildrenInChildOrderOrByAscendingZ() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // Two equal z values check that ties keep the order in which the views were added.
        float[] z = {2f, 1f, 2f, 0f};
        View[] views = new View[z.length];
        for (int i = 0; i < z.length; i++) {
            views[i] = new View(context);
            views[i].setZ(z[i]);
            parent.addView(views[i]);
        }
        List<View> seen = new ArrayList<>();
        d walker = new d();

        walker.a(parent, new JSONObject(), (view, w, root) -> seen.add(view), false);
        // With false, the test expects plain child order.
        assertEquals(Arrays.asList(views[0], views[1], views[2], views[3]), seen);

        seen.clear();
        walker.a(parent, new JSONObject(), (view, w, root) -> seen.add(view), true);
        // With true, it expects ascending z, with ties kept in child order: z 0, then z 1, then
        // the two z 2 views as added.
        assertEquals(Arrays.asList(views[3], views[1], views[0], views[2]), seen);
    }
}
