package flipboard.io;

/** The network is connected again after it was not. */
public class NetworkConnected extends IoEvent {
}
