/*
 * A RecyclerView that calls swapAdapter(null, true) when it is detached from its window. The
 * adapter and the views it has laid out are dropped as soon as the list leaves the screen, rather
 * than staying attached while the view object is still referenced.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the adapter and its views once the list leaves the window
        swapAdapter(null, true);
    }

}
