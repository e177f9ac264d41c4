/*
 * Declares an empty final class with no fields or methods.
 */
package cn.pribetra.app.view.download.dlzone;

public final class DlZonePlaceholder {
}
