package launcher;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import standin.server.StandInServer;

/**
 * The box's received-traffic counters, as a device keeps them: the app talks only to its servers here, so
 * what it (and the box) received is what the server stand-in sent.
 */
@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {
	@Implementation
	protected static long getUidRxBytes(int uid) {
		return StandInServer.sentBytes();
	}

	@Implementation
	protected static long getTotalRxBytes() {
		return StandInServer.sentBytes();
	}
}
