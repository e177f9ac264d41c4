/*
 * Builds exam question lists: filterValidQuestions keeps usable questions, and interleaveExams
 * draws from several pools by weight until count items are gathered. Each pool has a used flag per
 * index and a front index marking its first unused entry. takeNextGroup advances front and returns
 * how many items it added, and interleaveExams adds that to the pool's deducted tally to lower its
 * next score.
 */
package network;

import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.ArrayList;
import java.util.List;

public class ExamUtils {

    /**
     * Keeps non-null questions whose type is "1" or "2" and whose answer list is non-empty, in
     * input order; a null input gives an empty list.
     */
    public static List<ExamJsonBean> filterValidQuestions(List<ExamJsonBean> list) {
        List<ExamJsonBean> res = new ArrayList<>();
        if (list == null) return res;
        for (ExamJsonBean q : list) {
            if (q == null) continue;
            String t = q.getType();
            if (!"1".equals(t) && !"2".equals(t)) continue;
            if (!(q.getLstQuestionAnswer() != null && !q.getLstQuestionAnswer().isEmpty())) continue;
            res.add(q);
        }
        return res;
    }

    private static boolean hasUnusedFrom(List<ExamJsonBean> pool, boolean[] used, int fromIndex) {
        if (pool == null) return false;
        for (int i = Math.max(0, fromIndex); i < pool.size(); i++) {
            if (!used[i]) return true;
        }
        return false;
    }

    // Picks from the pool with the highest weight / (taken + 1) each round, taking whole groups at once.
    public static List<ExamJsonBean> interleaveExams(List<List<ExamJsonBean>> pools, List<Integer> weightList, int count) {
        List<ExamJsonBean> result = new ArrayList<>();
        if (pools == null || pools.isEmpty() || count <= 0) return result;
        final int n = pools.size();
        final int[] weights = new int[n];
        for (int i = 0; i < n; i++) {
            // Missing, null, zero or negative weights all become 1.
            int w = (weightList != null && i < weightList.size())
                    ? Math.max(weightList.get(i) == null ? 0 : weightList.get(i), 1)
                    : 1;
            weights[i] = w;
        }
        final boolean[][] used = new boolean[n][];
        final int[] front = new int[n];
        final int[] deducted = new int[n];
        for (int i = 0; i < n; i++) {
            List<ExamJsonBean> p = pools.get(i);
            used[i] = new boolean[p == null ? 0 : p.size()];
        }
        int guard = 0;
        int guardMax = 200000;
        // A whole group is added at once, so the result can run past count; the guard caps the
        // number of rounds at 200000.
        while (result.size() < count && guard++ < guardMax) {
            int best = -1;
            double bestScore = -1.0;
            for (int bi = 0; bi < n; bi++) {
                if (!hasUnusedFrom(pools.get(bi), used[bi], front[bi])) continue;
                // With weights 3 and 1 and single questions, the picks go pool 0, 0, 0, then 1:
                // scores 3, then 1.5, then 1.0 tying pool 1's 1.0, where the strict > keeps the
                // lower index, then 0.75 loses to 1.0.
                double score = weights[bi] * 1.0 / (deducted[bi] + 1);
                if (score > bestScore) {
                    bestScore = score;
                    best = bi;
                }
            }
            if (best < 0) break;
            int gained = takeNextGroup(pools.get(best), used[best], front, best, result);
            deducted[best] += gained;
            if (gained == 0) break;
        }
        return result;
    }

    private static int takeNextGroup(List<ExamJsonBean> pool, boolean[] used, int[] front, int ki, List<ExamJsonBean> result) {
        int i = front[ki];
        while (i < pool.size() && used[i]) i++;
        if (i >= pool.size()) return 0;
        ExamJsonBean head = pool.get(i);
        String gid = head.getGroupId();
        int n = 0;
        // Without a group id the head is taken alone; with one, every unused question in the pool
        // sharing that id is taken, wherever it sits.
        if (gid == null || gid.isEmpty()) {
            used[i] = true;
            result.add(head);
            n = 1;
        } else {
            for (int j = 0; j < pool.size(); j++) {
                if (used[j]) continue;
                ExamJsonBean q = pool.get(j);
                if (q != null && gid.equals(q.getGroupId())) {
                    used[j] = true;
                    result.add(q);
                    n++;
                }
            }
        }
        while (front[ki] < pool.size() && used[front[ki]]) front[ki]++;
        return n;
    }

}
