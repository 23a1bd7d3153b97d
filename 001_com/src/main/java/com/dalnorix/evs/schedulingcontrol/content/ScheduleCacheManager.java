/*
 * Stores schedule data nodes under a tag in a persistent cache domain and records each stored tag
 * as a ScheduleList row through LitePal. Nodes are stamped with the current @user_id on write, and
 * a read returns only nodes stamped with the same id. The ScheduleList rows also answer "newest
 * tag in the last N days" lookups, with bounds in epoch seconds. Loading the class registers a
 * debug HTTP command that lists the stored tags as XML.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import com.dalnorix.evs.schedulingcontrol.ScheduleList;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugMonitor;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.litepal.crud.DataSupport;

public class ScheduleCacheManager {

    /**
     * All static methods share this one domain, while the ScheduleList table separately tracks
     * which tags were written; removePersistentCache clears both.
     */
    private static final XulCacheDomain _persistentCache = XulCacheCenter.buildCacheDomain(8204)
            .setDomainFlags(65553)
            .build();
    private static XulDebugMonitor _dbgMonitor;

    public static void removePersistentCache(String tag) {
        _persistentCache.remove(tag);
        // deleteAll removes every row carrying the tag, including the duplicates left by repeated
        // persists of the same tag.
        DataSupport.deleteAll(ScheduleList.class, "tag = ?", tag);
    }

    /**
     * The user id stamp is what lets loadPersistentXulDataNode reject another user's data. A null
     * node is still put, and a new ScheduleList row is saved on every call, so persisting one tag
     * twice leaves two rows.
     */
    public static void persistentXulDataNode(String tag, XulDataNode val) {
        if (val != null) {
            val.setAttribute("user_id", EnvironmentsLoader.getEnvironmentAsString("@user_id"));
        }
        _persistentCache.put(tag, val);

        ScheduleList scheduleList = new ScheduleList(tag, tag);
        scheduleList.save();
    }


    /**
     * end is now in seconds, and begin lies offset+1 days earlier. For example, offset 0 with now
     * = 1000000 gives begin 913600, a one-day window. The newest tag strictly inside the window is
     * returned, or "" when none is found.
     */
    public static String getKeyForToday(int offset) {
        long end = XulTime.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
        long begin = end - TimeUnit.DAYS.toSeconds(offset + 1);
        List<ScheduleList> lists = DataSupport.where("tag > ? and tag < ?", String.valueOf(begin), String.valueOf(end)).order("tag desc").limit(1).find(ScheduleList.class);
        if (lists != null && !lists.isEmpty()) {
            ScheduleList item = lists.get(0);
            if (item != null) {
                return item.getTag();
            }
        }
        return "";
    }

    public static XulDataNode loadPersistentXulDataNode(String tag) {
        XulDataNode ret = (XulDataNode) _persistentCache.getAsObject(tag);
        if (ret == null) {
            return null;
        }
        String cache_userId = ret.getAttributeValue("user_id");
        String cur_userId = EnvironmentsLoader.getEnvironmentAsString("@user_id");
        if (cache_userId != null && cache_userId.equals(cur_userId)) {
            return ret;
        }
        return null;
    }

    static {
        // Runs once at class load. If no debug monitor exists yet, nothing is registered and
        // _dbgMonitor stays null, so a later explicit call can try again.
        registerDebugHelper();
    }

    public static void registerDebugHelper() {

        // Once a monitor is obtained, this guard keeps the handler from being registered a second
        // time.
        if (_dbgMonitor == null) {
            _dbgMonitor = XulDebugServer.getMonitor();
            if (_dbgMonitor == null) {
                return;
            }
            XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {

                XulHttpServer.XulHttpServerHandler _serverHandler;

                @Override
                public XulHttpServer.XulHttpServerResponse execCommand(String url,
                                                                       XulHttpServer.XulHttpServerHandler serverHandler,
                                                                       XulHttpServer.XulHttpServerRequest request) {
                    _serverHandler = serverHandler;
                    XulHttpServer.XulHttpServerResponse ret = _serverHandler.getResponse(request);

                    // Only URLs beginning with "/api/list-schedules" are answered; this handler
                    // returns null for every other URL.
                    if (url.startsWith("/api/list-schedules")) {
                        // 显示节目列表
                        List<ScheduleList> list = DataSupport.findAll(ScheduleList.class);
                        // With rows present the body becomes, for example, <result
                        // size="2"><item>t1</item><item>t2</item></result>; with no rows it stays
                        // this empty marker.
                        String xml = "<result result=\"empty\"/>";
                        if (list != null && !list.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<result size=\"").append(list.size()).append("\">");
                            for (ScheduleList item : list) {
                                sb.append("<item>")
                                        .append(item.getTag())
                                        .append("</item>");
                            }
                            sb.append("</result>");
                            xml = sb.toString();
                        }

                        ret.addHeader("Content-Type", "text/xml")
                                .writeBody(xml);
                    } else {
                        return null;
                    }
                    return ret;
                }
            });
        }
    }
}
