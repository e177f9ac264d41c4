/*
 * Reloads the scene page with null JSON on the UI thread, so the page loads by scene id.
 */
package cn.pribetra.app.view.explain;

class RemoteSceneLoader implements Runnable {
    final SceneFetchTask task;

    RemoteSceneLoader(SceneFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.loadScene(task.sceneId, task.step, null);
    }
}
