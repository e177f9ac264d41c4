/*
 * Runs on a worker thread started by Model3dActivity.loadSceneAsync and calls back into
 * fetchSceneJson, cacheScene and loadScene. The two loader Runnables carry its fields to the UI
 * thread, where WebView calls have to run.
 */
package cn.pribetra.app.view.explain;

/**
 * 后台联网拉取考点库场景 JSON：
 * - 拿到且与缓存不同 → 写缓存，回主线程用新 JSON 重载场景
 * - 拿到且与缓存相同 → 不动
 * - 拿不到且无缓存 → 回主线程加载场景页，由页面按 scene 参数自行加载
 * - 拿不到但有缓存 → 不动（缓存已渲染）
 */
class SceneFetchTask implements Runnable {
    final Model3dActivity activity;
    final String sceneId;
    final String cachedJson;
    final String step;

    SceneFetchTask(Model3dActivity activity, String sceneId, String cachedJson, String step) {
        this.activity = activity;
        this.sceneId = sceneId;
        this.cachedJson = cachedJson;
        this.step = step;
    }

    @Override
    public void run() {
        String json = activity.fetchSceneJson(sceneId);
        if (json == null) {
            if (cachedJson == null)
                activity.runOnUiThread(new RemoteSceneLoader(this));
            return;
        }
        // Equal text means the cached render is current, and reloading would only restart the
        // page.
        if (json.equals(cachedJson)) return;
        activity.cacheScene(sceneId, json);
        activity.runOnUiThread(new CachedSceneLoader(this, json));
    }
}
