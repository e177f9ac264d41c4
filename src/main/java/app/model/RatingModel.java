/*
 * Declares an empty subclass of ModelBase with no fields or methods.
 */
package app.model;

public class RatingModel extends ModelBase {}
