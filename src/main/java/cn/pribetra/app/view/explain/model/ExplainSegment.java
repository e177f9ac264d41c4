package cn.pribetra.app.view.explain.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One spoken sentence of an explanation: its text, where it starts on the timeline, how fast it is
 * read, the pause after it, the marks drawn while it is read, and which role reads it.
 */
public class ExplainSegment {
    public String text;
    public long startMs;
    public float speed = 1f;
    public long pauseAfterMs;
    public List<ExplainMark> marks = new ArrayList<>();
    public String roleId;

    public ExplainSegment(String text, long startMs) {
        this.text = text;
        this.startMs = startMs;
    }

    public ExplainSegment setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public ExplainSegment setPauseAfter(long pauseAfterMs) {
        this.pauseAfterMs = pauseAfterMs;
        return this;
    }

    public ExplainSegment addMark(ExplainMark mark) {
        if (marks == null) marks = new ArrayList<>();
        marks.add(mark);
        return this;
    }
}
