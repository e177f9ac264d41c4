/*
 * Handles the Boolean result of copying a rhyme batch for RhymelistFragment. A true result shows a
 * success toast, reloads the fragment's list, clears its needsReload flag and opens
 * DoRhymeActivity for the copied batch. A false or null result only shows a failure toast. onFinal
 * and onSubscribe are empty, so the subscription is not kept.
 */
package cn.pribetra.app.system.fragment;

import android.content.Intent;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

class CopyResultObserver extends DataObserver<Boolean> {

        final RhymelistFragment fragment;
        final KoujueBatchBean bean;
        final int batchIndex;

        /**
         * Keeps the fragment, batch bean and index so that the success path can build the
         * DoRhymeActivity intent.
         */
        CopyResultObserver(RhymelistFragment fragment, KoujueBatchBean bean, int batchIndex) {
            this.fragment = fragment;
            this.bean = bean;
            this.batchIndex = batchIndex;
        }

        @Override
        public void onFinal() {
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onSuccess(Boolean obj) {
            // obj is checked for null before it is unboxed, so a null result shows the failure
            // toast and does not throw.
            if (obj != null && obj) {
                Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.copy_java_rhymelist_fragment_009), Toast.LENGTH_SHORT).show();
                fragment.loadData();
                // needsReload is set to false only after loadData has been called on this path.
                fragment.needsReload = false;
                Intent intent = new Intent(fragment.getContext(), DoRhymeActivity.class);
                intent.putExtra("batchName", bean.getBatchName());
                intent.putExtra("batchIndex", batchIndex);
                fragment.startActivity(intent);
            } else {
                Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.copy_java_rhymelist_fragment_010), Toast.LENGTH_SHORT).show();
            }
        }
    }
