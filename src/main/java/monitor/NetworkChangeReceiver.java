package monitor;

/**
 * Called by ActionReceiver (any kind other than 0 and 1) when its broadcast arrives.
 */
public interface NetworkChangeReceiver {
	void onChange();
}
