/*
 * Maps a container-type string to one of a fixed set of constants, each holding a lowercase code.
 * fromCode trims and lowercases the input, then tries a direct code match. Failing that, it asks
 * FormRenderMap whether the input is a renderer-style code and which container code hosts it.
 * Anything still unmatched falls back to GENERIC.
 */
package cn.pribetra.app.container;

import android.util.Log;

import java.util.Locale;

public enum ContainerRegistry {


    PORTAL("portal"),
    LIST("list"),
    TREE("tree"),
    PAPER("paper"),
    EXAM("exam"),
    DETAIL("detail"),
    GRAPH("graph"),


    DATA("data"),
    TASK("task"),
    MEMBER("member"),
    COIN("coin"),
    BIZ("biz"),
    BANNER("banner"),
    COURSE("course"),
    MSG("msg"),
    GENERIC("generic"),
    PROFILE("profile"),
    REPORT("report"),
    ORDER("order"),
    PACKAGE("package"),
    ACHIEVEMENT("achievement"),
    RANK("rank"),
    ACTIVITY("activity"),
    INVITE("invite"),


    AI_EXPLAIN("ai-explain"),

    AI_CARD("ai-card"),

    SEARCH("search"),

    RELATE("relate"),


    FEEDBACK("feedback"),


    NOTE_PAPER("note-paper"),

    NOTE_TEXT("note-text"),

    NOTE_GRAPHIC("note-graphic"),

    NOTE_PROP("note-prop"),


    COUPON("coupon"),

    INVOICE("invoice");

    /**
     * fromCode compares this against trimmed, lowercased input, so a code containing uppercase
     * letters or surrounding spaces could never be matched.
     */
    private final String code;

    ContainerRegistry(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Never returns null. Order of checks: null gives GENERIC; "custom" gives GENERIC; a direct
     * code match; the renderer bridge; GENERIC. For example, " Exam " becomes "exam" and returns
     * EXAM.
     */
    public static ContainerRegistry fromCode(String containerType) {
        if (containerType == null) return GENERIC;
        String trimmed = containerType.trim().toLowerCase(Locale.ROOT);
        if ("custom".equals(trimmed)) {
            return GENERIC;
        }
        for (ContainerRegistry value : values()) {
            if (value.code.equals(trimmed)) return value;
        }
        // Renderer-style codes are mapped to the container that hosts them
        if (FormRenderMap.looksLikeRenderer(trimmed)) {
            // The mapped code must itself equal one of the constants' codes; otherwise control
            // falls through to the warning and GENERIC.
            String mapped = FormRenderMap.containerForRenderer(trimmed);
            if (!mapped.isEmpty()) {
                for (ContainerRegistry value : values()) {
                    if (value.code.equals(mapped)) return value;
                }
            }
        }
        // Blank or whitespace-only input returns GENERIC without logging; only non-empty unknown
        // codes are logged.
        if (!trimmed.isEmpty()) {
            // Any Throwable from logging is swallowed, so the lookup still returns GENERIC.
            try {
                Log.w("ContainerRegistry", "未知 containerType=\"" + containerType
                        + "\" → GENERIC 兜底（既不在容器枚举、也不在长相桥表；请核对后端下发拼写）");
            } catch (Throwable ignored) {
            }
        }
        return GENERIC;
    }
}
