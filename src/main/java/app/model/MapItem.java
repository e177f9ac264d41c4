/*
 * Declares an empty subclass of ItemBase with no fields or methods.
 */
package app.model;

public class MapItem extends ItemBase {}
