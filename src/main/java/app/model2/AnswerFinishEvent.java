package app.model2;

/**
 * Posted when an answer sheet is finished; the answering screens close on it.
 */
public class AnswerFinishEvent {
}
