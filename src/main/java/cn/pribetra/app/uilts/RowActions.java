/*
 * Builds the view and download text buttons under a list row, and wires row clicks and long
 * presses through unlock gates. Button clicks are forwarded to a Listener as 1 or 2, and errors
 * are logged. Gated row opens go through openRowWithGate: a row with an item type and id is first
 * probed by ItemUnlockGate and runs at once if already unlocked. Otherwise TaskUnlockGate decides,
 * and on allow the composite key is stored in ExpiringKeyStore and the touch is reported before
 * the action runs. Every business action goes through runSafely, so a thrown error is logged
 * instead of crashing the app.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.perm.TaskUnlockGate;

/**
 * 列表行的「查看 / 下载」按钮构建，以及行点击、长按的门禁绑定。
 */
public final class RowActions {

	/** 长按后需执行的业务动作。返回 true=已消费长按。 */
	public interface LongPressAction {
		boolean run();
	}

	public interface Listener {
		/**
		 * action is 1 for view and 2 for download, matching the bits used in createActionButtons.
		 */
		void onAction(int action);
	}

	/** 行底操作按钮句柄：供下载进度回写「下载中 N/M」文案。 */
	public static final class ActionButtons {
		/**
		 * Either button is null when its bit is absent from actions.
		 */
		public final TextView viewButton;
		public final TextView downloadButton;

		ActionButtons(TextView viewButton, TextView downloadButton) {
			this.viewButton = viewButton;
			this.downloadButton = downloadButton;
		}
	}

	public static ActionButtons createActions(Context context, ViewGroup container, int actions, TextView textViewSample, Listener listener) {
		// No scene or type is passed, so the view button never shows the unlocked label.
		return createActionButtons(context, container, actions, textViewSample, null, null, listener);
	}

