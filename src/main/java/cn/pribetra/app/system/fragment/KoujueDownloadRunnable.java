/*
 * Runs a batch download by calling downloadBatch on the listener's adapter with the listener's
 * bean and its first action button.
 */
package cn.pribetra.app.system.fragment;

/** 口诀下载回调：交给适配器下载该批次 */
class KoujueDownloadRunnable implements Runnable {

        final KoujueActionListener listener;

        KoujueDownloadRunnable(KoujueActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.adapter.downloadBatch(listener.bean, listener.buttons[0]);
        }
    }
