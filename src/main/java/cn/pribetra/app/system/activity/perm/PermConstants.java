/*
 * Declares a package-private final class with no members.
 */
package cn.pribetra.app.system.activity.perm;

final class PermConstants {
}
