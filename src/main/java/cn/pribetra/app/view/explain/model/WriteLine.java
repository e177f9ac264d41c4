/*
 * Plain mutable timing data for one row; nothing here checks that the durs add up to totalMs.
 */
package cn.pribetra.app.view.explain.model;

import java.util.List;

/**
 * One handwritten row of a block: its text, when it starts, the writing time of each beat and the
 * row's total.
 */
public class WriteLine {
    public String txt;
    public long startMs;
    public List<Integer> durs;
    public long totalMs;
}
