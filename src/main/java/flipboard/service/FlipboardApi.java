package flipboard.service;

/**
 * The content service's endpoints, as Retrofit calls.
 */
public interface FlipboardApi {
}
