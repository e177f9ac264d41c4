/*
 * Decides whether a user action on a scene may go ahead, and shows an unlock panel when it may
 * not. Every entry point first folds its action into view, download or export. It then maps a
 * non-empty gate short name through RenderConfigProvider.accessGate and asks
 * ContentAccessUtils.resolveAccessState, passing the member flag and MemberChecker.isVip; only
 * UNLOCKED passes. A denied action can still pass when the key from sceneKey has an enabled quota
 * with a positive free limit, and runIfUnlocked then leaves the final decision to TaskUnlockGate.
 * An error thrown during the checks is logged and treated as allowed.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.system.activity.perm.TaskUnlockGate;

import java.util.Locale;

/**
 * 能力轴（门禁）入口：按 {@link ContentAccessUtils} 判定是否放行；
 * 不放行但有免费额度时交由额度判定，否则弹解锁窗。异常一律视为放行。
 */
public final class PermAxis {

	/**
	 * Callback for an allowed action; runIfUnlocked wraps it in a TaskUnlockGate.Allow, while
	 * runIfAllowed calls it directly.
	 */
	public interface Allow {
		void run();
	}

	// ==================== 纯判定（不触网）====================

	/** 把任意入参归一成 view/download/export 三之一。未知/view 一律落 view。 */
	static String resolveAction(String action) {
		// normalize turns null into an empty string, so null, blank, "view" and any unknown value
		// such as "share" all fall through to "view"; " Download " becomes "download" because of
		// the trim and lower-casing.
		String a = normalize(action);
		if ("download".equals(a)) return "download";
		if ("export".equals(a)) return "export";
		return "view";
	}

	/** 按关键字把任意键归入 koujue / video / doc / paper / other 之一。 */
	public static String sceneCategory(String key) {
		String s = normalize(key);
		if (s.isEmpty()) return "other";
		// The checks run in order and the first match wins, so "rhyme_paper" becomes koujue and
		// "doc_video" becomes video.
		if (s.contains("rhyme") || s.contains("koujue")) return "koujue";
		if (s.contains("video")) return "video";
		// doc is tested before the paper keywords, so "doc_report" becomes doc rather than paper.
		if (s.contains("doc")) return "doc";
		if (s.contains("paper") || s.contains("exam") || s.contains("question") || s.contains("practice")
				|| s.contains("answer") || s.contains("content_type") || s.contains("report")
				|| s.contains("analyze")) {
			return "paper";
		}
		return "other";
	}

	// ==================== 门禁判定入口 ====================

	/** 按场景 + 动作判定；不放行时弹解锁窗并返回 false。 */
	public static boolean ensureUnlocked(Activity act, String scene, String action, Boolean member, String gate) {
		// The action is resolved once and reused for both key and title so they agree; for
		// example, scene "paper" with action "download" gives key "paper_download" and the paper
		// download title.
		String a = resolveAction(action);
		return ensureUnlockedWithKey(act, sceneKey(scene, a), sceneTitle(act, scene, a), a, member, gate);
	}

	/** 按已算好的 featureKey/title 判定；不放行时弹解锁窗并返回 false，异常视为放行。 */
	public static boolean ensureUnlockedWithKey(Activity act, String featureKey, String title, String action,
			Boolean member, String gate) {
		// With no Activity nothing can be shown, so the result is a plain deny.
		if (act == null) return false;
		try {
			// An empty or null gate skips the mapping, and an empty string is passed to the access
			// check.
			String ag = gate != null && !gate.isEmpty() ? RenderConfigProvider.accessGate(act, gate) : "";
			String a = resolveAction(action);
			if (ContentAccessUtils.resolveAccessState(act, member, ag, MemberChecker.isVip(act), a)
					== ContentAccessUtils.AccessState.UNLOCKED) {
				return true;
			}
			// Unlike runIfUnlocked, this path tries no free-quota fallback; a non-UNLOCKED state
			// always prompts.
			showUnlockPrompt(act, featureKey, title, ag);
			return false;
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
			return true;
		}
	}

