package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.dalnorix.evs.render.ImageSwitchRender;
import com.dalnorix.evs.render.ImageSwitchRenderV2;
import com.dalnorix.evs.render.XulProgressRender;
import com.dalnorix.evs.utils.XulProgressWrapper;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The core renders on a page that uses them: image_shower and image_shower_v2 take the images bound to
 * poster.image, load them from the server, and once started switch every 10 s, each switch with the next of
 * their six appear/disappear animations (alpha, scale, scroll, centre scan, blinds, mosaic), drawn over the old
 * image; progress draws a bar or a ring with its percentage and moves to a new value.
 */
@RunWith(RobolectricTestRunner.class)
public class RendersTest {
	@Test
	public void imageShowersSwitchWithTheirAnimationsAndProgressMoves() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.storeSignedInUser("demo", "demo123");
			TestPages.register();
			Host host = Host.boot(servers);
			Clauses.started(host);
			TestPages.open(TestPages.RENDERS, "");
			XulRenderContext page = host.waitForPage(TestPages.RENDERS, 10000);
			assertNotNull(page);
			Frames frames = new Frames(page);

			ImageSwitchRender shower = (ImageSwitchRender) page.findItemById("shower").getRender();
			ImageSwitchRenderV2 showerV2 = (ImageSwitchRenderV2) page.findItemById("shower_v2").getRender();
			assertEquals(2, shower.getSize());
			for (XulViewRender render : new XulViewRender[]{shower, showerV2}) {
				assertTrue(host.waitFor(() -> frames.draw(render).bitmaps > 0, 10000));
			}
			shower.startAutoChangeAnim();
			showerV2.startAutoChangeAnim();
			for (int i = 1; i <= 6; i++) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				assertEquals(i % 2, shower.getCurrentIndex());
				for (XulViewRender render : new XulViewRender[]{shower, showerV2}) {
					// The appear animation runs over 1 s; its frames draw the new image over the old one. Once both
					// images have loaded (from the third switch on) they stay loaded, so the first frame draws both.
					int first = frames.draw(render).bitmaps;
					if (i >= 3) {
						assertEquals("switch " + i, 2, first);
					}
					host.pump(400);
					assertEquals(2, frames.draw(render).bitmaps);
				}
			}

			XulProgressRender bar = (XulProgressRender) page.findItemById("bar").getRender();
			assertEquals("[30.0 %]", frames.draw(bar).texts.toString());
			XulProgressRender ring = (XulProgressRender) page.findItemById("ring").getRender();
			assertEquals("[0.0 %]", frames.draw(ring).texts.toString());
			// Set past the end: the wrapper keeps it at 100, and the ring moves there.
			XulProgressWrapper.fromView(page.findItemById("ring")).updateProgress(140);
			assertTrue(host.waitFor(() -> "[100.0 %]".equals(frames.draw(ring).texts.toString()), 5000));
		} finally {
			servers.stop();
		}
	}

	/** Draws a frame of a render on a canvas, as the engine's drawing would, and keeps what it drew. */
	private static final class Frames {
		final XulRenderContext page;
		int bitmaps;
		List<String> texts = new ArrayList<>();

		Frames(XulRenderContext page) {
			this.page = page;
		}

		Frames draw(XulViewRender render) {
			bitmaps = 0;
			texts.clear();
			Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
					bitmaps++;
				}

				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
					bitmaps++;
				}

				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text);
				}
			};
			XulDC dc = new XulDC(page);
			dc.setCanvas(canvas);
			render.draw(dc, new Rect(0, 0, 400, 300), 0, 0);
			// After a frame the engine collects the images the renders still wait for.
			page.markDirty();
			return this;
		}
	}
}
