package cn.pribetra.app.view.explain.model;

/**
 * A timed step on the explanation board: a written row of a block ("row"), an annotation ("annot"),
 * a sketch ("sketch") or a re-circling, from startMs for durMs; the indexes point into the script's
 * lists (-1 when unused).
 */
public class ExplainEvent {
    public String type;
    public long startMs;
    public long durMs;
    public int blockIndex = -1;
    public int rowIndex = -1;
    public int annotIndex = -1;
    public int recircleIndex = -1;
}
