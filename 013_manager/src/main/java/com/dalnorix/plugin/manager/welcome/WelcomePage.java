/*
 * Runs a startup splash page that plays any stored welcome images as a timed slide show while the
 * app starts, then leaves once every required event has happened. A CountDownLatch sized in
 * initData is the shared gate, counted down by a successful start-up callback, by the slide show
 * reaching its last image or finding none, and by clicks on the language button.
 * xulOnRenderIsReady starts a single-thread executor that blocks in waitToStart until the latch
 * opens. It then posts navigation and finishing work to the UI thread, unless the page has been
 * exited. In the isHeBei build, a login event also fills in a guest greeting from a data query.
 */
package com.dalnorix.plugin.manager.welcome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.utils.TimeTracker;
import com.dalnorix.evs.utils.WelcomeImageHelper;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugin.manager.LaunchInfoDataHelper;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.Graphics.BitmapTools;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WelcomePage extends BaseBehavior implements StcBigDataPageReportObj, DialogIntercept {
	public static final String NAME = "WelcomePage";
	public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/manager/xul_welcome_page.xml";
	public static final String LAYOUT_FILE_PATH_V = "file:///.assets/plugin/manager/xul_welcome_page_v.xml";
	public static final String PAGE_ID = "page_welcome";
	/**
	 * Each welcome image stays on screen for 3000 ms before the slider moves on.
	 */
	private static final long SHOW_TIME_LENGTH = TimeUnit.SECONDS.toMillis(3);

	public static final String TAG = NAME;
	public static final String LOCAL_IMAGE_FILE_PREFIX = "local_file";
	private static final SimpleDateFormat TIME_HH_MM = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat YYYY_HH_MM = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private XulView defaultBkg;
	private XulView welcomeAlbum;
	private XulView welcomeCustomerView;
	private XulView customerNameView;
	private XulView customerWelcomeView;
	private XulView timeLabel;
	private XulPageSliderAreaWrapper wrapper;
	/**
	 * One Timer drives the whole slide show, because each task schedules the next one; it is
	 * cancelled in xulOnDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * Created in initData, which xulOnRenderIsReady calls first, so the timer task, appOnStartUp
	 * and the click handler can all rely on it being set once rendering is ready.
	 */
	private CountDownLatch latch;
	private ExecutorService startExecutor;
	private String currTimeStr;
	/**
	 * Set on back press or destroy so that waitToStart, once released, skips navigation for a page
	 * that is already going away.
	 */
	private boolean exited = false;
	boolean clickEnter = false;
	private int frequency = -1;

	/**
	 * Builds one slide step. Example with 3 images: at 3 s, page 0 slides to 1; at 6 s, 1 slides
	 * to 2; at 9 s, the current page 2 equals count - 1, so the latch is counted down and the ad
	 * end is reported instead.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (wrapper.getPageCount() - 1 == wrapper.getCurrentPage()) {
					latch.countDown();
					StcBigDataHelper.onAdEnd();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wrapper.slideRight();
						}
					});
					// A fresh task is needed each time, because a java.util.Timer rejects a
					// TimerTask that has already been scheduled.
					timer.schedule(createTimerTask(), SHOW_TIME_LENGTH);
				}
			}
		};
	}

	/**
	 * Registers a factory under NAME, so the behavior manager can build a WelcomePage bound to the
	 * given plugin for each presenter.
	 */
	public static void register(final BasePlugin plugin) {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new WelcomePage(presenter, plugin);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Class getBehaviorClass() {
				return WelcomePage.class;
			}
		});
	}

	public WelcomePage(XulPresenter presenter, BasePlugin plugin) {
		super(presenter, plugin);
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		initData();
		findItems();
		try {
			List<File> images = WelcomeImageHelper.getWelcomeImages();
			if (images == null || images.isEmpty()) {
				// With no images there is nothing to play, so the slide-show share of the latch is
				// released at once.
				latch.countDown();
				return;
			}
			StcBigDataHelper.onAdStart();
			XulDataNode welcome = XulDataNode.obtainDataNode("welcome");
			for (File file : images) {
				// Each image URL carries the local-file prefix followed by the absolute path,
				// which xulGetAppData recognises and decodes itself.
				welcome.appendChild("image", "file:///.app/" + LOCAL_IMAGE_FILE_PREFIX + file.getAbsolutePath());
				XulLog.d(TAG, file.getAbsolutePath());
			}
			_xulRenderContext.refreshBinding("welcome", welcome);
			
			// Hides the default background and shows the album; resetRender on both makes the
			// class change take effect.
			defaultBkg.addClass("hide");
			welcomeAlbum.removeClass("hide");
			
			defaultBkg.resetRender();
			welcomeAlbum.resetRender();
			timer.schedule(createTimerTask(), SHOW_TIME_LENGTH);
		} finally {
			if (startExecutor != null) {
				startExecutor.shutdownNow();
			}
			startExecutor = Executors.newSingleThreadExecutor();
			startExecutor.submit(new Runnable() {
				@Override
				public void run() {
					WelcomePage.this.waitToStart(null);
				}
			});
			// shutdown lets the submitted wait finish but stops new tasks; xulOnDestroy uses
			// shutdownNow to interrupt the wait.
			startExecutor.shutdown();
		}
	}

	private void initData() {
		// 启动完成、欢迎图播放结束各计一次；河北版本还需点击进入
		if (AppVersion.isHeBei()) {
			latch = new CountDownLatch(3);
		} else {
			latch = new CountDownLatch(2);
		}
	}

	@Override
	protected XulDataService.QueryClause buildStartQueryObj() {
		return super.buildStartQueryObj()
				.where("key.force.init").is("key.force.init");
	}

	/**
	 * Blocks a background thread until the latch reaches zero. Then, on the UI thread, it opens
	 * the page_zhaopai_h5 page or sends a start_up_finish event, records start-up time, and one
	 * second later marks the page loaded and finishes it.
	 */
	private void waitToStart(Object object) {
		try {
			XulLog.d(TAG, "@XulSubscriber(tag = -1000, mode = XulThreadMode.ASYNC) before");
			latch.await();
			XulLog.d(TAG, "@XulSubscriber(tag = -1000, mode = XulThreadMode.ASYNC) after");
			if (!exited) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						XulLog.d(TAG,"招牌宝版本："+ AppVersion.isZhaoPai());
						if (AppVersion.isZhaoPai()) {
							UiManager.openUiPage("page_zhaopai_h5");
						} else {
							ControllerCenter.INSTANCE.dealExternalEvents("start_up_finish", new Object[]{
									EnvironmentsLoader.getEnvironment("ClientMode", new String[0]), "online",
							});
						}
						TimeTracker.time("app.startup.time(ms)");
						if(AppVersion.isHeBei()){
							LaunchInfoDataHelper.getInstance().fetchLaunchData();
						}
						// The 1000 ms delay leaves the next page time to open before this one
						// finishes.
						runOnUiThreadDelay(new Runnable() {
							@Override
							public void run() {
								onPageLoaded();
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
	protected void appOnStartUp(boolean result) {
		super.appOnStartUp(result);
		if (result) {
			latch.countDown();
			XulLog.d(TAG, "protected void appOnStartUp(boolean success) count = " + latch.getCount());
		}
	}

	private void findItems() {
		welcomeAlbum = findViewById("welcome_album");
		defaultBkg = findViewById("default_bkg");

		wrapper = XulPageSliderAreaWrapper.fromXulView(welcomeAlbum);
		welcomeCustomerView = findViewById("welcome_customer");
		customerNameView = findViewById("customer_name_id");
		customerWelcomeView = findViewById("customer_welcome_id");
		timeLabel = findViewById("time_label");
	}

	/**
	 * Shows an error dialog with the message as its content; dismissing it closes all pages and
	 * exits the process.
	 */
	private void onError(String msg) {
		XulDataNode dataNode = XulDataNode.obtainDataNode("data");
		dataNode.appendChild("content", msg);

		dialog(5, "page_error_dialog").extInfo(dataNode).onDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				UiManager.finishAllPage();
				SystemUtil.exit();
			}
		}).closeType(2).show();
	}

	@Override
	public InputStream xulGetAppData(XulWorker.DownloadItem downItem, String url) {
		InputStream ret;
		if (url.startsWith(LOCAL_IMAGE_FILE_PREFIX)) {
			Bitmap bitmap = BitmapTools.decodeFile(
					url.replace(LOCAL_IMAGE_FILE_PREFIX, ""),
					Bitmap.Config.ARGB_8888,
					(int) (1920 * XulManager.getGlobalXScalar()),
					(int) (1080 * XulManager.getGlobalYScalar())
			);
			if (bitmap == null) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			ret = new ByteArrayInputStream(baos.toByteArray());
		} else {
			ret = super.xulGetAppData(downItem, url);
		}
		return ret;
	}
	
	@Override
	public View initRenderContextView(View renderContextView) {
		showVersionName();
		return super.initRenderContextView(renderContextView);
	}

	@Override
	public void xulOnPause() {
		super.xulOnPause();
		if (welcomeAlbum != null) {
			welcomeAlbum.addClass("hide");
			welcomeAlbum.resetRender();
		}
		if (defaultBkg != null) {
			defaultBkg.removeClass("hide");
			defaultBkg.resetRender();
		}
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
		return new String[]{"user_token_kicked"};
	}
	
	@Override
	public boolean xulOnBackPressed() {
		// Outside the isHeBei build, back marks the page exited so a pending waitToStart does
		// nothing, then finishes and exits the process.
		if (!AppVersion.isHeBei()) {
			exited = true;
			finish();
			SystemUtil.exit();
			return super.xulOnBackPressed();
		} else {
			// 河北版本屏蔽返回键
			return true;
		}
	}
	
	// 河北版本登录成功后获取入住用户信息并显示欢迎语
	@XulSubscriber(tag = 32769)
	private void onLoginSuccess(Object event) {
		if (AppVersion.isHeBei()) {
			String prop = SystemUtil.getSystemProp("persist.sys.hwconfig.stb_id");
			// A device id reported as Unknown is sent as an empty string.
			if ("Unknown".equals(prop)) {
				prop = "";
			}
			XulLog.d(TAG, "prop = " + prop);
			XulDataService.obtainDataService().query("com.dalnorix.plugin.manager.WelcomeProvider")
					.where(DataProvider.DK_TYPE).is("fetchWelcomeData")
					.where("device_id").is(prop)
					.exec(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int rc, XulDataNode data) {
							// Both the result and the error path update the greeting, the error
							// path with no data, so the customer area is shown either way.
							super.onResult(clause, rc, data);
							setUserLogic(data);
						}

						@Override
						public void onError(XulDataService.Clause clause, int code) {
							super.onError(clause, code);
							setUserLogic(null);
						}
					});
		}

	}

	/**
	 * Chooses the greeting. With no visitor name, or outside the stay window, the generic user
	 * text is used. A missing or unparsable time becomes -1, so an absent checkOutTime always
	 * falls outside the window.
	 */
	private void setUserLogic(XulDataNode data) {
		String checkOutTime = "";
		String checkInTime = "";
		String roomVisitor = "";
		String roomWelcomes = "";
		if (null != data) {
			checkOutTime = data.getAttributeValue("checkOutTime");
			checkInTime = data.getAttributeValue("checkInTime");
			roomVisitor = data.getAttributeValue("roomVisitor");
			roomWelcomes = data.getAttributeValue("roomWelcomes");
		}
		String format = LanguageHelper.getText("manager_welcome_user_welcome");
		String welcomeUser = LanguageHelper.getText("manager_welcome_user");
		if (TextUtils.isEmpty(roomVisitor)) {
			customerNameView.setAttr(XulPropNameCache.TagId.TEXT, String.format(format, welcomeUser));
			customerNameView.resetRender();
		} else {
			long endTime = XulUtils.tryParseLong(checkOutTime, -1L);
			long startTime = XulUtils.tryParseLong(checkInTime, -1L);
			long currentTime = XulTime.currentTimeMillis();
			// The stay window includes check-in and excludes check-out; for example, check-in
			// 1000, check-out 5000 and now 3000 picks the visitor name, while now 5000 does not.
			if (currentTime < endTime && currentTime >= startTime) {
				if (!TextUtils.isEmpty(roomWelcomes)) {
					customerWelcomeView.setAttr(XulPropNameCache.TagId.TEXT, roomWelcomes);
					customerWelcomeView.resetRender();
				}
				// Stores the visitor name as a global alias, or clears it when the stay window
				// does not match.
				EnvironmentsProvider.insertGlobalSetting("@alias_name", roomVisitor);
				customerNameView.setAttr(XulPropNameCache.TagId.TEXT, String.format(format, roomVisitor));
			} else {
				customerNameView.setAttr(XulPropNameCache.TagId.TEXT, String.format(format, welcomeUser));
				EnvironmentsProvider.insertGlobalSetting("@alias_name", "");
			}
			customerNameView.resetRender();
		}
		// The customer greeting replaces the logo once it is filled in.
		welcomeCustomerView.removeClass("hide");
		welcomeCustomerView.resetRender();
		XulView logoItem = findViewById("logo_item");
		logoItem.setStyle("display", "none");
		logoItem.resetRender();
	}

	@Override
	public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
		super.xulDoAction(source, action, type, command, userdata);
		if ("on_clicked_language_btn".equals(command)) {
			XulLog.d("allen", "latchCount" + latch.getCount());
			if(!clickEnter){
				// A count above 1 means other events are still pending, so a loading view is shown
				// and clickEnter blocks further counting through this branch.
				if (latch.getCount() > 1) {
					XulLog.d(TAG, "系统加载中，请稍后");
					showLoading();
					clickEnter = true;
				} else {
					XulLog.d(TAG, LanguageHelper.getText("manager_welcome_prepare_data"));
				}
				latch.countDown();
			}

		}
	}

	/**
	 * Applies the locale to both the app and system Resources configurations and to the JVM
	 * default, then broadcasts a locale-change intent.
	 */
	public void forceLocale(Locale locale) {
		Context context = _presenter.xulGetContext();
		Configuration config = context.getResources().getConfiguration();
		updateConfiguration(config, locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		Configuration systemConfig = Resources.getSystem().getConfiguration();
		updateConfiguration(systemConfig, locale);
		Resources.getSystem().updateConfiguration(systemConfig, context.getResources().getDisplayMetrics());
		Locale.setDefault(locale);
		context.sendBroadcast(new Intent("com.britenia.intent.action.LOCALE_CHANGED"));
	}

	public void updateConfiguration(Configuration config, Locale locale) {
		// API 17 and later use setLocale; older releases only offer the public locale field.
		if (Build.VERSION.SDK_INT >= 17) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}
	}
	@Override
	public void xulOnDestroy() {
		super.xulOnDestroy();
		exited = true;
		timer.cancel();
		if (startExecutor != null) {
			startExecutor.shutdownNow();
		}
	}
}