	// ==================== 动作点：放行 → 直接调原回调；不放行 → 本类弹窗 ====================

	/**
	 * 判定 + 执行原回调。非 view 动作需先登录；能力轴不放行且无免费额度 → 弹解锁窗；
	 * 否则再经 {@link TaskUnlockGate} 判定后执行 {@code allow}。
	 *
	 * @param gate 容器门禁短名，经 RenderConfigProvider 映射
	 */
	public static void runIfUnlocked(Activity act, String featureKey, String action, Boolean member, String gate, Allow allow) {
		// With no callback there is nothing to run, so the call returns silently.
		if (act == null || allow == null) return;
		final String a = resolveAction(action);
		// The key feeds both the free-quota lookup and the prompt; for example, featureKey "video"
		// with action "download" gives "video_download".
		final String key = sceneKey(featureKey, a);
		final String title = sceneTitle(act, featureKey, a);
		try {
			// Download and export need a logged-in user, meaning a non-empty stored user_id; view
			// skips this check. Without a user id a toast is shown and allow never runs.
			if (!"view".equals(a)) {
				String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
				if (uid == null || uid.isEmpty()) {
					Toast.makeText(act, R.string.copy_perm930_unlock_login_first, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// 门禁短名经 RenderConfigProvider 映射。
			String ag = gate != null && !gate.isEmpty() ? RenderConfigProvider.accessGate(act, gate) : "";
			ContentAccessUtils.AccessState st = ContentAccessUtils.resolveAccessState(
					act, member, ag, MemberChecker.isVip(act), a);
			// 能力轴不放行且无免费额度 → 直接弹解锁窗；有免费额度则交由额度判定。
			if (st != ContentAccessUtils.AccessState.UNLOCKED && !hasFreeQuota(key)) {
				showUnlockPrompt(act, key, title, ag);
				return;
			}
			if (st != ContentAccessUtils.AccessState.UNLOCKED) {
				Log.i("PermAxis", "gate=" + ag + " 但 " + key + " 有免费额度 ⇒ 由额度判定");
			}
			// 再走 TaskUnlockGate 的判定，放行后执行原回调。
			TaskUnlockGate.checkUnlock(act, key, title, new TaskUnlockGate.Allow() {
				@Override public void run() { allow.run(); }
			});
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
			allow.run();  // 异常绝不吞掉用户动作
		}
	}

	/** 同 {@link #runIfUnlocked}。 */
	public static void requestAllow(Activity act, String featureKey, String action, Boolean member, String gate, Allow allow) {
		runIfUnlocked(act, featureKey, action, member, gate, allow);
	}

	/** 同 {@link #runIfUnlocked}。 */
	public static void unlockThenRun(Activity act, String featureKey, String action, Boolean member, String gate, Allow allow) {
		runIfUnlocked(act, featureKey, action, member, gate, allow);
	}

	/** 同 {@link #runIfUnlocked}，但放行后直接执行 {@code allow}，不经 TaskUnlockGate。 */
	public static void runIfAllowed(Activity act, String featureKey, String action, Boolean member, String gate, Allow allow) {
		// Same login and access rules as runIfUnlocked, without the TaskUnlockGate step.
		if (act == null || allow == null) return;
		final String a = resolveAction(action);
		final String key = sceneKey(featureKey, a);
		final String title = sceneTitle(act, featureKey, a);
		try {
			if (!"view".equals(a)) {
				String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
				if (uid == null || uid.isEmpty()) {
					Toast.makeText(act, R.string.copy_perm930_unlock_login_first, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			String ag = gate != null && !gate.isEmpty() ? RenderConfigProvider.accessGate(act, gate) : "";
			// Passes when the state is UNLOCKED or when the key has free quota; only when both
			// fail is the prompt shown.
			if (ContentAccessUtils.resolveAccessState(act, member, ag, MemberChecker.isVip(act), a)
					!= ContentAccessUtils.AccessState.UNLOCKED && !hasFreeQuota(key)) {
				showUnlockPrompt(act, key, title, ag);
				return;
			}
			// The callback runs immediately on this thread once the checks pass.
			allow.run();
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
			allow.run();  // 异常绝不吞掉用户动作
		}
	}

	/**
	 * Pure check: it shows no prompt and does no login or quota test, and it forwards member
	 * exactly as given.
	 */
	public static boolean isUnlocked(Activity act, String action, Boolean member, String gate) {
		if (act == null) return false;
		try {
			// 门禁短名经 RenderConfigProvider 映射。
			String ag = gate == null || gate.isEmpty() ? "" : RenderConfigProvider.accessGate(act, gate);
			return ContentAccessUtils.resolveAccessState(act, member, ag, MemberChecker.isVip(act), resolveAction(action))
					== ContentAccessUtils.AccessState.UNLOCKED;
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
			return true;  // 异常绝不拦人
		}
	}

	/**
	 * 下载类动作的统一收口：能力门禁放行 → 免费额度放行 → 拦截弹窗。返回 true=放行。
	 */
	public static boolean tryDownload(Activity act, String featureKey, String gate) {
		// isUnlocked returns true on any error, so a failing check also lets the download through.
		if (isUnlocked(act, "download", null, gate)) return true;
		// 容器门禁不放行 ≠ 一定拦：仍有免费额度 → 由额度判定放行。
		if (hasFreeQuota(sceneKey(featureKey, "download"))) {
			Log.i("PermAxis", "容器门禁要拦，但 " + sceneKey(featureKey, "download")
					+ " 有免费额度 ⇒ 由额度判定（额度优先）");
			return true;
		}
		// The raw gate is passed because showUnlockPromptByGate does its own mapping through
		// RenderConfigProvider.
		showUnlockPromptByGate(act, featureKey, "download", gate);
		return false;
	}

	/** 免费额度可用（enabled && free_limit>0）。异常视为无额度。 */
	public static boolean hasFreeQuota(String featureKey) {
		try {
			SceneQuotaBean q = SceneQuotaBadge.getSceneQuota2(featureKey);
			// enabled is an int flag and any non-zero value counts as on; a null bean, or a free
			// limit of 0 or below, means no quota.
			return q != null && q.getEnabled() != 0 && q.getFreeLimit() > 0;
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
			return false;
		}
	}

	/** 下载动作的拦截收口：未解锁则弹解锁窗。返回 true=已拦（外面 return）。 */
	public static boolean promptDownload(Activity act, String featureKey, String gate) {
		// The return value is the reverse of tryDownload's, since true here means blocked; no
		// free-quota check is made.
		if (isUnlocked(act, "download", null, gate)) return false;
		showUnlockPromptByGate(act, featureKey, "download", gate);
		return true;
	}

	static String normalize(String s) {
		// Locale.ROOT keeps lower-casing independent of the device locale, so "EXPORT" always
		// becomes "export".
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	/** 解锁弹窗标题：export 用导出文案，其余按 scene（offline / paper / video）选文案，默认通用标题。 */
	public static String sceneTitle(Activity act, String scene, String action) {
		String s = normalize(scene);
		// export overrides every scene. Only the exact normalized scenes offline, paper and video
		// get their own titles, so doc or an empty scene gets the generic title.
		return act.getString("export".equals(resolveAction(action)) ? R.string.copy_perm930_unlock_scene_export
				: "offline".equals(s) ? R.string.copy_perm930_unlock_scene_offline_import
				: "paper".equals(s) ? R.string.copy_perm930_unlock_scene_paper_download
				: "video".equals(s) ? R.string.copy_perm930_unlock_scene_download
				: R.string.copy_perm930_unlock_title);
	}

	/**
	 * scene + action → 额度 sceneKey。offline 与 doc 有专门映射，其余为 scene_action（空 scene 记 other）。
	 */
	public static String sceneKey(String scene, String action) {
		String s = normalize(scene);
		String a = resolveAction(action);
		// An empty or null scene becomes other; for example, (null, "export") gives
		// "other_export".
		if (s.isEmpty()) s = "other";
		// offline maps both view and download to "offline_import".
		if ("offline".equals(s)) return "export".equals(a) ? "other_export" : "offline_import";
		// For doc: view gives "other_view", download gives "doc_download", export gives
		// "other_export".
		if ("doc".equals(s)) {
			if ("download".equals(a)) return "doc_download";
			if ("export".equals(a)) return "other_export";
			return "other_view";
		}
		// Other scenes keep their normalized text; for example, (" Video ", "DOWNLOAD") gives
		// "video_download".
		return s + "_" + a;
	}

	/**
	 * 解锁弹窗：记录 gate 后经 Perm930Gate 弹出「会员专属」解锁面板。
	 *
	 * @param featureKey 功能键（sceneKey）
	 * @param title      弹窗标题
	 * @param gate       已映射的容器门禁值，仅写入记录
	 */
	public static void showUnlockPrompt(Activity act, String featureKey, String title, String gate) {
		if (act == null) return;
		try {
			// 文案恒为「会员专属」，gate 仅留档。
			cn.pribetra.app.system.activity.perm.Perm930Gate.trackQuotaHit(featureKey, "gate=" + gate);
			cn.pribetra.app.system.activity.perm.Perm930Gate.showUnlockPanelLabeled(act, featureKey, title,
					0, 0, false, "", 0, true, act.getString(R.string.copy_perm930_unlock_sub_member_only), null);
		} catch (Throwable ignored) {
			LogUtils.logIgnored(ignored);
		}
	}

	/** 按场景弹窗：由 scene + action 推出 sceneKey 与标题后弹解锁窗。 */
	public static void showUnlockPromptForScene(Activity act, String scene, String action, String gate) {
		String a = resolveAction(action);
		// The action is resolved once so the key and the title stay consistent, as in
		// ensureUnlocked.
		showUnlockPrompt(act, sceneKey(scene, a), sceneTitle(act, scene, a), gate);
	}

	/** 同 {@link #showUnlockPromptForScene}。 */
	public static void showDenied(Activity act, String scene, String action, String gate) {
		showUnlockPromptForScene(act, scene, action, gate);
	}

	public static void showUnlockPromptByGate(Activity act, String featureKey, String action, String gate) {
		// Maps the gate short name the same way the check paths do; a null or empty gate stays
		// empty.
		String ag = gate == null || gate.isEmpty() ? "" : RenderConfigProvider.accessGate(act, gate);
		showUnlockPrompt(act, featureKey, action, ag);
	}

	/** 直接弹解锁面板，解锁后执行 {@code onUnlock}。 */
	public static void showUnlockDialog(Activity act, String scene, String title, int aigcRes, int pdfRes,
			boolean isPdf, String pdfTitle, int thumbRes, Runnable onUnlock) {
		if (act == null) return;
		try {
			// A null pdfTitle is passed as an empty string; if the panel call throws, the error is
			// logged and onUnlock is not run here.
			cn.pribetra.app.system.activity.perm.Perm930Gate.showUnlockPanel(act, scene, title,
					aigcRes, pdfRes, isPdf, pdfTitle == null ? "" : pdfTitle, thumbRes, true, onUnlock);
		} catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
	}

	/** 额度提示小字：有免费额度显示月免费次数，否则「会员专享」；未配置或关闭时为空。 */
	public static String quotaHint(String featureKey, String action) {
		try {
			// featureKey is treated as a scene and passed through sceneKey, for example ("paper",
			// "download") gives "paper_download", whereas hasFreeQuota takes a finished key.
			SceneQuotaBean q = SceneQuotaBadge.getSceneQuota2(sceneKey(featureKey, action));
			if (q == null || q.getEnabled() == 0) return "";
			int limit = q.getFreeLimit();
			// For example, free_limit 5 gives "每月免费 5 次，会员不限次", and 0 or a negative limit gives
			// "会员专享".
			return limit > 0 ? "每月免费 " + limit + " 次，会员不限次" : "会员专享";
		} catch (Throwable ignored) { LogUtils.logIgnored(ignored); return ""; }
	}
}
