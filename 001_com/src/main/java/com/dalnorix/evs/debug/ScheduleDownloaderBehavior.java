/*
 * Debug page that shows the downloads currently running in the scheduled-content downloader. The
 * framework creates it through the factory added in register; when rendering is ready it fills the
 * view once, and onUpdateView runs again whenever a message with its subscriber tag arrives. Each
 * refresh reads the downloader's current task list, converts it into an "info" data node and
 * rebinds "download". The reporting getters give the page identity that BaseReporterBehavior
 * reports.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.evs.download.DownloadTask;
import com.dalnorix.evs.schedulingcontrol.content.helper.ScheduleContentDownloader;
import com.dalnorix.evs.utils.XulProgressWrapper;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.BaseReporterBehavior;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;

import java.util.List;

public class ScheduleDownloaderBehavior extends BaseReporterBehavior implements StcBigDataPageReportObj {
	public static final String NAME = "ScheduleDownloaderBehavior";
	public static final String XUL_LAYOUT_FILE = "debug/xul_debug_page.xml";
	public static final String XUL_LAYOUT_FILE_V = "debug/xul_debug_page_v.xml";

	public static final String PAGE_ID = "page_schedule_downloader";
	private int progress = 0;

	private XulProgressWrapper progressWrapper;


	public ScheduleDownloaderBehavior(XulPresenter presenter) {
		super(presenter);
	}

	/**
	 * Must run before the framework is asked to open a behavior under NAME; each call to the
	 * factory returns a new instance.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new ScheduleDownloaderBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return ScheduleDownloaderBehavior.class;
			}
		});
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		// Fills the list once on first render, since no subscriber message may have arrived yet;
		// the argument is ignored.
		onUpdateView(null);
	}

	private XulDataNode buildDownloadInfo(List<DownloadTask> tasks) {
		XulDataNode dataNode = XulDataNode.obtainDataNode("info");
		// A null or empty list produces a single item of type "none" carrying the localized
		// no-task text, so the view always has at least one row.
		if (tasks == null || tasks.isEmpty()) {
			XulDataNode itemNode = dataNode.appendChild("item");
			itemNode.setAttribute("type", "none");
			itemNode.appendChild("text", LanguageHelper.getText("plugin_downloader_no_task"));
		} else {
			for (DownloadTask task : tasks) {
				XulDataNode itemNode = dataNode.appendChild("item");
				itemNode.setAttribute("type", "normal");
				itemNode.appendChild("id", task.getTaskId());
				// Both "id" and "name" take the task id; the task's name is not read.
				itemNode.appendChild("name", task.getTaskId());
				itemNode.appendChild("size", String.valueOf(task.getSize()));
				itemNode.appendChild("speed", String.valueOf(task.getSpeed()));
				itemNode.appendChild("lefttime", String.valueOf(task.getLeftTime()));
				itemNode.appendChild("progress", String.valueOf(task.getProgress()));
			}
		}
		return dataNode;
	}

	/**
	 * Called both directly on first render and through the message subscription; every call
	 * re-reads the whole downloading list rather than applying a change.
	 */
	@XulSubscriber(tag = 49153)
	private void onUpdateView(Object obj) {

		List<DownloadTask> list = ScheduleContentDownloader.INSTANCE.getDownloadingList();

		XulDataNode data = buildDownloadInfo(list);
		updateView(data);

	}

	private void updateView(XulDataNode data) {
		_xulRenderContext.refreshBinding("download", data);
	}

	@Override
	public String getPageType() {
		return "p_schedule_download";
	}

	@Override
	public String getPageId() {
		return PAGE_ID;
	}

	@Override
	public String getEventSource() {
		// Uses the page id as the event source, so both getters report the same value.
		return PAGE_ID;
	}
}
