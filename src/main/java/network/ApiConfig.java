package network;

/**
 * Fields are mutable; baseUrlWithSlash is the same host plus "/". The content hosts (the document
 * library's manifest, the explanation lesson packs) are set the same way.
 */
public class ApiConfig {
    public static String baseUrl = "https://api.example";
    public static String baseUrlWithSlash = "https://api.example/";
    public static String docsHostWithSlash = "https://cdn.docs.example/";
    public static String lessonHostWithSlash = "https://cdn.lesson-host.example/";
}
