package flipboard.io;

/** A change of the network's state, as NetworkManager.stateChanges() emits it. */
public abstract class IoEvent {
}
