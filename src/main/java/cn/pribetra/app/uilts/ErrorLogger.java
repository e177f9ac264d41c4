package cn.pribetra.app.uilts;

/**
 * The same logger as {@link LogUtils}, under the name part of the code uses.
 */
public class ErrorLogger extends LogUtils {
}
