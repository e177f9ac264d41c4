/*
 * Holds a subject pick in three pending preference keys until login, then writes it to the user's
 * course keys and submits it to the server. stash writes the pending keys and pending reads them
 * back. flush reads, clears and then commits them. commit always updates the local course keys,
 * but sends the request only when logged in with a non-blank user id. Failures inside the try
 * blocks are logged and not passed to the caller.
 */
package cn.pribetra.app.container.gate;

import android.content.Context;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoginState;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 科目选择的暂存与提交门面：登录前暂存、登录成功后提交。
 *
 * <p>提交失败不阻断操作，仅记录，不向用户抛错。
 */
public final class SubjectChoice {
  private static final String K_CODE = "gate_pending_subject_code";
  private static final String K_ID = "gate_pending_subject_id";
  private static final String K_NAME = "gate_pending_subject_name";

  private SubjectChoice() {}

  /** 清除暂存选择。 */
  public static void clearPending() {
    try {
      AppPreferences.getInstance().putString(K_ID, "");
      AppPreferences.getInstance().putString(K_CODE, "");
      AppPreferences.getInstance().putString(K_NAME, "");
    } catch (Throwable t) {
      LogUtils.logIgnored(t);
    }
  }

  /** 存本地 + 已登录则上报服务端。 */
  public static void commit(Context ctx, Item item) {
    if (item == null) return;
    try {
      // The local course keys are written before the login check, so a logged-out pick still
      // updates them.
      AppPreferences.getInstance().putString("user_course", item.name);
      AppPreferences.getInstance().putString("user_choose_course", item.id);
      AppPreferences.getInstance().putString("user_choose_course_code", item.code);
    } catch (Throwable t) {
      LogUtils.logIgnored(t);
    }
    if (!LoginState.isLoggedIn()) {
      return;
    }
    String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
    // Without a stored user id the submit is skipped; the local keys written above stay.
    if (userId == null || userId.trim().isEmpty()) {
      return;
    }
    try {
      // onSubscribe and onNext are empty, so a successful response changes nothing here.
      ApiClients.getIpService()
          .userSubmitCourse(item.id, userId)
          .compose(RxSchedulers.<Data>ioToMain())
          .subscribe(
              new BaseObserver<Data>() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(Data data) {}
              });
    } catch (Throwable t) {
      LogUtils.logIgnored(t);
    }
  }

  /** 登录成功后：清除暂存的选择并提交。 */
  public static void flush(Context ctx) {
    Item pending = pending();
    if (pending == null) return;
    // Pending keys are cleared before the commit, so a repeated flush with no new stash returns
    // early at the null check.
    clearPending();
    commit(ctx, pending);
  }

  /** 读取暂存的选择；无暂存返回 null。 */
  public static Item pending() {
    try {
      String id = AppPreferences.getInstance().getStringOrDefault(K_ID, "");
      String code = AppPreferences.getInstance().getStringOrDefault(K_CODE, "");
      String name = AppPreferences.getInstance().getStringOrDefault(K_NAME, "");
      // Only id and code decide presence: id "" with code "c1" still yields an Item, while a stash
      // holding only a name returns null.
      if ((id == null || id.trim().isEmpty()) && (code == null || code.trim().isEmpty()))
        return null;
      return new Item(id, code, name);
    } catch (Throwable t) {
      LogUtils.logIgnored(t);
      return null;
    }
  }

  /**
   * 暂存一次科目选择，登录成功后由 {@link #flush(Context)} 提交服务端。
   */
  public static void stash(Item item) {
    if (item == null) return;
    try {
      AppPreferences.getInstance().putString(K_ID, item.id);
      AppPreferences.getInstance().putString(K_CODE, item.code);
      AppPreferences.getInstance().putString(K_NAME, item.name);
    } catch (Throwable t) {
      LogUtils.logIgnored(t);
    }
  }

  /** 科目条目。 */
  public static final class Item {
    public final String id;
    public final String code;
    public final String name;

    public Item(String id, String code, String name) {
      // Nulls become "", so the fields are never null and pending() sees them as blank.
      this.id = id == null ? "" : id;
      this.code = code == null ? "" : code;
      this.name = name == null ? "" : name;
    }
  }
}
