/*
 * Receives taps and long presses on a list item by position.
 */
package com.talnevex.marcianitogo;

import android.view.View;

public interface ItemClickListener {
        void onItemClick(View view, int position);
        boolean onLongClick(View view, int position);
    }
