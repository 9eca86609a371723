// Stand-in for the support library's LinearLayoutManager (not served by any registry): the
// framework's own copy inside android-all, com.android.internal.widget.LinearLayoutManager.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
