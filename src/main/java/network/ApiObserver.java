package network;

/**
 * The name some screens use for DataObserver: code 0 goes to onSuccess with the value.
 */
public abstract class ApiObserver<T> extends DataObserver<T> {
}
