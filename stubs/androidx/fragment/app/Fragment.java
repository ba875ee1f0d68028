// Stand-in for androidx.fragment.app.Fragment (not served by any registry here): the framework Fragment does the work.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
