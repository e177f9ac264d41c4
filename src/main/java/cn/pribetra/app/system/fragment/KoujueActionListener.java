/*
 * Routes presses on a rhyme batch row's action buttons. Key 2 calls RowActions.tryOpenRow with the
 * download coin cost and a KoujueDownloadRunnable as the action. Every other key calls
 * openRowWithGate with the batch's own coin cost and name, and openAction as the action. The
 * adapter, holder, bean and buttons are kept as fields so the runnable can reach them later.
 */
package cn.pribetra.app.system.fragment;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.uilts.RowActions;

/** 口诀卡片按钮回调（下载与查看） */
    class KoujueActionListener implements RowActions.Listener {

        final RhymelistFragment.BatchAdapter adapter;
        final RhymelistFragment.BatchAdapter.BatchViewHolder holder;
        final KoujueBatchBean bean;
        /**
         * The download runnable passes buttons[0] to downloadBatch, so the array must hold at
         * least one entry.
         */
        final RowActions.ActionButtons[] buttons;
        final Runnable openAction;

        KoujueActionListener(RhymelistFragment.BatchAdapter adapter, RhymelistFragment.BatchAdapter.BatchViewHolder holder,
                KoujueBatchBean bean, RowActions.ActionButtons[] buttons, Runnable openAction) {
            this.adapter = adapter;
            this.holder = holder;
            this.bean = bean;
            this.buttons = buttons;
            this.openAction = openAction;
        }

        @Override
        public void onAction(int key) {
            // Only key 2 starts a download; every other key value falls through to the view
            // branch.
            if (key == 2) { // 下载按钮
                RowActions.tryOpenRow(
                        holder.itemView.getContext(),
                        "koujue_download",
                        "下载口诀",
                        RhymelistFragment.BatchAdapter.downloadCoinCost(),
                        holder.itemView.getContext().getString(R.string.perm930_act_download),
                        new KoujueDownloadRunnable(this));
            } else { // 其他按钮：查看口诀
                // The view branch uses the bean's own coin cost, while the download branch uses
                // one shared cost from BatchAdapter.
                RowActions.openRowWithGate(
                        holder.itemView.getContext(),
                        "koujue_view",
                        "查看口诀",
                        bean.getCoinCost(),
                        holder.itemView.getContext().getString(R.string.perm930_act_view),
                        "koujue",
                        bean.getBatchName(),
                        openAction);
            }
        }
    }