	/**
	 * 构建「查看 / 下载」按钮（actions 位 1=查看，2=下载）。传入 scene+type 且已解锁时「查看」按钮显示解锁完成文案。
	 */
	public static ActionButtons createActionButtons(Context context, ViewGroup container, int actions, TextView textViewSample, String scene, String type, Listener listener) {
		// Returns null when nothing is requested; otherwise the container is emptied, so calling
		// again on the same container replaces the buttons instead of appending more.
		if (context == null || container == null || actions == 0) return null;
		container.removeAllViews();
		// Unwraps to the Activity when possible, so the buttons are created with the Activity
		// context and its theme.
		Activity activity = findActivity(context);
		if (activity != null) context = activity;
		final Context finalContext = context;
		// Text size is copied in pixels from the sample view, with the ts_body_s dimension as the
		// fallback.
		float textSize = textViewSample == null ? finalContext.getResources().getDimension(R.dimen.ts_body_s) : textViewSample.getTextSize();
		// Boolean.TRUE.equals treats a null lookup result as locked.
		boolean unlocked = scene != null && type != null && Boolean.TRUE.equals(ItemUnlockGate.isUnlocked(scene, type));
		// actions 3 builds both buttons, 1 builds only view and 2 builds only download.
		TextView viewButton = (actions & 1) != 0 ? createActionLabel(finalContext, textSize, unlocked ? R.string.copy_perm930_unlock_ok : R.string.perm930_act_view) : null;
		TextView downloadButton = (actions & 2) != 0 ? createActionLabel(finalContext, textSize, R.string.perm930_act_download) : null;
		if (viewButton != null) container.addView(viewButton);
		if (downloadButton != null) container.addView(downloadButton);
		ActionButtons buttons = new ActionButtons(viewButton, downloadButton);
		// Without a listener the buttons are shown but do nothing when tapped.
		if (listener == null) return buttons;
		if (viewButton != null) {
			viewButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						listener.onAction(1);
					} catch (Throwable t) {
						LogUtils.logIgnored(t);
					}
				}
			});
		}
		if (downloadButton != null) {
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						listener.onAction(2);
					} catch (Throwable t) {
						LogUtils.logIgnored(t);
					}
				}
			});
		}
		return buttons;
	}

	/** 行级长按：无 scene 直接执行 action；否则先经门禁，放行后执行 action。 */
	public static ActionButtons addActionButtons(Context context, ViewGroup container, int actions, TextView textViewSample, String scene, String type, Listener listener) {
		return createActionButtons(context, container, actions, textViewSample, scene, type, listener);
	}

	public static void bindLongPress(View row, final Context context, final String scene, final String page,
									 final int actions, final String gateKey, final LongPressAction action) {
		if (row == null) return;
		// A null action clears any earlier long-press listener on the row.
		if (action == null) {
			row.setOnLongClickListener(null);
			return;
		}
		if (TextUtils.isEmpty(scene)) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				// With no scene, the action's own return value decides whether the long press is
				// consumed.
				@Override public boolean onLongClick(View view) { return action.run(); }
			});
		} else {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View view) {
					// One-element arrays let the inner Runnable record whether it ran and what the
					// action returned.
					final boolean[] used = {false};
					final boolean[] result = {false};
					if (tryOpenRow(context, scene, page, actions, gateKey, new Runnable() {
						@Override public void run() { used[0] = true; result[0] = action.run(); }
					})) {
						// true means the gate took over and the action has not run yet, so the
						// press is consumed.
						return true;
					}
					// When the gate ran the action synchronously, its own result is returned;
					// otherwise the press is consumed.
					return used[0] ? result[0] : true;
				}
			});
		}
	}

	/**
	 * 行级短按：无 scene 直接执行 action；否则经 {@link #openRowWithGate} 门禁后执行。
	 */
	public static void bindClick(View row, final Context context, final String scene, final String page,
							 final int actions, final String gateKey, final String type, final String itemId,
							 final Runnable action) {
		if (row == null) return;
		if (TextUtils.isEmpty(scene)) {
			// 无 scene：直接执行原动作。
			row.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// 单项点击异常降级：不吞点击、不崩应用，原动作照常执行。
					runSafely(action);
				}
			});
		} else {
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// A short press does not need the boolean result, so it is dropped.
					openRowWithGate(context, scene, page, actions, gateKey, type, itemId, action);
				}
			});
		}
	}

	/**
	 * 不带单项 type/itemId 的行级门禁入口，见 {@link #openRowWithGate}。
	 */
	public static boolean tryOpenRow(Context context, String scene, String gateKey, int actions, String sourceId, Runnable action) {
		// No item type or id is passed, so the probe step is skipped and TaskUnlockGate decides
		// directly.
		return openRowWithGate(context, scene, gateKey, actions, sourceId, null, null, action);
	}

	/**
	 * 行级门禁：有 type+itemId 时先探查单项是否已解锁，已解锁直接执行，否则走 TaskUnlockGate；
	 * 无单项时直接走 TaskUnlockGate。无有效 Activity 时直接执行 action。
	 * 返回 true = 已交由门禁处理（尚未执行 action），false = action 已执行。
	 */
	public static boolean openRowWithGate(Context context, String scene, String gateKey, int actions, String sourceId, String type, String itemId, Runnable action) {
		Activity act = findActivity(context);
		// A missing or finishing Activity cannot host a gate dialog, so the action runs without a
		// gate and false is returned.
		if (act == null || act.isFinishing()) {
			runSafely(action);
			return false;
		}
		// Both type and itemId must be non-empty; if either is missing the probe is skipped.
		boolean hasItem = type != null && !type.isEmpty() && itemId != null && !itemId.isEmpty();
		if (hasItem) {
			ItemUnlockGate.probeUnlocked(act, type, itemId, new ItemUnlockGate.Probe() {
				@Override public void onResult(boolean unlocked) {
					if (unlocked) {
						// 已解锁：记录复合键后直接执行。
						ExpiringKeyStore.putCompositeKey(scene, type, itemId);
						Log.i("ItemUnlock", "row-open: unlocked ⇒ skip gate scene=" + scene + " type=" + type + " id=" + itemId);
						runSafely(action);
					} else {
						// runTaskGate's return value is ignored here because this runs inside the
						// probe callback, after true has already been returned.
						runTaskGate(act, scene, gateKey, actions, sourceId, type, itemId, action);
					}
				}
			});
			return true; // 结果在 Probe 回调中处理
		}
		return runTaskGate(act, scene, gateKey, actions, sourceId, null, null, action);
	}

	private static boolean runTaskGate(Activity act, final String scene, final String quotaKey, int actions,
									   String sourceId, final String itemType, final String itemId, final Runnable action) {
		// used shows whether TaskUnlockGate called back before checkUnlockWithCost returned. If it
		// did, the action has already run and false is returned; otherwise true signals a pending
		// gate.
		final boolean[] used = {false};
		try {
			TaskUnlockGate.checkUnlockWithCost(act, scene, quotaKey, sourceId, new TaskUnlockGate.Allow() {
				@Override public void run() {
					used[0] = true;
					// 放行后记录已解锁的复合键并上报，再执行动作。
					ExpiringKeyStore.putCompositeKey(scene, itemType, itemId);
					ItemUnlockGate.reportTouch(itemType, itemId);
					runSafely(action);
				}
			}, itemType, itemId);
		} catch (Throwable t) {
			// A gate failure still runs the action and returns false, since the action has then
			// already run.
			LogUtils.logIgnored(t);
			runSafely(action);
			return false;
		}
		return !used[0];
	}

	/** 业务动作逐点降级：不吞点击、不崩应用。 */
	private static void runSafely(Runnable r) {
		if (r == null) return;
		try { r.run(); } catch (Throwable t) { LogUtils.logIgnored(t); }
	}

	/** state：1 下载中（显示进度），2 已下载，3 失败重试，其余恢复「下载」。 */
	public static void updateDownloadLabel(final ActionButtons buttons, int state, int downloaded, int total) {
		// With no download button there is nothing to update.
		if (buttons == null || buttons.downloadButton == null) return;
		switch (state) {
			case 1:
				// For example, state 1 with 3 of 10 fills the downloading format with 3 and 10.
				buttons.downloadButton.setText(buttons.downloadButton.getContext().getString(R.string.perm930_act_downloading_fmt, downloaded, total));
				break;
			case 2:
				buttons.downloadButton.setText(R.string.perm930_act_downloaded);
				break;
			case 3:
				buttons.downloadButton.setText(R.string.perm930_act_retry);
				break;
			default:
				// Any other state, including 0, restores the plain download label.
				buttons.downloadButton.setText(R.string.perm930_act_download);
				break;
		}
	}

	private static TextView createActionLabel(Context context, float textSize, int labelRes) {
		TextView button = new TextView(context);
		button.setText(labelRes);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setTextColor(context.getResources().getColor(R.color.color_text_sub));
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		// Horizontal padding only, zero minimum height and no background keep the label compact
		// inside the row.
		int gap = context.getResources().getDimensionPixelSize(R.dimen.gap_8);
		button.setPadding(gap, 0, gap, 0);
		button.setMinHeight(0);
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		button.setBackgroundResource(0);
		return button;
	}

	private static Activity findActivity(Context context) {
		Context cursor = context;
		int depth = 0;
		// Unwraps ContextWrapper layers for up to 10 steps; a context that is not a wrapper, or
		// deeper nesting, gives null. For example, a ContextThemeWrapper around an Activity is
		// unwrapped in one step.
		while (cursor != null && !(cursor instanceof Activity) && cursor instanceof ContextWrapper && depth++ < 10) {
			cursor = ((ContextWrapper) cursor).getBaseContext();
		}
		return cursor instanceof Activity ? (Activity) cursor : null;
	}
}
