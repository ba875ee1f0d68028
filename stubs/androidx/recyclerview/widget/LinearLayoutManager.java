// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (not served by any registry here):
// the stand-in RecyclerView always lays its rows out vertically, so this only carries the context.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
