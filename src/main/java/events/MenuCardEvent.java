package events;

/**
 * Posted on the EventBus to ask the answering screen to open its answer card (the question menu).
 */
public class MenuCardEvent {
}
