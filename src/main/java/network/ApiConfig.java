package network;

/**
 * Fields are mutable; baseUrlWithSlash is the same host plus "/".
 */
public class ApiConfig {
    public static String baseUrl = "https://api.example";
    public static String baseUrlWithSlash = "https://api.example/";
}
