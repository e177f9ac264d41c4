package app.layer;

/**
 * Layer pages by code: each layer registered in LayerRegistry opens as the page
 * "layer_page." + code, titled with the layer's label or name.
 */
public final class LayerPageRegistry {

    public static final String KEY_PREFIX = "layer_page.";

    private LayerPageRegistry() { }

    private static PageLabel labelOf(AxisSystem layer) {
        String title = layer.getLabel() != null && !layer.getLabel().isEmpty() ? layer.getLabel() : layer.getName();
        return new PageLabel(KEY_PREFIX + layer.getCode(), title, "", "", "", "", false);
    }

    /** A registered layer code such as "content.L5"; null otherwise. */
    public static PageLabel find(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        AxisSystem layer = LayerRegistry.findLayer(code.trim());
        return layer == LayerRegistry.unknownLayer ? null : labelOf(layer);
    }

    /** Like find, also for a page key ("layer_page.content.L5") or a "#variant" of a layer. */
    public static PageLabel findAny(String key) {
        if (key == null) return null;
        String k = key.trim();
        if (k.startsWith(KEY_PREFIX)) k = k.substring(KEY_PREFIX.length());
        PageLabel label = find(k);
        if (label == null && k.indexOf('#') > 0) label = find(k.substring(0, k.indexOf('#')));
        return label;
    }

    public static PageLabel findByCode(String code) {
        return find(code);
    }
}
