package events;

/**
 * Posted on the EventBus to ask the answering screen to move on to the next question.
 */
public class ShowNextEvent {
}
