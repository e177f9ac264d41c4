/*
 * Declares an empty ItemBase subclass; ParcelItem in turn extends this class.
 */
package app.model;

public class FileItem extends ItemBase {}
