package network;

/**
 * The name some screens use for ApiClients; getInstance() is inherited from it.
 */
public class UserApiClient extends ApiClients {
}
