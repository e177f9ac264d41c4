package app.layer;

/**
 * Where a layer's metric comes from: its name, numerator and denominator, and the source
 * ("TrackSDK event@pageKey" or a table name). The page key is the part after '@', or "".
 */
public final class PageSourceInfo {

    private final String name;
    private final String numerator;
    private final String denominator;
    private final String source;

    private PageSourceInfo(String name, String numerator, String denominator, String source) {
        this.name = name;
        this.numerator = numerator;
        this.denominator = denominator;
        this.source = source == null ? "" : source;
    }

    public static PageSourceInfo of(String name, String numerator, String denominator, String source) {
        return new PageSourceInfo(name, numerator, denominator, source);
    }

    public String getPageKey() {
        int at = source.lastIndexOf('@');
        return at < 0 ? "" : source.substring(at + 1).trim();
    }
}
