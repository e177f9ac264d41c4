/*
 * Collects and uncollects questions for the current user through the network service, with results
 * delivered on the main thread and subscriptions handed to the activity's addDisposables. VIP
 * users save straight away. Other users first fetch their collection folders, and the per-folder
 * question counts are summed; a total of 50 or more stops the save with a dialog. A save or cancel
 * reports through Callback and shows a toast, and failure details go to the log while the user
 * sees only a readable message. A server message saying the question is already collected counts
 * as success.
 */
package cn.pribetra.app.uilts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.CollectExercisesBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * 题目收藏共用逻辑。
 */
public final class QuestionCollectHelper {

	/**
	 * Called only on success or on an already-collected reply; errors, a missing id and the limit
	 * dialog never call back.
	 */
	public interface Callback {
		/** 收藏链路结束 */
		void onDone(boolean collected, String savedId);
	}

	public static void collectQuestion(BaseActivity activity, String subjectClassId, String subjectId, String questionId, Callback callback) {
		// A missing activity or question id returns without any toast or callback.
		if (activity == null || questionId == null || questionId.isEmpty()) return;

		// 会员不限收藏数量，直接收藏
		if (MemberChecker.isVip(activity)) {
			saveCollect(activity, subjectClassId, subjectId, questionId, callback);
			return;
		}

		// 非会员：先查收藏总数，达 50 上限则弹对话框
		String userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
		// The folder list is fetched on the io scheduler and handled on the main thread, and the
		// subscription goes to the activity's addDisposables.
		ApiClients.getIpService().queryCollectExercises(userId, "")
				.compose(RxSchedulers.ioToMain())
				.subscribe(new DataObserver<ArrayList<CollectExercisesBean>>() {
					@Override
					public void onSubscribe(Disposable d) {
						activity.addDisposables(d);
					}

					@Override
					public void onNetError(int code, String msg) {
						// 查收藏总数失败：直接提示
						showCollectError(activity, msg);
					}

					@Override
					public void onSuccess(ArrayList<CollectExercisesBean> data) {
						// For example, folders with 30 and 20 questions sum to 50, which already
						// reaches the limit and opens the dialog; 30 and 19 would save. A null
						// list counts as 0.
						int totalCount = 0;
						if (data != null) {
							for (CollectExercisesBean bean : data) {
								totalCount += bean.getCollectQuestionCount();
							}
						}
						if (totalCount >= 50) {
							showLimitDialog(activity, totalCount);
						} else {
							saveCollect(activity, subjectClassId, subjectId, questionId, callback);
						}
					}

					@Override
					public void onFinal() {}
				});
	}

	/** 取消收藏：成功后回调 collected=false */
	public static void cancelCollect(BaseActivity activity, String collectQuestionId, Callback callback) {
		// A missing activity or id returns silently.
		if (activity == null || collectQuestionId == null || collectQuestionId.isEmpty()) return;
		ApiClients.getIpService().cancelUserCollect(collectQuestionId)
				.compose(RxSchedulers.ioToMain())
				.subscribe(new BaseObserver<Data>() {
					@Override
					public void onSubscribe(Disposable d) {
						activity.addDisposables(d);
					}

					@Override
					public void onNext(Data data) {
						// Only code 0 counts as success, and the callback then gets an empty saved
						// id along with collected=false.
						if (data != null && data.getCode() == 0) {
							GlassToast.showBriefToast(activity, activity.getString(R.string.copy_java_do_exam_activity_076));
							if (callback != null) callback.onDone(false, "");
						} else {
							// 详细错误写日志便于排查；UI 只提示可读信息
							logCollectFailure("deleteQuestionCollect", data, " collectQuestionId=" + collectQuestionId);
							showCollectError(activity, data == null ? null : data.getMsg());
						}
					}
				});
	}

