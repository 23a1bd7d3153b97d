/*
 * Runs the start-up welcome screen: once rendering is ready it loads any welcome images into a
 * slider and pages through them every three seconds, while an async subscriber waits for both the
 * slideshow and app start-up to finish. A two-count latch ties these together: one count comes
 * from the images (none, or last page reached), the other from a successful `appOnStartUp`. When
 * both arrive, the page reports start-up finished, then closes itself a second later. Local image
 * URIs built here are served back as decoded bitmaps through `xulGetAppData`.
 */
package com.dalnorix.plugin.manager.welcome;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.utils.WelcomeImageHelper;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.sdk.BasePlugin;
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
import com.dalnorix.xulapp.model.XulDataService;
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

public class WelcomePage extends BaseBehavior implements StcBigDataPageReportObj, DialogIntercept {
	public static final String TAG = "WelcomePage";
	public static final String NAME = TAG;
	public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/manager/xul_welcome_page.xml";
	public static final String LOCAL_IMAGE_FILE_PREFIX = "local_file";
	public static final String PAGE_ID = "page_welcome";
	/**
	 * Each welcome image stays on screen for 3000 ms before the slider advances.
	 */
	private static final long SHOW_TIME_LENGTH = TimeUnit.SECONDS.toMillis(3);
	private Timer timer = new Timer();
	/**
	 * Starts at two so that `waitToStart` continues only after both the slideshow and app start-up
	 * have counted down.
	 */
	private CountDownLatch latch = new CountDownLatch(2);
	private XulPageSliderAreaWrapper wrapper;
	private XulView welcomeAlbum;
	private XulView defaultBkg;
	/**
	 * Set by a back press so that `waitToStart` skips the start-up-finished steps after the user
	 * has left.
	 */
	private boolean exited = false;

	public WelcomePage(XulPresenter xulPresenter, final BasePlugin plugin) {
		super(xulPresenter, plugin);
	}

	/**
	 * Runs on the timer thread and checks whether the slider already shows its last page; if so it
	 * counts down once, otherwise it slides on the UI thread and chains another one-shot task.
	 * With three images, it slides at 3 s and 6 s and counts down at 9 s. With one image, it
	 * counts down at 3 s.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if ((wrapper.getPageCount() - 1) == wrapper.getCurrentPage()) {
					latch.countDown();
					StcBigDataHelper.onAdEnd();
				} else {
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

	public static void register(final BasePlugin plugin) {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
				return new WelcomePage(xulPresenter, plugin);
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
			// With no images, the slideshow count is released at once, so only start-up is
			// awaited.
			List<File> images = WelcomeImageHelper.getWelcomeImages();
			if (images == null || images.isEmpty()) {
				latch.countDown();
				return;
			}

			StcBigDataHelper.onAdStart();

			XulDataNode dataNode = XulDataNode.obtainDataNode("welcome");
			for (File file : images) {
				// The prefix marks these URIs so that `xulGetAppData` can recognise them and strip
				// it to recover the absolute path.
				dataNode.appendChild("image", "file:///.app/" + LOCAL_IMAGE_FILE_PREFIX + file.getAbsolutePath());
				XulLog.d(TAG, file.getAbsolutePath());
			}

			_xulRenderContext.refreshBinding("welcome", dataNode);

			defaultBkg.addClass("hide");
			welcomeAlbum.removeClass("hide");
			defaultBkg.resetRender();
			welcomeAlbum.resetRender();

			timer.schedule(createTimerTask(), SHOW_TIME_LENGTH);
		} finally {
			// Posted from `finally` so the waiting subscriber is started on every path, including
			// the early return when there are no images.
			XulMessageCenter.buildMessage().setTag(-1000).post();
		}
	}

	@Override
	protected XulDataService.QueryClause buildStartQueryObj() {
		// Adds a `key.force.init` condition to the inherited start query.
		return super.buildStartQueryObj().where("key.force.init").is("key.force.init");
	}

	/**
	 * Declared ASYNC because `latch.await()` blocks until both counts arrive.
	 */
	@XulSubscriber(mode = XulThreadMode.ASYNC, tag = -1000)
	private void waitToStart(Object obj) {
		try {
			latch.await();
			if (!exited) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ControllerCenter.INSTANCE.dealExternalEvents("start_up_finish", new Object[]{EnvironmentsLoader.getEnvironment("ClientMode"), "online"});
						// The page finishes one second after the `start_up_finish` event is
						// dispatched.
						runOnUiThreadDelay(new Runnable() {
							@Override
							public void run() {
								onPageLoaded();
								timer.cancel();
								finish();
								StcBigDataHelper.onStartCompleted();
							}
						}, 1000);
					}
				});
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void appOnStartUp(boolean success) {
		super.appOnStartUp(success);
		// Only a successful start-up releases the second count; a failed one leaves the latch
		// above zero.
		if (success) {
			latch.countDown();
		}
	}

	private void findItems() {
		welcomeAlbum = findViewById("welcome_album");
		defaultBkg = findViewById("default_bkg");
		wrapper = XulPageSliderAreaWrapper.fromXulView(welcomeAlbum);
	}

	/**
	 * Shows an error dialog carrying the message as its content; dismissing it finishes every page
	 * and exits the process.
	 */
	private void onError(String errorMessage) {
		XulDataNode xulDataNode = XulDataNode.obtainDataNode("data");
		xulDataNode.appendChild("content", errorMessage);
		dialog(5, "page_error_dialog")
				.extInfo(xulDataNode)
				.onDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						UiManager.finishAllPage();
						SystemUtil.exit();
					}
				}).closeType(2).show();
	}

	@Override
	public InputStream xulGetAppData(XulWorker.DownloadItem item, String uriId) {
		// Handles only the URIs built in `xulOnRenderIsReady`; every other URI goes to the base
		// class.
		if (uriId.startsWith(LOCAL_IMAGE_FILE_PREFIX)) {
			Bitmap bitmap = BitmapTools.decodeFile(
					uriId.replace(LOCAL_IMAGE_FILE_PREFIX, ""), Bitmap.Config.ARGB_8888,
					(int) (XulManager.getGlobalXScalar() * 1920), (int) (XulManager.getGlobalYScalar() * 1080));
			if (bitmap == null) {
				return null;
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The bitmap is re-encoded as quality-100 JPEG into memory, and those bytes become the
			// returned stream.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			return new ByteArrayInputStream(outputStream.toByteArray());
		}
		return super.xulGetAppData(item, uriId);
	}

	@Override
	public View initRenderContextView(View renderContextView) {
		// `showVersionName()` runs before the base class sets up the render context view.
		showVersionName();
		return super.initRenderContextView(renderContextView);
	}

	@Override
	public void xulOnPause() {
		super.xulOnPause();
		// On pause, the album is hidden and the default background is shown again, reversing the
		// swap made when the images were bound.
		welcomeAlbum.addClass("hide");
		defaultBkg.removeClass("hide");
		defaultBkg.resetRender();
		welcomeAlbum.resetRender();
	}

	@Override
	public String getPageType() {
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

	@Override
	public String[] getInterceptLabel() {
		// The only dialog label this page intercepts is `user_token_kicked`.
		return new String[]{"user_token_kicked"};
	}

	@Override
	public boolean xulOnBackPressed() {
		// Marking the page as exited first keeps a pending `waitToStart` from finishing start-up
		// after the app exits.
		exited = true;
		timer.cancel();
		finish();
		SystemUtil.exit();
		return super.xulOnBackPressed();
	}
}
