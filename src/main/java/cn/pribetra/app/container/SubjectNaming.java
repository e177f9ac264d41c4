/*
 * Picks a subject family name for an item, first by matching its subject id against the recognised
 * family names, then by a family suffix found in the item name. keys supplies those recognised
 * names and of consumes them, returning an empty string when nothing matches.
 */
package cn.pribetra.app.container;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 题目子项命名：按题目 subjectId 与名称里的大科后缀（_zy1/_zy2/_zyz/_fg），
 * 从可识别的大科名里给子项挑一个名字。
 * 全程容错，字段缺失时返回空串，不抛异常。
 */
public final class SubjectNaming {

    /** 名称后缀 → 对应的大科名（按顺序取第一个在可识别范围内的）。 */
    private static final String[][] FAMILY = {
            {"_zy1", "中药一"},
            {"_zy2", "中药二"},
            {"_zyz", "中药综", "中药综合"},
            {"_fg", "法规"},
    };

    /** 降级用的大科表（无运营配置时） */
    private static final String[] FALLBACK = {"中药一", "中药二", "中药综合", "法规"};

    private SubjectNaming() {}

    /** 可识别的大科关键字（优先用运营 rhymeFormSubjects 配置）。 */
    public static ArrayList<String> keys(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        try {
            // Entries are trimmed, blank ones are dropped and repeats are kept once, in the
            // configured order. If the provider throws or yields nothing usable, the fixed
            // four-name table is used instead.
            java.util.List<String> rhymeSubjects = RenderConfigProvider.rhymeFormSubjects(ctx);
            if (rhymeSubjects != null) {
                for (String one : rhymeSubjects) {
                    if (one != null && !one.trim().isEmpty() && !out.contains(one.trim())) out.add(one.trim());
                }
            }
        } catch (Throwable ignored) {
        }
        if (out.isEmpty()) {
            for (String one : FALLBACK) out.add(one);
        }
        return out;
    }

    public static String of(String name, String subjectId, ArrayList<String> keys) {
        // A null or empty list is replaced by keys(null), so the provider is asked without a
        // context, and an empty or failing result there ends in the fixed table.
        if (keys == null || keys.isEmpty()) keys = keys(null);
        String sid = subjectId == null ? "" : subjectId.trim();

        /* 一、subjectId 按大科名长度降序匹配：先看结尾，再看包含。 */
        if (!sid.isEmpty()) {
            ArrayList<String> byLen = new ArrayList<>(keys);
            // Longest names come first, so a longer name wins over a shorter one it contains.
            // Collections.sort is stable, so names of equal length keep their list order.
            Collections.sort(byLen, new Comparator<String>() {
                @Override public int compare(String a, String b) {
                    int la = a == null ? 0 : a.length();
                    int lb = b == null ? 0 : b.length();
                    return lb - la;
                }
            });
            // A name that ends the id beats one that only appears inside it, even if the inner one
            // is longer.
            for (String k : byLen) {
                if (k == null || k.isEmpty()) continue;
                if (sid.endsWith(k)) return k;
            }
            for (String k : byLen) {
                if (k == null || k.isEmpty()) continue;
                if (sid.contains(k)) return k;
            }
        }

        /* 二、名称里的大科后缀映射大科；只看第一个命中的后缀。 */
        String low = name == null ? "" : name.toLowerCase();
        for (String[] fam : FAMILY) {
            if (!low.contains(fam[0])) continue;
            /* 取该后缀下第一个落在可识别范围内的大科名。 */
            for (int i = 1; i < fam.length; i++) if (keys.contains(fam[i])) return fam[i];
            // Only the first suffix found in the lowercased name counts. If none of its names is
            // recognised, the loop stops and an empty string is returned; later suffixes are not
            // tried.
            break;
        }
        return "";
    }
}
