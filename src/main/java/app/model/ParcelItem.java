/*
 * Declares an empty subclass of FileItem, so it is also an ItemBase.
 */
package app.model;

public class ParcelItem extends FileItem {}
