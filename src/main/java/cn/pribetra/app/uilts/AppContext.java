package cn.pribetra.app.uilts;

/**
 * The app-wide helpers of {@link AppUtils}, under the name part of the code uses.
 */
public class AppContext extends AppUtils {
}
