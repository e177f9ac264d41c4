/*
 * Runs a user action only after its prerequisites hold: a chosen subject first, then login, as the
 * need code asks. require checks both and records a diagnostic string in lastReport. It then
 * either runs the action at once and returns true, or shows a dialog and returns false, leaving
 * the action to that dialog's callback. A subject pick is stashed and committed through
 * SubjectChoice, and showLoginThen flushes that stash after login before running the action. With
 * no usable host activity the action runs directly.
 */
package cn.pribetra.app.container.gate;

import android.app.Activity;

import cn.pribetra.app.container.CourseContext;
import cn.pribetra.app.uilts.LoginState;
import cn.pribetra.app.view.dialog.LoginDialog;
import cn.pribetra.app.view.dialog.SubjectPickerDialog;

/**
 * 统一门控：执行用户动作前，按需先弹科目选择、再弹登录；条件满足后回落执行动作。
 * 宿主不可用时直接执行动作。
 */
public final class AppGate {

  /** Runnable 的替代 */
  public interface Action {
    void run();
  }

  /** 需要的前置条件：登录 / 科目 / 二者 */
  public static final int NEED_LOGIN = 1;
  public static final int NEED_SUBJECT = 2;
  /**
   * require compares need with ==, so these values are not combined as bit flags; any value other
   * than these three sets neither need, and the action runs at once.
   */
  public static final int NEED_SUBJECT_THEN_LOGIN = 3;
  /**
   * Overwritten by each require call and then suffixed with the branch taken, e.g. "need=3
   * login=false subject=true -> login_dialog".
   */
  private static volatile String lastReport = "unresolved";

  private AppGate() {}

  /** 是否已选科目。 */
  public static boolean hasSubject() {
    String code = CourseContext.resolve(null);
    // A null or blank resolved code counts as no subject.
    return code != null && !code.trim().isEmpty();
  }

  /** 是否已登录 */
  public static boolean isLogin() {
    return LoginState.isLoggedIn();
  }

  public static String lastReport() {
    return lastReport;
  }

  /**
   * 执行前置门控。
   *
   * @return 条件已满足并已同步执行 action 返回 true；否则弹窗并在操作完成后回落 action 返回 false
   */
  public static boolean require(final Activity act, int need, final Action action) {
    if (act == null || act.isFinishing()) {
      lastReport = "no_host need=" + need;
      if (action != null) {
        action.run();
      }
      return true;
    }
    final boolean needSubject = (need == NEED_SUBJECT || need == NEED_SUBJECT_THEN_LOGIN);
    final boolean needLogin = (need == NEED_LOGIN || need == NEED_SUBJECT_THEN_LOGIN);
    lastReport =
        "need=" + need + " login=" + isLogin() + " subject=" + hasSubject();
    // 1) 先科目：无已解析科目则弹科目选择器；选完未登录则补弹登录；均通过再回落 action
    if (needSubject && !hasSubject()) {
      lastReport += " -> subject_dialog";
      new SubjectPickerDialog(act)
          .setOnPickedListener(
              new SubjectPickerDialog.OnPickedListener() {
                @Override
                public void onPicked(SubjectChoice.Item item) {
                  SubjectChoice.stash(item); // 暂存选择，登录后再提交
                  SubjectChoice.commit(act, item); // 存本地（已登录则立即提交）
                  // Login is offered after a pick even when need was NEED_SUBJECT alone.
                  if (!isLogin()) {
                    showLoginThen(act, action);
                  } else if (action != null) {
                    action.run();
                  }
                }
              })
          .show();
      return false;
    }
    // 2) 再登录
    if (needLogin && !isLogin()) {
      lastReport += " -> login_dialog";
      showLoginThen(act, action);
      return false;
    }
    lastReport += " -> allow";
    if (action != null) {
      action.run();
    }
    return true;
  }

  /** 语义化别名：仅要求登录。 */
  public static boolean requireLogin(Activity act, Action action) {
    return require(act, NEED_LOGIN, action);
  }

  /** 语义化别名：仅要求科目。 */
  public static boolean requireSubject(Activity act, Action action) {
    return require(act, NEED_SUBJECT, action);
  }

  /** 弹登录框；登录成功后提交暂存科目并回落。 */
  private static void showLoginThen(final Activity act, final Action action) {
    new LoginDialog(act)
        .setOnLoggedListener(
            new LoginDialog.OnLoggedListener() {
              @Override
              public void onLogged() {
                // 暂存科目在登录后提交服务端
                SubjectChoice.flush(act);
                if (action != null) {
                  action.run();
                }
              }
            })
        .show();
  }
}
