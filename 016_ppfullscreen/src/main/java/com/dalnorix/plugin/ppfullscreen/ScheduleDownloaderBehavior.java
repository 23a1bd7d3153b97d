/*
 * Shows the current download tasks of the schedule downloader on a XUL page. The factory
 * registered under NAME creates this behavior for a presenter. At startup, and whenever a message
 * with the subscribed tag arrives, onUpdateView reads the downloading list from the shared
 * ScheduleContentDownloader instance. It turns that list into an "info" data node with one "item"
 * per task and rebinds it to "download" so the page redraws.
 */
package com.dalnorix.plugin.ppfullscreen;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.download.DownloadTask;
import com.dalnorix.evs.schedulingcontrol.content.helper.ScheduleContentDownloader;
import com.dalnorix.evs.utils.XulProgressWrapper;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;

import java.util.List;

public class ScheduleDownloaderBehavior extends BaseBehavior {
    public static final String NAME = "ScheduleDownloaderBehavior";
    private XulProgressWrapper progressWrapper;
    private int progress;
    public static final String PAGE_ID = "page_schedule_downloader";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/ppfullscreen/xul_downloader_page.xml";

    public ScheduleDownloaderBehavior(XulPresenter presenter, BasePlugin myHost) {
        super(presenter, myHost);
        progress = 0;
    }

    /**
     * Call this before the behavior manager is asked for NAME; each createBehavior call returns a
     * new instance tied to the given presenter and this plugin.
     */
    public static void register(final BasePlugin plugin) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ScheduleDownloaderBehavior(presenter, plugin);
            }

            @Override
            public Class getBehaviorClass() {
                return ScheduleDownloaderBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean loaded) {
        super.appOnStartUp(loaded);
        // Null is acceptable because onUpdateView ignores its payload; this fills the list once
        // before any message arrives.
        onUpdateView(null);
    }

    /**
     * The payload is unused, so every message with this tag rebuilds the whole view from the
     * downloader's current list.
     */
    @XulSubscriber(tag = 49153)
    private void onUpdateView(Object payload) {
        List<DownloadTask> downloadInfoList = ScheduleContentDownloader.INSTANCE.getDownloadingList();
        XulDataNode infoNodes = buildDownloadInfo(downloadInfoList);
        updateView(infoNodes);
    }

    private void updateView(XulDataNode infoNodes) {
        _xulRenderContext.refreshBinding("download", infoNodes);
    }

    /**
     * A null or empty list gives a single item of type "none" with a text child, so the binding
     * always has at least one item. Otherwise each task becomes a "normal" item whose numeric
     * fields are stored as strings, for example a size of 2048 becomes "2048".
     */
    private XulDataNode buildDownloadInfo(List<DownloadTask> downloadInfoList) {
        XulDataNode info = XulDataNode.obtainDataNode("info");
        if (downloadInfoList == null || downloadInfoList.isEmpty()) {
            XulDataNode item = info.appendChild("item");
            item.setAttribute("type", "none");
            item.appendChild("text", "暂无下载");
            return info;
        }
        for (DownloadTask task : downloadInfoList) {
            XulDataNode item = info.appendChild("item");
            item.setAttribute("type", "normal");
            item.appendChild("id", task.getTaskId());
            item.appendChild("name", task.getTaskId());
            item.appendChild("size", String.valueOf(task.getSize()));
            item.appendChild("speed", String.valueOf(task.getSpeed()));
            item.appendChild("lefttime", String.valueOf(task.getLeftTime()));
            item.appendChild("progress", String.valueOf(task.getProgress()));
        }
        return info;
    }
}
