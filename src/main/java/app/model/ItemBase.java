/*
 * Declares an empty base class that many classes in this package extend.
 */
package app.model;

public class ItemBase {}
