/*
 * Resolves the current course code from three AppPreferences keys: the stored code, the stored
 * course id and the user id. When only an id is stored, ensureResolved fetches the course list and
 * stores the matching code asynchronously. resolve reads synchronously and falls back from an
 * explicit value to the stored code, then to the stored id.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.entity.subject.SubjectChooseBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public final class CourseContext {

    private CourseContext() {}

    /**
     * Returns true only when a fetch was started. It returns false if a code is already stored, no
     * user id or course id exists, or an exception occurs. True does not mean the code is stored
     * yet; that happens later in the response callback.
     */
    public static boolean ensureResolved() {
        try {
            String code = AppPreferences.getInstance()
                    .getStringOrDefault("user_choose_course_code", "");
            if (code != null && !code.trim().isEmpty()) return false;

            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.trim().isEmpty()) return false;

            String wantedId = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            if (wantedId == null || wantedId.trim().isEmpty()) return false;

            return fetchAndStoreCodeById(wantedId);
        } catch (Throwable e) {
            LogUtils.logError(e);
            return false;
        }
    }

    /**
     * Returns true right after subscribing, before any response arrives. The Disposable is
     * ignored, so the request cannot be cancelled from here.
     */
    public static boolean fetchAndStoreCodeById(String wantedId) {
        if (wantedId == null || wantedId.trim().isEmpty()) return false;
        final String want = wantedId.trim();
        try {
            ApiClients.getIpService()
                    .coureList()
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<SubjectChooseBean>>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(ArrayList<SubjectChooseBean> data) {
                            if (data == null) return;
                            // Searches each top-level entry's lowerLevels for the trimmed id. The
                            // first match ends the search even when its code is blank, in which
                            // case nothing is stored.
                            for (SubjectChooseBean p : data) {
                                if (p == null || p.getLowerLevels() == null) continue;
                                for (SubjectChooseBean.LowerLevelsBean l : p.getLowerLevels()) {
                                    if (l == null) continue;
                                    if (want.equals(l.getId())) {
                                        String code = l.getCode() == null ? "" : l.getCode().trim();
                                        if (!code.isEmpty()) {
                                            AppPreferences.getInstance()
                                                    .putString("user_choose_course_code", code);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    });
            return true;
        } catch (Throwable e) {
            LogUtils.logError(e);
            return false;
        }
    }

    /**
     * Precedence: non-blank argument, then stored code, then stored course id, then "". For
     * example, a null argument, an empty stored code and a stored id " 12 " yield "12".
     */
    public static String resolve(String appConfigCode) {
        String trimmed = appConfigCode == null ? "" : appConfigCode.trim();
        if (!trimmed.isEmpty()) return trimmed;
        try {
            String fromCode = AppPreferences.getInstance()
                    .getStringOrDefault("user_choose_course_code", "");
            if (fromCode != null && !fromCode.trim().isEmpty()) return fromCode.trim();
            String fromId = AppPreferences.getInstance()
                    .getStringOrDefault("user_choose_course", "");
            return fromId == null ? "" : fromId.trim();
        } catch (Throwable e) {
            LogUtils.logError(e);
            return "";
        }
    }
}
