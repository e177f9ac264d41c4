package app.listen;

/**
 * Posted on the EventBus when the user picks an answer on the answering pager: the question's
 * position, the picked option labels and whether they are right. The listening player of the
 * answering screen reacts to it.
 */
public class AnswerEvent {
    /** Position of the question in the paper. */
    public final int engine;
    /** Picked option labels, joined. */
    public final String voice;
    /** Whether the pick is right. */
    public final boolean tag;

    public AnswerEvent(int engine, String voice, boolean tag) {
        this.engine = engine;
        this.voice = voice;
        this.tag = tag;
    }
}
