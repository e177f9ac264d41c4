/*
 * Handles a tap on one duration row: it stores the row's index in the shared selection array, then
 * refreshes the sheet's balance line and restyles the rows without rebuilding them.
 */
package cn.pribetra.app.system.activity.perm;

import android.view.View;

class OptionClickListener implements View.OnClickListener {
    final OptionBinder binder;
    final int index;

    OptionClickListener(OptionBinder binder, int index) {
        this.binder = binder;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // Writing into the shared array is what makes the sheet's buy button use this option.
        this.binder.selected[0] = this.index;
        this.binder.activity.updateSheetBalance(this.binder.balanceView, this.binder.skus, this.binder.selected[0]);
        this.binder.activity.highlightOptions(this.binder.container, this.binder.skus, this.binder.selected[0]);
    }
}