	private static void saveCollect(BaseActivity activity, String subjectClassId, String subjectId, String questionId, Callback callback) {
		// user_id is read when the save is made, and an empty value is sent as it is.
		ApiClients.getIpService().saveUserCollect(subjectClassId, AppPreferences.getInstance().getStringOrEmpty("user_id"), subjectId, questionId)
				.compose(RxSchedulers.ioToMain())
				.subscribe(new BaseObserver<Data>() {
					@Override
					public void onSubscribe(Disposable d) {
						activity.addDisposables(d);
					}

					@Override
					public void onNext(Data data) {
						if (data != null && data.getCode() == 0) {
							// The collect task event is reported on every successful save, before
							// the toast and the callback.
							TaskEventReporter.reportOnce("collect");
							// 成功轻提示，带「去收藏夹」入口，跳转科目收藏夹。
							GlassToast.showToastWithAction(activity, activity.getString(R.string.copy_collect_toast_ok),
									activity.getString(R.string.copy_ve_go), new GlassToast.Action() {
										@Override
										public void run() {
											// A failure to open the favorites screen is swallowed
											// so that tapping the toast action cannot crash the
											// app.
											try {
												Intent it = new Intent(activity, CollectExercisesActivity.class);
												it.putExtra("scope", "subject");
												activity.startActivity(it);
											} catch (Throwable ignored) { }
										}
									});
							// The server's value becomes savedId through toString, so a numeric
							// 123 gives "123"; a null value gives an empty id.
							if (callback != null) callback.onDone(true, data.getValue() != null ? data.getValue().toString() : "");
						} else {
							// 详细错误写日志便于排查；「已经收藏」视为成功，其余只提示可读信息
							logCollectFailure("saveQuestionCollect", data, " examId=" + subjectId + " questionId=" + questionId);
							// An already-collected reply counts as collected but carries no saved
							// id, so the callback gets an empty id.
							if (hasAlreadyCollected(data)) {
								if (callback != null) callback.onDone(true, "");
								GlassToast.showBriefToast(activity, activity.getString(R.string.copy_collect_toast_ok));
							} else {
								showCollectError(activity, data == null ? null : data.getMsg());
							}
						}
					}
				});
	}

	/**
	 * 把失败信息经 netErrorTip 转成可读提示；为空时提示「收藏失败」。
	 */
	private static void showCollectError(BaseActivity activity, String msg) {
		// The raw server message goes through netErrorTip; a null or blank result falls back to
		// the generic failure string.
		String tip = DataObserver.netErrorTip(msg);
		if (tip == null || tip.trim().isEmpty()) {
			tip = activity.getString(R.string.copy_collect_toast_fail);
		}
		GlassToast.showToast(activity, tip);
	}

	/** 收藏失败详细错误写 Android 日志，避免用户端 UI 暴露内部错误码，但排查时仍可查到。 */
	private static void logCollectFailure(String op, Data data, String extra) {
		// A null reply logs code as the text "null" and msg as empty.
		Log.e("yhzj", "collect-fail " + op
				+ " code=" + (data == null ? "null" : data.getCode())
				+ " msg=" + (data == null ? "" : data.getMsg()) + extra);
	}

	/** msg 含「已经收藏」视为已收藏。 */
	private static boolean hasAlreadyCollected(Data data) {
		String msg = data == null ? null : data.getMsg();
		// A null reply or null msg becomes empty and so never matches.
		if (msg == null) msg = "";
		return msg.contains("已经收藏");
	}

	private static void showLimitDialog(BaseActivity activity, int totalCount) {
		// The message places the count between two strings, so a total of 52 appears in the
		// middle. Confirm goes to onLimitDialogConfirm, and cancel just closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.copy_java_do_exam_activity_071)
				.setMessage(activity.getString(R.string.copy_java_do_exam_activity_072) + totalCount + activity.getString(R.string.copy_java_do_exam_activity_073))
				.setPositiveButton(R.string.copy_java_do_exam_activity_074, (dialog, which) -> onLimitDialogConfirm(activity, dialog, which))
				.setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
				.show();
	}

	private static void onLimitDialogConfirm(BaseActivity activity, DialogInterface dialog, int which) {
		try {
			// Only MainActivity can switch to the learn tab; any other host shows a toast instead,
			// and any exception is ignored.
			if (activity instanceof MainActivity) {
				((MainActivity) activity).switchToLearn();
			} else {
				Toast.makeText(activity, activity.getString(R.string.copy_java_do_exam_activity_023), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ignored) {}
	}
}
