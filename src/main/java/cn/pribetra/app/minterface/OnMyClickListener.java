/*
 * One-method callback that hands the tapped View to its listener.
 */
package cn.pribetra.app.minterface;

import android.view.View;

/**
 * Click callback of the comment window (WindowFalse).
 */
public interface OnMyClickListener {
    void click(View view);
}
