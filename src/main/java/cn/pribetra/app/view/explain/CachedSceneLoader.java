/*
 * Runs on the UI thread to reload the scene page with freshly fetched JSON that SceneFetchTask has
 * just cached.
 */
package cn.pribetra.app.view.explain;

class CachedSceneLoader implements Runnable {
    final SceneFetchTask task;
    final String json;

    CachedSceneLoader(SceneFetchTask task, String json) {
        this.task = task;
        this.json = json;
    }

    @Override
    public void run() {
        task.activity.loadScene(task.sceneId, task.step, json);
    }
}
