package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.data.acquisition.beanExternal.PageParams;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.VideoType;
import com.dalnorix.statistics.StcBigDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics SDK's rules, with the app created as Android creates it (App.onCreate starts the SDK) and
 * the report server stand-in: reporting is off for an empty or https:// URL; the heartbeat comes at the
 * configured interval (60 s) while the app is in the foreground, and only while a page or a playback
 * exists; a batch the server did not take is kept and sent again with the next heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {
	private static final String URL = "http://127.0.0.1:18080/bigdata/";

	@Test
	public void reportingHeartbeatAndResend() throws Exception {
		Servers servers = Servers.start(TestData.copy());
		try {
			// Off while the URL is empty (not set yet) and for an https:// URL: what is reported meanwhile
			// waits in the app.
			STCBigData.onEvent("while_off", "test", "", null);
			StcBigDataHelper.setReportUrl("https://127.0.0.1:18080/bigdata/");
			Thread.sleep(3000);
			assertEquals(0, Received.count("n603_a_6", "event_name", "while_off"));
			StcBigDataHelper.setReportUrl(URL);
			assertTrue(waitFor(() -> Received.count("n603_a_6", "event_name", "while_off") == 1));

			ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
			// In the foreground, without a page or a playback: no heartbeat at 60 s.
			idle(60);
			Thread.sleep(3000);
			assertEquals(0, Received.items("n603_a_1").size());

			ISTCPage page = STCBigData.pageCreate(pageData("page_rules"));
			page.pageReady();
			idle(59);
			Thread.sleep(2000);
			assertEquals(0, Received.items("n603_a_1").size());
			idle(1);
			assertTrue(waitFor(() -> Received.count("n603_a_1", "page_id", "page_rules") == 1));
			page.pageLeave();

			ISTCPlayAction play = STCBigData.playActionCreate(playData("video-rules"));
			play.startApi();
			idle(60);
			assertTrue(waitFor(() -> Received.count("n603_a_1", "video_id", "video-rules") == 1));
			play.endApi();
			play.close();

			// The server is down: two batches fail and are kept; the first heartbeat after it is back
			// sends them again.
			servers.console("stop");
			STCBigData.onEvent("while_down_1", "test", "", null);
			STCBigData.onEvent("while_down_2", "test", "", null);
			Thread.sleep(3000);
			servers.console("start");
			page = STCBigData.pageCreate(pageData("page_resend"));
			page.pageReady();
			idle(60);
			assertTrue(waitFor(() -> Received.count("n603_a_6", "event_name", "while_down_1") == 1 && Received.count("n603_a_6", "event_name", "while_down_2") == 1));

			// In the background the heartbeat stops.
			activity.pause().stop();
			int beats = Received.items("n603_a_1").size();
			idle(120);
			Thread.sleep(3000);
			assertEquals(beats, Received.items("n603_a_1").size());
		} finally {
			servers.stop();
		}
	}

	/** Runs the main looper's delayed work as if this many seconds had passed. */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static IPageData pageData(final String pageId) {
		return new IPageData() {
			@Override
			public PageParams getPageParams() {
				return new PageParams(pageId, pageId, new PageEventValue("p_test"));
			}
		};
	}

	private static IPlayData playData(final String videoId) {
		return new IPlayData() {
			@Override
			public PlayParams getPlayParams() {
				PlayParams params = new PlayParams();
				params.page_id = "page_rules";
				params.video_id = videoId;
				params.video_type = VideoType.vod;
				return params;
			}
		};
	}
}
