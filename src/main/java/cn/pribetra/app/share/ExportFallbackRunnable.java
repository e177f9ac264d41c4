/*
 * Saves the callback's bitmap straight to the gallery after an unlock, skipping exportImage's
 * permission check and metering.
 */
package cn.pribetra.app.share;

/** 解锁后重新保存图片 */
class ExportFallbackRunnable implements Runnable {
    final UseSceneCallback callback;
    ExportFallbackRunnable(UseSceneCallback c) {
        callback = c;
    }
    @Override public void run() {
        ShareCenter.saveImageToGallery(callback.activity, callback.bitmap, callback.scene, callback.page);
    }
}
