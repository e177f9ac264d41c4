package util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

public final class Logger2 {
  /**
   * While this is true, the extra combined-message lines in the throwable variants are skipped.
   */
  private static boolean consoleOnly = true;
  /**
   * Levels run from 0 (debug) to 3 (error). Any value above 3 silences every method.
   */
  private static int     logLevel    = 0;

  /**
   * Prints a debug log message to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   */
  public static void debug(String tag, String message) {
    if (logLevel == 0) {
      Log.d(tag, message);
    }
  }

  /**
   * Prints a info log message to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   */
  public static void info(String tag, String message) {
    if (logLevel <= 1) {
      Log.i(tag, message);
    }
  }

  /**
   * Prints a warning log message to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   */
  public static void warn(String tag, String message) {
    if (logLevel <= 2) {
      Log.w(tag, message);
    }
  }

  /**
   * Prints a warning log message and a throwable to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   * @param throwable The throwable to log. May be null.
   */
  public static void warnWithThrowable(String tag, String message, @Nullable Throwable throwable) {
    // With consoleOnly false, two entries are logged: one with the throwable's message appended,
    // and one with the stack trace.
    if (!consoleOnly) {
      warn(tag, appendThrowable(message, throwable));
    }
    if (logLevel <= 2) {
      Log.w(tag, message, throwable);
    }
  }

  /**
   * Prints a error log message to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   */
  public static void error(String tag, String message) {
    if (logLevel <= 3) {
      Log.e(tag, message);
    }
  }

  /**
   * Prints a error log message and a throwable to Logcat.
   *
   * @param tag The log message's tag.
   * @param message The log message text.
   * @param throwable The throwable to log. May be null.
   */
  public static void errorWithThrowable(String tag, String message, @Nullable Throwable throwable) {
    // Same pattern as warnWithThrowable, but at error level with a threshold of 3.
    if (!consoleOnly) {
      error(tag, appendThrowable(message, throwable));
    }
    if (logLevel <= 3) {
      Log.e(tag, message, throwable);
    }
  }

  private static String appendThrowable(String message, @Nullable Throwable throwable) {
    // A null throwable leaves the message unchanged.
    if (throwable == null) {
      return message;
    } else {
      String throwableMessage = throwable.getMessage();
      // A null or empty throwable message also leaves the message unchanged, so no dangling " - "
      // is added.
      if (!TextUtils.isEmpty(throwableMessage)) {
        return message + " - " + throwableMessage;
      } else {
        return message;
      }
    }
  }
}
