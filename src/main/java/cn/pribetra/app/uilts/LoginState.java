/*
 * Reports whether a user is logged in by checking that the stored user id is non-empty.
 */
package cn.pribetra.app.uilts;

public class LoginState {

    /**
     * 是否已登录:user_id 非空即视为已登录。
     */
    public static boolean isLoggedIn() {
        return EmptyUtils.isNotEmpty(AppPreferences.getInstance().getUserId());
    }
}
