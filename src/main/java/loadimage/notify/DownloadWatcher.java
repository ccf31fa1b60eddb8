/*
 * Adapts Observer to a typed callback: update passes only non-null DownloadEntry payloads to
 * notifyUpdate and ignores everything else.
 */
package loadimage.notify;

import java.util.Observable;
import java.util.Observer;

import loadimage.entry.DownloadEntry;

public abstract class DownloadWatcher implements Observer {

	@Override
	public void update(Observable observable, Object object) {

		if (object != null) {
			if (object instanceof DownloadEntry) {
				notifyUpdate((DownloadEntry) object);
			}
		}
	}

	public abstract void notifyUpdate(DownloadEntry downloadEntry);
}
