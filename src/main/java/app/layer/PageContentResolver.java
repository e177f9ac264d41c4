package app.layer;

/**
 * Keys of the content a layer page opens for one of its scenes.
 */
public final class PageContentResolver {

    private PageContentResolver() { }

    /** "layerCode#sceneCode", or "" when either part is blank. */
    public static String sceneKey(String layerCode, String sceneCode) {
        if (layerCode == null || sceneCode == null) return "";
        String layer = layerCode.trim();
        String scene = sceneCode.trim();
        if (layer.isEmpty() || scene.isEmpty()) return "";
        return layer + "#" + scene;
    }
}
