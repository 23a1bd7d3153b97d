/*
 * Runs a welcome page that, when local welcome images exist, binds them into a slider album and
 * moves one page forward every three seconds; otherwise it shows a default background. A latch
 * with a count of two decides when the page may be left. One count is released when the slideshow
 * reaches its last page, or at once if there are no images. The other is released when app
 * start-up reports success. A message tagged -1000, handled off the UI thread, waits on that latch
 * and then either shows an error dialog or finishes start-up and closes the page.
 */
package com.dalnorix.plugin.manager.welcome;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.utils.WelcomeImageHelper;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.Graphics.BitmapTools;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WelcomePage extends BaseBehavior implements StcBigDataPageReportObj {
	public static final String TAG = "WelcomePage";
	public static final String NAME = "WelcomePage";
	public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/manager/xul_welcome_page.xml";
	public static final String PAGE_ID = "page_welcome";
	/**
	 * Both counts must be released before waitToStart continues. A false start-up status never
	 * counts down, so in that case the page stays open.
	 */
	private CountDownLatch latch = new CountDownLatch(2);
	/**
	 * A single timer is shared by every slideshow step, and it is cancelled once the slideshow
	 * ends.
	 */
	private Timer timer = new Timer();
	private static final long SHOW_TIME_LENGTH = TimeUnit.SECONDS.toMillis(3);

	private XulPageSliderAreaWrapper wrapper;
	private XulView welcomeAlbum;
	private XulView defaultBkg;

	public WelcomePage(XulPresenter presenter, BasePlugin plugin) {
		super(presenter, plugin);
	}

	/**
	 * Each task is one-shot and schedules the next one itself. For example, with three images it
	 * slides at 3 s and 6 s. At 9 s the current page equals the page count minus one, so the
	 * slideshow count is released.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (wrapper.getPageCount() - 1 == wrapper.getCurrentPage()) {
					timer.cancel();
					latch.countDown();
					StcBigDataHelper.onAdEnd();
				} else {
					// The timer runs on its own thread, so the slide is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wrapper.slideRight();
						}
					});
					timer.schedule(createTimerTask(), SHOW_TIME_LENGTH);
				}
			}
		};
	}

	/**
	 * Registers a factory under NAME so that each presenter receives a new page instance bound to
	 * the given plugin.
	 */
	public static void register(final BasePlugin plugin) {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new WelcomePage(presenter, plugin);
			}

			@Override
			public Class getBehaviorClass() {
				return WelcomePage.class;
			}
		});
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		findItems();
		try {
			List<File> images = WelcomeImageHelper.getWelcomeImages();
			// With no images, the slideshow count is released immediately, and the finally block
			// still posts the start message.
			if (images == null || images.isEmpty()) {
				timer.cancel();
				latch.countDown();
				return;
			}
			StcBigDataHelper.onAdStart();
			XulDataNode node = XulDataNode.obtainDataNode("welcome");
			for (File file : images) {
				// The prefix marks the key that xulGetAppData recognises and strips to recover the
				// file path.
				node.appendChild("image", "file:///.app/" + LOCAL_IMAGE_FILE_PREFIX + file.getAbsolutePath());
				XulLog.d(TAG, file.getAbsolutePath());
			}
			_xulRenderContext.refreshBinding("welcome", node);
			defaultBkg.addClass("hide");
			welcomeAlbum.removeClass("hide");
			defaultBkg.resetRender();
			welcomeAlbum.resetRender();
			timer.schedule(createTimerTask(), SHOW_TIME_LENGTH);
		} finally {
			// The message is posted in a finally block, so waitToStart is started even if loading
			// the images throws.
			XulMessageCenter.buildMessage().setTag(-1000).post();
		}
	}

	/**
	 * ASYNC mode keeps the blocking latch.await off the UI thread.
	 */
	@XulSubscriber(mode = XulThreadMode.ASYNC, tag = -1000)
	private void waitToStart(Object obj) {
		try {
			latch.await();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String entryId = PluginCacheHelper.loadEntryId();
					if (TextUtils.isEmpty(entryId)) {
						onError(LanguageHelper.getText("manager_no_entry_error"));
					} else {
						ControllerCenter.INSTANCE.dealExternalEvents("start_up_finish",
								EnvironmentsLoader.getEnvironment("ClientMode"), "online");
						// The page is finished and completion is reported one second after the
						// start-up event.
						runOnUiThreadDelay(new Runnable() {
							@Override
							public void run() {
								onPageLoaded();
								finish();
								StcBigDataHelper.onStartCompleted();
							}
						}, 1000);
					}
				}
			});
		} catch (InterruptedException e) {
			// If the wait is interrupted, neither the entry check nor finishing the page runs.
			e.printStackTrace();
		}
	}

	@Override
	protected void appOnStartUp(boolean status) {
		super.appOnStartUp(status);
		if (status) {
			latch.countDown();
		}
	}

	private void findItems() {
		welcomeAlbum = findViewById("welcome_album");
		defaultBkg = findViewById("default_bkg");
		// The wrapper must exist before the first timer task, which is scheduled only after this
		// call.
		wrapper = XulPageSliderAreaWrapper.fromXulView(welcomeAlbum);
	}


	public static final String LOCAL_IMAGE_FILE_PREFIX = "local_file";

	private void onError(String error) {
		XulDataNode dialogExtInfo = XulDataNode.obtainDataNode("data");
		dialogExtInfo.appendChild("content", error);
		// Dismissing this dialog closes all pages and exits the process, because a missing entry
		// id leaves nothing to start.
		dialog(5, "page_error_dialog")
				.extInfo(dialogExtInfo)
				.onDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						UiManager.finishAllPage();
						SystemUtil.exit();
					}
				})
				.closeType(2)
				.show();
	}

	@Override
	public InputStream xulGetAppData(XulWorker.DownloadItem downloadItem, String key) {
		InputStream rs;
		if (key.startsWith(LOCAL_IMAGE_FILE_PREFIX)) {
			// The target size is 1920x1080 multiplied by the global scalars; with both scalars at
			// 1.0 it is exactly 1920x1080.
			Bitmap bm = BitmapTools.decodeFile(key.replace(LOCAL_IMAGE_FILE_PREFIX, ""), Bitmap.Config.ARGB_8888,
					(int) (1920 * XulManager.getGlobalXScalar()), (int) (1080 * XulManager.getGlobalYScalar()));
			if (bm == null) {
				return null;
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// The decoded bitmap is re-encoded as a JPEG at quality 100 and held fully in memory
			// before being returned as a stream.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bo);
			rs = new ByteArrayInputStream(bo.toByteArray());
		} else {
			rs = super.xulGetAppData(downloadItem, key);
		}
		return rs;
	}

	@Override
	public View initRenderContextView(View view) {
		showVersionName();
		return super.initRenderContextView(view);
	}

	@Override
	public void xulOnPause() {
		super.xulOnPause();
		// On pause the album is hidden and the default background is shown again.
		welcomeAlbum.addClass("hide");
		defaultBkg.removeClass("hide");
		defaultBkg.resetRender();
		welcomeAlbum.resetRender();
	}

	@Override
	public String getPageType() {
		// This is the page type reported to statistics.
		return "p_system_init";
	}

	@Override
	public String getPageId() {
		return PAGE_ID;
	}

	@Override
	public String getEventSource() {
		return PAGE_ID;
	}
}
