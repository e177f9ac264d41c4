/*
 * Declares an empty final class that has no fields or methods.
 */
package cn.pribetra.app.theme;

public final class ThemeColorScheme {}
