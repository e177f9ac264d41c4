package app.model2;

/**
 * Posted by the web page's openid callback.
 */
public class OpenIdEvent {
}
