/*
 * Debug page behaviour that lists the image and video caches and shows a summary of their sizes.
 * register installs a factory under NAME. Once rendering is ready, the page looks up its left
 * container and right-side areas, then clicks the focused view after 150 ms. xulDoAction sends the
 * left selection to an image list, a video list or the summary view, and sends clicks on video
 * rows to a preview. The MENU key deletes the focused video file and rebuilds the list. Both lists
 * share the right massive area, which is cleared before each fill.
 */
package com.dalnorix.evs.debug;

import android.view.KeyEvent;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.BaseReporterBehavior;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.cache.XulCacheModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class PaiPianCacheDebugPage extends BaseReporterBehavior implements StcBigDataPageReportObj {

	public static final String PAGE_ID = "page_paipian_cache";

	public PaiPianCacheDebugPage(XulPresenter presenter) {
		super(presenter);
	}

	public static final String NAME = "com.dalnorix.evs.debug.PaiPianCacheDebugPage";
	public static final String LAYOUT_FILE_PATH = "debug/xul_debug_page.xml";
	private XulArea contentMassive;
	private XulArea contentSlider;
	private XulMassiveAreaWrapper contentMassiveWrapper;
	private XulSliderAreaWrapper contentSliderWrapper;
	private XulArea leftContainer;
	private XulView contentSummaryView;

	/**
	 * Registers a factory that creates a new page for each presenter the behaviour manager
	 * requests under NAME.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new PaiPianCacheDebugPage(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return PaiPianCacheDebugPage.class;
			}
		});
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		contentMassive = (XulArea) _xulRenderContext.findItemById("right_content_massive");
		contentSlider = (XulArea) _xulRenderContext.findItemById("right_content_slider");
		leftContainer = (XulArea) _xulRenderContext.findItemById("left-container");
		contentMassiveWrapper = XulMassiveAreaWrapper.fromXulView(contentMassive);
		contentSliderWrapper = XulSliderAreaWrapper.fromXulView(contentSlider);

		contentSummaryView = _xulRenderContext.findItemById("right_content_summary");

		// The click is posted to the main looper 150 ms later, so the action of the initially
		// focused entry runs without user input.
		App.getAppInstance().postDelayToMainLooper(new Runnable() {
			@Override
			public void run() {
				XulLayout layout = _xulRenderContext.getLayout();
				XulView focus = layout.getFocus();
				if (focus != null) {
					XulPage.invokeAction(focus, "click", null);
				}
			}
		}, 150);
	}

	/**
	 * Drops dynamic focus before clearing so that no removed row stays focused, and scrolls the
	 * slider back to the top for the next list.
	 */
	private void clearRightContent() {
		contentMassive.setDynamicFocus(null);
		contentMassiveWrapper.clear();
		contentSliderWrapper.scrollTo(0, false);
	}

	@Override
	public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
		super.xulDoAction(source, action, type, command, userdata);
		// Left entry id 001 lists images and 002 lists videos. Any other id matched by
		// "003".contains opens the summary.
		if ("onLeftItemChecked".equals(command)) {
			XulDataNode bindingData = source.getBindingData(0);
			if (bindingData != null) {
				String data = bindingData.getChildNodeValue("id");
				if ("001".equals(data)) {
					startSyncImageCacheData();
				} else if ("002".equals(data)) {
					startSyncVideoCacheData();
				} else if ("003".contains(data)) {
					displaySummaryView();
				}
			}
		} else if ("onRightItemClicked".equals(command)) {
			XulDataNode bindingData = source.getBindingData(0);
			if (bindingData != null) {
				String data = bindingData.getChildNodeValue("type");
				// Only video rows (type 1) open a preview. Clicking an image row (type 0) does
				// nothing.
				if ("1".equals(data)) {
					startPlayVideo(bindingData.getChildNodeValue("name"));
				} else if ("0".equals(data)) {

				}
			}
		} else if ("cleanVideoFiles".equals(command)) {
			clearVideoFiles();
		} else if ("cleanImageFiles".equals(command)) {
			clearImageFiles();
		}
	}

	/**
	 * The preview takes a JSON array of names; here the array holds the single file name.
	 */
	private void startPlayVideo(String name) {
		JSONArray array = new JSONArray();
		array.put(name);
		VideoPreviewBehavior.start(array);
	}

	/**
	 * Reverses the visibility set by the list loaders through the hide class, then refreshes the
	 * figures.
	 */
	private void displaySummaryView() {
		contentSlider.addClass("hide");
		contentSlider.resetRender();
		contentSummaryView.removeClass("hide");
		contentSummaryView.resetRender();
		syncSummaryInfo();
	}

	/**
	 * Both clear actions refresh the summary, so its counts and sizes match the emptied cache.
	 */
	private void clearImageFiles() {
		ImageCacheHelper.clearAllFiles();
		syncSummaryInfo();
	}

	private void clearVideoFiles() {
		VideoCacheHelper.INSTANCE.clearAllFiles();
		syncSummaryInfo();
	}

	/**
	 * Each row carries name, time, size and type. Type 0 marks image rows and type 1 marks video
	 * rows, and both xulDoAction and tryToDeleteFile branch on this value.
	 */
	private void startSyncImageCacheData() {
		clearRightContent();
		contentSlider.removeClass("hide");
		contentSlider.resetRender();
		contentSummaryView.addClass("hide");
		contentSummaryView.resetRender();
		List<XulCacheModel> models = ImageCacheHelper.getImagesCache();
		for (XulCacheModel model : models) {
			XulDataNode item = XulDataNode.obtainDataNode("item");
			item.appendChild("name", model.getKey());
			item.appendChild("time", formatTime(model.getLastAccessTime()));
			item.appendChild("size", formatFileSize(ImageCacheHelper.getDataSize(model)));
			item.appendChild("type", "0");
			contentMassiveWrapper.addItem(item);
		}
		// Items are added first and the view is synced once after the whole list is built.
		contentMassiveWrapper.syncContentView();
	}

	private void startSyncVideoCacheData() {
		clearRightContent();
		contentSlider.removeClass("hide");
		contentSlider.resetRender();
		contentSummaryView.addClass("hide");
		contentSummaryView.resetRender();
		List<File> allVideoFile = VideoCacheHelper.INSTANCE.getAllVideoFile();
		for (File file : allVideoFile) {
			XulDataNode item = XulDataNode.obtainDataNode("item");
			item.appendChild("name", file.getName());
			item.appendChild("time", formatTime(file.lastModified()));
			item.appendChild("size", formatFileSize(file.length()));
			item.appendChild("type", "1");
			contentMassiveWrapper.addItem(item);
		}
		contentMassiveWrapper.syncContentView();
	}

	/**
	 * 1024 * 1024 * 1024 is 2^30, which still fits in an int before it is widened to long.
	 */
	private static final long GB = 1024 * 1024 * 1024;
	private static final int MB = 1024 * 1024;
	private static final int KB = 1024;

	/**
	 * Picks the largest binary unit that does not exceed the size and prints two decimals. For
	 * example, 500 gives "500B", 1536 gives "1.50 KB" and 3145728 gives "3.00 MB".
	 */
	private static String formatFileSize(long fileS) {
		String fileSizeString = "";
		if (fileS < KB) {
			fileSizeString = fileS + "B";
		} else if (fileS < MB) {
			fileSizeString = String.format("%.2f KB", fileS * 1.0f / KB);
		} else if (fileS < GB) {
			fileSizeString = String.format("%.2f MB", fileS * 1.0f / MB);
		} else {
			fileSizeString = String.format("%.2f GB", fileS * 1.0f / GB);
		}
		return fileSizeString;
	}

	/**
	 * One formatter is shared by every call. It uses the default time zone, and its input is
	 * milliseconds since the epoch, as returned by lastModified and getLastAccessTime.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private static String formatTime(long time) {
		return format.format(new Date(time));
	}

	/**
	 * Builds videoinfo and imageinfo nodes with the same four detail fields and pushes each
	 * through refreshBinding under its own name. The video limit comes from DIR_SIZE_LIMIT. The
	 * image limit is a fixed 100 in item units, its used size shows "-", and both blocks show the
	 * same free size from VideoCacheHelper.
	 */
	private void syncSummaryInfo() {
		long videoCacheDirSize = VideoCacheHelper.INSTANCE.getVideoCacheDirSize();
		int allVideoFileNum = VideoCacheHelper.INSTANCE.getAllVideoFile().size();
		long fileCacheDirFreeSize = VideoCacheHelper.INSTANCE.getAvailableSize();
		long videoSummarySize = VideoCacheHelper.DIR_SIZE_LIMIT;
		XulDataNode data = XulDataNode.obtainDataNode("videoinfo");
		XulDataNode node = data.appendChild("detail");
		node.appendChild("size_limit", formatFileSize(videoSummarySize));
		node.appendChild("used_size", formatFileSize(videoCacheDirSize));
		node.appendChild("file_count", allVideoFileNum + LanguageHelper.getText("debug_page_cache_unit_ge"));
		node.appendChild("available_size", formatFileSize(fileCacheDirFreeSize));
		_xulRenderContext.refreshBinding("videoinfo", data);

		int imageCacheSize = ImageCacheHelper.getFileCount();
		int imageSummarySize = 100;
		data = XulDataNode.obtainDataNode("imageinfo");
		node = data.appendChild("detail");
		node.appendChild("size_limit", imageSummarySize + LanguageHelper.getText("debug_page_cache_unit_zhang"));
		node.appendChild("used_size", "-");
		node.appendChild("file_count", imageCacheSize + LanguageHelper.getText("debug_page_cache_unit_zhang"));
		node.appendChild("available_size", formatFileSize(fileCacheDirFreeSize));
		_xulRenderContext.refreshBinding("imageinfo", data);
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent key_event) {
		// Acts only on key release. The event is passed to the parent in every case, so MENU keeps
		// its default handling as well.
		if (key_event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = key_event.getKeyCode();
			if (KeyEvent.KEYCODE_MENU == keyCode) {
				tryToDeleteFile();
			}
		}
		return super.xulOnDispatchKeyEvent(key_event);
	}

	/**
	 * The row index is read before the list is rebuilt, because startSyncVideoCacheData clears the
	 * area and creates new item views. Image rows are not deleted, but focus is still requested at
	 * their index.
	 */
	private void tryToDeleteFile() {
		XulView view = _xulRenderContext.getLayout().getFocus();
		if (view != null
				&& view.hasClass("right_content_class")) {
			XulDataNode data = view.getBindingData(0);
			if (data != null) {
				int itemIdx = contentMassiveWrapper.getItemIdx(view);
				String type = data.getChildNodeValue("type");
				String name = data.getChildNodeValue("name");
				if ("1".equals(type)) {
					VideoCacheHelper.INSTANCE.deleteFile(name);
					startSyncVideoCacheData();
				} else if ("0".equals(type)) {

				}
				delayRequestFocus(itemIdx);
			}
		}
	}

	/**
	 * Puts focus back near the deleted row, clamped to the last item. For example, deleting row 4
	 * of 5 leaves 4 items, so focus moves to row 3. An empty list sends focus to the left
	 * container, and a negative index does nothing.
	 */
	private void delayRequestFocus(int lastFocusIndex) {
		if (lastFocusIndex >= 0) {
			int itemNum = contentMassiveWrapper.itemNum();
			if (itemNum == 0) {
				_xulRenderContext.getLayout().requestFocus(leftContainer);
			} else {
				if (lastFocusIndex >= itemNum) {
					lastFocusIndex = itemNum - 1;
				}
				XulView itemView = contentMassiveWrapper.getItemView(lastFocusIndex);
				_xulRenderContext.getLayout().requestFocus(itemView);
			}
		}
	}

	/**
	 * Identifiers reported to statistics. The page id and the event source are both PAGE_ID.
	 */
	@Override
	public String getPageType() {
		return "p_schedule_debug";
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
