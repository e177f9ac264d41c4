/*
 * Plain mutable data for one board block: every field is public and unchecked, and the sketch
 * fields sit beside the title, rows and note with nothing here enforcing which set is filled.
 */
package cn.pribetra.app.view.explain.model;

import java.util.List;

/**
 * A block written on the board: its kind ("table", "timeline", ...), where it goes ("bottom",
 * "right", ...), its title, rows and note, or a sketch (name, nodes, keyword, figure), and when it
 * starts.
 */
public class WriteBlock {
    public String kind;
    public String layout;
    public String title;
    public String note;
    public List<WriteLine> lines;
    public boolean sketch;
    public String sketchName;
    public List<String> sketchNodes;
    public String sketchKw;
    public String sketchFig;
    public long startMs;
}
