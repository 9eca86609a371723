// Stand-in for the support library's RecyclerView (not served by any registry): the framework's own
// copy inside android-all, com.android.internal.widget.RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
