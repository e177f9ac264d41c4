/*
 * Helpers that read a batch bean: one picks the leading items that have usable text, the other
 * works out how many trial plays the batch offers.
 */
package cn.pribetra.app.uilts;

import cn.pribetra.app.entity.learn.KoujueBatchBean;

import java.util.ArrayList;
import java.util.List;

public final class KoujueBatchUtils {

    /**
     * Keeps list order and stops as soon as limit items are collected. Null, empty or
     * whitespace-only content is skipped, so limit 2 over contents "a", " ", "b", "c" gives "a"
     * and "b".
     */
    public static List<KoujueBatchBean.ItemBean> selectItemsWithContent(KoujueBatchBean batch, int limit) {
        List<KoujueBatchBean.ItemBean> out = new ArrayList<>();
        if (batch == null || limit <= 0 || batch.getItems() == null) return out;
        List<KoujueBatchBean.ItemBean> items = batch.getItems();
        for (int i = 0; i < items.size() && out.size() < limit; i++) {
            KoujueBatchBean.ItemBean item = items.get(i);
            if (item == null || item.getContent() == null || item.getContent().trim().isEmpty()) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * Returns zero unless the coin cost is positive, the first item reports batchOwned 0, and
     * tryCount is positive. The result is capped by the item count, so tryCount 5 with 3 items
     * gives 3.
     */
    public static int countPlayableTries(KoujueBatchBean batch) {
        if (batch == null) return 0;
        if (batch.getCoinCost() <= 0) return 0;
        List<KoujueBatchBean.ItemBean> items = batch.getItems();
        if (items == null || items.isEmpty()) return 0;
        if (items.get(0).getBatchOwned() != 0) return 0;
        int tryCount = batch.getTryCount();
        if (tryCount <= 0) return 0;
        return Math.min(tryCount, items.size());
    }
}
