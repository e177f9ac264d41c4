package network;

/**
 * The name some screens use for ApiClients; getApi() is inherited from it.
 */
public class ApiClient extends ApiClients {
}
