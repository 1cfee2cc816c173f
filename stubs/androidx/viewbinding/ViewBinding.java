// Stand-in for androidx.viewbinding, which no registry here serves: only what ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

/** A generated binding: typed handles to a layout's views, and the layout's root. */
public interface ViewBinding {
    View getRoot();
}
