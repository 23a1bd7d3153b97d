/*
 * Answers data-service query clauses by choosing an operation from the clause's type condition.
 * Each operation runs one or more HTTP tasks, turns the JSON reply into XulDataNode trees and
 * hands the result or an error back through the service context. The default schedule path makes
 * two requests in a chain. It first asks for the schedule days, then posts those dates and joins
 * the reply's schedule, playlist and content sections. Times become milliseconds, each entry gets
 * a hash id, and each day is merged and saved to the persistent cache. The offline path reads one
 * day back from that cache and moves its times onto today.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.evs.debug.MergeTimeline;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleCacheManager;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data provider that register() adds to XulDataService under TARGET_NAME. It keeps no per-query
 * state of its own; each query gets a fresh anonymous XulDataOperation, and that operation holds
 * whatever state its requests share.
 */
public class ArrangeFilmProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.plugin.test.ArrangeFilmProvider";
    /**
     * Values of the DK_TYPE condition that execQueryClause matches; a missing or unknown type
     * falls through to fetchSchedule.
     */
    public static final String DKV_FETCH_DATA = "fetchData";
    public static final String DKV_FETCH_SUB_DATA = "fetchSubMedia";
    public static final String DKV_FETCH_OFFLINE_DATA = "fetchOfflineData";
    public static final String DKV_FETCH_PUSH_DATA = "fetchPushData";

    public static final String DKV_FETCH_SPACER = "fetchSpacer";

    /**
     * Condition key whose value getScheduleData parses as a JSON array of content objects.
     */
    public static final String KEY_CONTENTS = "contents";
    public static final String KEY_DATE = "date";
    /**
     * Static flag shared by every instance. resetTag sets it to true, and fetchSchedulesV2 clears
     * it just before it posts the schedule list request.
     */
    private static boolean reset = true;

    /**
     * Per-content record built from the reply's contents section and looked up by id when filling
     * each playlist item's content_ids. duration holds milliseconds as text.
     */
    private class Content {
        String id;
        String duration;
        String type;
        String name;
    }

    /**
     * Only sets the static flag back to true and logs it; it sends no request.
     */
    public static void resetTag() {
        XulLog.d("ArrangeFilmProvider", "reset last edit time");
        reset = true;
    }

    /**
     * Each call registers a new provider instance and then sets up the cache manager's debug
     * helper.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME,
                1, new ArrangeFilmProvider());

        ScheduleCacheManager.registerDebugHelper();
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // The constants are on the left of equals, so a null type matches none of them and reaches
        // fetchSchedule.
        final String kvType = clauseInfo.getConditionValue(DK_TYPE);
        if (DKV_FETCH_DATA.equals(kvType)) {
            return getScheduleData(ctx, clauseInfo);
        }
        if (DKV_FETCH_SUB_DATA.equals(kvType)) {
            return getSubMediaData(ctx, clauseInfo);
        }
        if (DKV_FETCH_OFFLINE_DATA.equals(kvType)) {
            return getOfflineData(ctx, clauseInfo);
        }
        if (DKV_FETCH_PUSH_DATA.equals(kvType)) {
            return getPushDataV2(ctx, clauseInfo);
        }
        if (DKV_FETCH_SPACER.equals(kvType)) {
            return getSpacer(ctx, clauseInfo);
        }

        return fetchSchedule(ctx, clauseInfo);
    }

    /**
     * Fetches spacer items with a single GET. A reply whose data.gaskets node is missing still
     * counts as success and gives an empty result node. Otherwise each gasket child is cloned into
     * the result.
     */
    private XulDataOperation getSpacer(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                XulHttpStack.newTask("q308_a_1")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    // A reply that does not parse as JSON is reported as error -1,
                                    // the same code the catch path uses.
                                    XulDataNode spacer = XulDataNode.buildFromJson(response.data);
                                    if (spacer == null) {
                                        clauseInfo.getClause().setError(-1);
                                        ctx.deliverError(callback, clauseInfo.getClause());
                                        return -1;
                                    }
                                    XulDataNode result = XulDataNode.obtainDataNode("result");
                                    XulDataNode gaskets = spacer.getChildNode("data", "gaskets");
                                    if (gaskets == null) {
                                        ctx.deliverResult(callback, clauseInfo.getClause(), result);
                                        return 0;
                                    }
                                    // Clones are appended because appendChild would otherwise take
                                    // nodes that still belong to the parsed reply tree.
                                    for (XulDataNode c = gaskets.getFirstChild(); c != null; c = c.getNext()) {
                                        result.appendChild(c.makeClone());
                                    }

                                    ctx.deliverResult(callback, clauseInfo.getClause(), result);
                                    return 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                clauseInfo.getClause().setError(-1);
                                ctx.deliverError(callback, clauseInfo.getClause());
                                return -1;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Fetches push items, which the reply holds under data.intercuts, with one GET that carries
     * the evs_rule query. Each item is copied into a "push" node with renamed time attributes and
     * a hash id, then passed through MergeTimeline.pushMerge.
     */
    private XulDataOperation getPushDataV2(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("q307_a_1")
                        .addQuery("evs_rule", "multi")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode buildFromJson = XulDataNode.buildFromJson(response.data);
                                    if (buildFromJson == null) {
                                        clauseInfo.getClause().setError(-1);
                                        ctx.deliverError(callback, clauseInfo.getClause());
                                        return -1;
                                    }
                                    XulDataNode data = buildFromJson.getChildNode("data", "intercuts");
                                    XulDataNode newDataNode = XulDataNode.obtainDataNode("result");
                                    // The mode attribute is set before the empty check, so even an
                                    // empty reply is marked as push mode.
                                    newDataNode.setAttribute("arrange_film_mode", "push");
                                    if (data == null) {
                                        ctx.deliverResult(callback, clauseInfo.getClause(), newDataNode);
                                        return 0;
                                    }
                                    for (XulDataNode item = data.getFirstChild(); item != null; item = item.getNext()) {
                                        XulDataNode n = XulDataNode.obtainDataNode("push");
                                        // The hash key joins index, start, end and content with
                                        // nothing between them. For example, index "2", start
                                        // "100", end "200" and content "abc" give "2100200abc",
                                        // whose String.hashCode becomes udid.
                                        StringBuilder sb = new StringBuilder();
                                        String startTime = item.getAttributeValue("startTime");
                                        String endTime = item.getAttributeValue("endTime");
                                        String content = item.getAttributeValue("content");
                                        String index = item.getAttributeValue("index");
                                        sb.append(index).append(startTime).append(endTime).append(content);
                                        n.setAttribute("start_time", startTime);
                                        n.setAttribute("index",index);
                                        n.setAttribute("end_time", endTime);
                                        n.setAttribute("type", item.getAttributeValue("type"));
                                        n.setAttribute("content", content);
                                        n.setAttribute("name", item.getAttributeValue("name"));
                                        n.setAttribute("align", item.getAttributeValue("align"));
                                        String udid = sb.toString();
                                        int hash = udid.hashCode();
                                        n.setAttribute("udid", hash);
                                        newDataNode.appendChild(n);
                                    }

                                    // The merged node, not newDataNode itself, is what the caller
                                    // receives.
                                    XulDataNode newNode = MergeTimeline.pushMerge(newDataNode);
                                    ctx.deliverResult(callback, clauseInfo.getClause(), newNode);
                                    return 0;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                clauseInfo.getClause().setError(-1);
                                ctx.deliverError(callback, clauseInfo.getClause());
                                return -1;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Runs synchronously and never makes a request. It reads the cached schedule that
     * getScheduleDataFromCache shifts onto today, allowing a maximum age of 1.
     */
    private XulDataOperation getOfflineData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // The AtomicInteger is an out-parameter: the cache reader leaves it at 0 on
                // success or sets 1003 or 1004.
                AtomicInteger errorCode = new AtomicInteger(0);
                XulDataNode data = getScheduleDataFromCache(1, errorCode);
                // getScheduleDataFromCache always returns a node, so the mode attribute is set
                // even when the node has no children.
                if (data != null) {
                    data.setAttribute("arrange_film_mode", "normal");
                }
                XulDataService.Clause clause = clauseInfo.getClause();
                // A cache error is only recorded on the clause. The node is still sent through
                // deliverResult, not deliverError.
                if (errorCode.get() != 0) {
                    clause.setError(errorCode.get());
                }
                ctx.deliverResult(callback, clause, data);
                return true;
            }
        };
    }

    /**
     * Default schedule path. exec first GETs the list of schedule days. fetchSchedules then turns
     * that list into dates, and fetchSchedulesV2 posts them and builds the joined schedule.
     */
    private XulDataOperation fetchSchedule(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            // Gives null for a null or empty parameter string, so the POST is then sent with no
            // body. Otherwise it encodes the string as UTF-8.
            private byte[] createBody(String listParams) {
                byte[] body = null;
                if (StringUtils.isNotEmpty(listParams)) {
                    XulLog.d(TAG, "fetchSchedule  " + listParams);
                    body = listParams.getBytes(Charset.forName("UTF-8"));
                }
                return body;
            }

            // Pairs every date with "-1" as its last-edit time. buildScheduleData reads "-1" as
            // "drop this date's cache if the reply has nothing for it".
            private List<Pair<String, String>> getDateAndLastEditTimes(List<String> dates) {
                List<Pair<String, String>> scheduleDays = new ArrayList<>();
                for (String date : dates) {
                    Pair<String, String> scheduleDay = new Pair<>(date, "-1");
                    scheduleDays.add(scheduleDay);
                }
                return scheduleDays;
            }

            // The pair list is built from the same dates that go into the request body, so every
            // requested date gets handled in buildScheduleData whatever the reply holds.
            private void fetchSchedulesV2(List<String> scheduleDays, final XulDataCallback callback, final XulDataService.Clause clause) {
                final String listParams = createFetchScheduleListParams(scheduleDays);
                final List<Pair<String, String>> scheduleDaysAndEditTime = getDateAndLastEditTimes(scheduleDays);

                // The flag is cleared when the request starts, before its outcome is known.
                reset = false;
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("q305_a_1")
                        .addQuery("evs_rule", "multi")
                        .setBody(createBody(listParams));

                task.post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            // If the reply does not parse, result is null and the getChildNode
                            // call below throws. The catch then reports error 1.
                            XulDataNode result = XulDataNode.buildFromJson(response.data);
                            SystemUtil.printXulDataNode(result);
                            XulDataNode data = result.getChildNode("data");
                            // With no data node, every requested date is removed from the cache,
                            // since all carry "-1", and the caller gets an empty normal-mode
                            // result.
                            if (data == null) {
                                ctx.deliverResult(callback, clauseInfo.getClause(),
                                        buildScheduleData(null, scheduleDaysAndEditTime));
                                return 0;
                            }

                            // Two lookup tables are built before the schedule is walked: playlist
                            // id to a cloned list node, and content id to Content. A repeated id
                            // keeps the last entry.
                            HashMap<String, XulDataNode> playData = new HashMap<>();
                            HashMap<String, Content> contents = new HashMap<>();
                            // The schedule section is cloned, and playlist copies are appended to
                            // that clone. Missing schedule, playlist or contents sections throw
                            // and end in error 1.
                            XulDataNode scheduleL = data.getChildNode("schedule").makeClone();
                            XulDataNode datalistL = data.getChildNode("playlist");
                            // 先拿出播单数据
                            for (XulDataNode pl = datalistL.getFirstChild(); pl != null; pl = pl.getNext()) {
                                String key = pl.getAttributeValue("id");
                                XulDataNode value = pl.getChildNode("list");
                                playData.put(key, value.makeClone());
                            }

                            XulDataNode contentL = data.getChildNode("contents");
                            //先拿出内容数据
                            for (XulDataNode con = contentL.getFirstChild(); con != null; con = con.getNext()) {
                                String key = con.getAttributeValue("id");
                                String type = con.getAttributeValue("type");
                                String dura = con.getAttributeValue("duration");
                                String duration_ms = con.getAttributeValue("duration_ms");
                                String name = con.getAttributeValue("name");
                                // Contents without an id are skipped, so schedule items that refer
                                // to them are left out when content_ids is filled below.
                                if (StringUtils.isNotEmpty(key)) {
                                    Content content = new Content();
                                    content.id = key;
                                    // duration_ms wins when present. Otherwise the seconds value
                                    // is turned into milliseconds by adding three zeros, so "15"
                                    // becomes "15000".
                                    if (TextUtils.isEmpty(duration_ms)) {
                                        duration_ms = dura + "000";//将duration 转化为毫秒
                                    }
                                    content.duration = duration_ms;
                                    content.type = type;
                                    content.name = name;
                                    contents.put(key, content);
                                }
                            }

                            // Each schedule entry names a playlist by play_id. The entry gets its
                            // own deep copy of that list, with absolute times and filled-in
                            // content details.
                            for (XulDataNode list = scheduleL.getFirstChild(); list != null; list = list.getNext()) {
                                String id = list.getAttributeValue("play_id");
                                String index = list.getAttributeValue("index");
                                String date = list.getAttributeValue("date");
                                // date is read as seconds and defaults to 0 when it does not
                                // parse. Playlist start and end times are offsets in seconds from
                                // it.
                                long dateTime = XulUtils.tryParseLong(date, 0);
                                XulDataNode listNode = playData.get(id);
                                // Entries whose playlist is not in the reply are kept in the
                                // schedule but get no list child.
                                if (listNode == null) {
                                    continue;
                                }
                                // Several schedule entries can share one playlist. Copying per
                                // entry lets each get its own index, times and udid without
                                // changing the shared table entry.
                                listNode = listNode.makeClone(); //将播单深拷贝

                                for (XulDataNode temp = listNode.getFirstChild(); temp != null; temp = temp.getNext()) {
                                    temp.setAttribute("index",index);
                                    // The hash key starts with the schedule entry's index, so the
                                    // same playlist item under two entries gets two different
                                    // udids.
                                    StringBuilder sb = new StringBuilder(index);
                                    String startTime = temp.getAttributeValue("start_time");
                                    // Offset plus date, then times 1000. For example, date
                                    // 1700000000 and start_time 3600 give 1700003600, stored as
                                    // "1700003600000".
                                    long startTimeL = XulUtils.tryParseLong(startTime, 0) + dateTime;
                                    String endTime = temp.getAttributeValue("end_time");
                                    long endTimeL = XulUtils.tryParseLong(endTime, 0) + dateTime;
                                    startTime = String.valueOf(startTimeL * TimeUnit.SECONDS.toMillis(1));
                                    endTime = String.valueOf(endTimeL * TimeUnit.SECONDS.toMillis(1));
                                    String type = temp.getAttributeValue("type");
                                    String stayTime = temp.getAttributeValue("stay_time");
                                    // stay_time is seconds as well; it becomes milliseconds and
                                    // defaults to 0.
                                    long stayTimeL = XulUtils.tryParseLong(stayTime, 0) * 1000;
                                    sb.append(startTime).append(endTime).append(stayTimeL);
                                    temp.setAttribute("start_time", startTime);
                                    temp.setAttribute("end_time", endTime);
                                    // A playlist item without a content_ids child throws here, and
                                    // the whole reply ends in error 1.
                                    for (XulDataNode content = temp.getChildNode("content_ids").getFirstChild(); content != null; content = content.getNext()) {
                                        String value = content.getValue();
                                        Content con = contents.get(value);
                                        // Ids that are unknown or have an empty type keep no
                                        // attributes and add nothing to the hash key.
                                        if (con == null || !StringUtils.isNotEmpty(con.type)) {//内容id错误，或者缺失的，省去
                                            continue;
                                        }
                                        content.setAttribute("type", con.type);
                                        // For content type "0" the item's own stay time is used as
                                        // the duration; other types use the content's millisecond
                                        // duration.
                                        if ("0".equals(con.type)) {
                                            content.setAttribute("duration", String.valueOf(stayTimeL));
                                        } else {
                                            content.setAttribute("duration", con.duration);
                                        }
                                        content.setAttribute("name", con.name);
                                        sb.append(value);
                                        // An item with no type of its own takes the type of its
                                        // first usable content, and later contents do not change
                                        // it.
                                        if (TextUtils.isEmpty(type)) {
                                            type = con.type;
                                        }

                                    }

                                    temp.setAttribute("type", type);
                                    // The udid comes from index, start ms, end ms, stay ms and the
                                    // usable content ids, joined with no separators.
                                    String key = sb.toString();
                                    int hash = key.hashCode();
                                    temp.setAttribute("udid",hash);
                                }

                                // The copied list becomes a child of the schedule entry.
                                // buildScheduleData later groups the entries by their date
                                // attribute.
                                list.appendChild(listNode); //加入到schedule中
                            }

                            XulDataNode re = buildScheduleData(scheduleL, scheduleDaysAndEditTime);
                            ctx.deliverResult(callback, clauseInfo.getClause(), re);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This path reports error 1, while the other requests in this class
                            // report -1.
                            clause.setError(1);
                            ctx.deliverError(callback, clause);
                            return -1;
                        }
                        return 0;
                    }
                });
            }

            // Turns the scheduleDays node's child values into a date list. When the node has no
            // children, the caller gets an empty normal-mode result and the cache is left
            // untouched. A null node throws, and the exec handler that calls this method reports
            // it as error -1.
            private void fetchSchedules(XulDataNode scheduleDays, final XulDataCallback callback, final XulDataService.Clause clause) {
                if (!scheduleDays.hasChild()) {
                    ctx.deliverResult(callback, clause, buildScheduleData(null, null));
                    return;
                }

                List<String> dates = new ArrayList<>();
                for (XulDataNode child = scheduleDays.getFirstChild(); child != null; child = child.getNext()) {
                    String value = child.getValue();
                    dates.add(value);
                }

                if (dates.isEmpty()) {
                    ctx.deliverResult(callback, clause, buildScheduleData(null, null));
                    return;
                }
                fetchSchedulesV2(dates, callback, clause);
            }

            // Step one of the schedule chain. The first GET returns at once, and the rest runs in
            // its response handler.
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();

                XulHttpStack.newTask("q305_a_2").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode result = XulDataNode.buildFromJson(response.data);
                            if (result == null) {
                                clause.setError(-1);
                                ctx.deliverError(callback, clause);
                                return -1;
                            }

                            XulDataNode data = result.getChildNode("data");
                            // When the reply has no data, or data has no children, the result is
                            // empty and no cache entry is changed. This differs from
                            // fetchSchedulesV2, which clears cached dates in that case.
                            if (data == null || !data.hasChild()) {
                                ctx.deliverResult(callback, clause, buildScheduleData(null, null));
                            } else {
                                XulDataNode scheduleDays = data.getChildNode("scheduleDays");
                                fetchSchedules(scheduleDays, callback, clause);
                            }
                            return 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        clause.setError(-1);
                        ctx.deliverError(callback, clause);
                        return -1;
                    }
                });
                return true;
            }
        };
    }

    /**
     * Resolves content urls in batches. The content objects from the clause go into a queue, and
     * at most five at a time are posted in order, each request starting only after the previous
     * one has answered. Every reply's id/url pairs are added to one result node, which is
     * delivered when the queue is empty.
     */
    private XulDataOperation getScheduleData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            // The queue and result are fields because every chained request and its handler share
            // them. exec empties the queue, but result is created once per operation object.
            private Deque<JSONObject> dataQueue = new ArrayDeque<>();
            private XulDataNode result = XulDataNode.obtainDataNode("result");

            // 每次最多取出 5 条内容组成请求体，队列为空时返回 null
            private byte[] createBody() {
                if (dataQueue.isEmpty()) {
                    return null;
                }
                JSONArray contents = new JSONArray();
                // Takes objects until five are collected or the queue runs out. For example, 12
                // queued objects make bodies of 5, 5 and then 2.
                do {
                    JSONObject obj = dataQueue.poll();
                    if (obj == null) {
                        break;
                    }
                    contents.put(obj);
                } while (contents.length() != 5);
                try {
                    return contents.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // A value that is not a JSON array reports error -1, and exec returns false.
                String contents = clauseInfo.getConditionValue(KEY_CONTENTS);
                try {
                    JSONArray array = new JSONArray(contents);
                    dataQueue.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        dataQueue.add(obj);
                    }
                } catch (JSONException e) {
                    clause.setError(-1);
                    ctx.deliverError(callback, clause);
                    return false;
                }
                // An empty array leaves the queue empty, so createBody gives null and the clause
                // fails with -1 before any request.
                byte[] body = createBody();
                if (body == null) {
                    clause.setError(-1);
                    ctx.deliverError(callback, clause);
                    return false;
                }
                fetchDataInternal(callback, clause, body);
                return true;
            }

            private void fetchDataInternal(final XulDataCallback callback, final XulDataService.Clause clause, byte[] body) {
                // The body is logged using the platform's default charset.
                XulLog.d(TAG, "fetchDataInternal " + new String(body));
                XulHttpStack.newTask("q306_a_1").setBody(body).post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // buildResult's return value is not used. It only adds to the shared
                        // result, so a batch that fails or has a non-"0" code adds nothing and the
                        // chain still continues.
                        buildResult(response.data);
                        byte[] nextBody = createBody();
                        // An empty queue means the final batch has been handled, so the
                        // accumulated result is delivered; otherwise the next batch is posted from
                        // inside this handler.
                        if (nextBody == null) {
                            ctx.deliverResult(callback, clause, result);
                        } else {
                            XulLog.d(TAG,
                                    "fetchDataInternal  \u6570\u636e\u592a\u591a\uff0c\u9012\u5f52\u8bf7\u6c42\u3002");
                            fetchDataInternal(callback, clause, nextBody);
                        }
                        return 0;
                    }

                    private XulDataNode buildResult(InputStream data) {
                        try {
                            XulDataNode response = XulDataNode.buildFromJson(data);
                            String code = response.getAttributeValue("code");
                            // The code attribute is compared as text, so only the exact string "0"
                            // counts as success.
                            if ("0".equals(code)) {
                                XulDataNode contentUrls = response.getChildNode("data", "content_urls");
                                for (XulDataNode urlNode = contentUrls.getFirstChild(); urlNode != null; urlNode = urlNode.getNext()) {
                                    String url = urlNode.getAttributeValue("url");
                                    String id = urlNode.getAttributeValue("id");
                                    // Only entries that have both a url and an id become items,
                                    // each with id and url children.
                                    if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(id)) {
                                        XulDataNode item = result.appendChild("item");
                                        item.appendChild("id", id);
                                        item.appendChild("url", url);
                                    }
                                }
                                return result;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        };
    }

    /**
     * Builds a JSON array of objects holding evs_data_id and evs_data_type. The integer type is
     * written as text, so ("a", 2) becomes [{"evs_data_id":"a","evs_data_type":"2"}]. A null list
     * gives null, and null pairs are skipped.
     */
    public static String createFetchContentsParams(List<Pair<String, Integer>> contentIdAndTypes) {
        if (null != contentIdAndTypes) {
            try {
                JSONArray contents = new JSONArray();
                for (Pair<String, Integer> item : contentIdAndTypes) {
                    if (null != item) {
                        JSONObject obj = new JSONObject();
                        obj.put("evs_data_id", item.first);
                        obj.put("evs_data_type", String.valueOf(item.second));
                        contents.put(obj);
                    }
                }
                return contents.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the body posted by fetchSchedulesV2: one object per non-null date, with
     * evs_last_edit_time always "-1". A null list or a JSON error gives null, which createBody
     * turns into an empty body.
     */
    public static String createFetchScheduleListParams(List<String> scheduleDays) {
        if (scheduleDays != null) {
            try {
                JSONArray contents = new JSONArray();
                for (String item : scheduleDays) {
                    if (null != item) {
                        JSONObject obj = new JSONObject();
                        obj.put("evs_date", item);
                        obj.put("evs_last_edit_time", "-1");
                        contents.put(obj);
                    }
                }
                return contents.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Thin wrappers over ScheduleCacheManager's persistent store, keyed by the date tag.
     */
    private void storeDateScheduleData(String dateTag, XulDataNode node) {
        ScheduleCacheManager.persistentXulDataNode(dateTag, node);
    }

    private void removeDateScheduleData(String dateTag) {
        ScheduleCacheManager.removePersistentCache(dateTag);
    }

    private XulDataNode getScheduleDataByDate(String dateTag) {
        return ScheduleCacheManager.loadPersistentXulDataNode(dateTag);
    }

    /**
     * Builds the normal-mode result from the reply's schedule entries and the requested dates, and
     * keeps the cache in step, one date at a time. A date with nothing in the reply is removed
     * from the cache when its edit time is "-1", and is otherwise loaded from the cache. A date
     * that is present is merged, added to the result and stored again.
     */
    public XulDataNode buildScheduleData(XulDataNode data, List<Pair<String, String>> scheduleDays) {
        XulDataNode result = XulDataNode.obtainDataNode("result");
        result.setAttribute("arrange_film_mode", "normal");

        // With no date list there is nothing to match or cache, so an empty result is returned.
        if (scheduleDays == null || scheduleDays.isEmpty()) {
            return result;
        }

        for (Pair<String, String> scheduleDay : scheduleDays) {
            String dateTag = scheduleDay.first;
            String lastEditTime = scheduleDay.second;
            // getDateNode returns null only when data is null or has no children. For a non-empty
            // reply, every date takes the merge path below, even one with no matching entries,
            // which then gets an empty node.
            if (data == null || !data.hasChild() || getDateNode(data, dateTag) == null) {
                if ("-1".equals(lastEditTime)) {
                    removeDateScheduleData(dateTag);
                    continue;
                }

                // For other edit times, the cached list for the date is reused. Its entries are
                // cloned so the cached node is not changed.
                XulDataNode dateNode = getScheduleDataByDate(dateTag);
                if (dateNode != null) {
                    XulDataNode scheduleL = dateNode.getChildNode("list");
                    if (scheduleL != null && scheduleL.hasChild()) {
                        for (XulDataNode list = scheduleL.getFirstChild(); list != null; list = list.getNext()) {
                            result.appendChild(list.makeClone());
                        }
                    }
                }
                continue;
            }

            // The old cache entry is removed before the merge. If the merged node has no list
            // children, the continue below skips storing it, so the date is left uncached.
            removeDateScheduleData(dateTag);
            XulDataNode dateNode = getDateNode(data, dateTag);
            // The entries for this date are passed to MergeTimeline.merge. Only the list children
            // of the merged node go into the result and the cache.
            dateNode = MergeTimeline.merge(dateNode);
            if (dateNode != null) {
                XulDataNode scheduleL = dateNode.getChildNode("list");
                if (scheduleL != null && scheduleL.hasChild()) {
                    for (XulDataNode list = scheduleL.getFirstChild(); list != null; list = list.getNext()) {
                        result.appendChild(list.makeClone());
                    }
                } else {
                    continue;
                }
            }

            // The merged node is what gets stored, so a later read from the cache sees the same
            // merged list that was delivered.
            storeDateScheduleData(dateTag, dateNode);
        }
        return result;
    }

    /**
     * Collects clones of the top-level entries whose date attribute equals the tag under a new
     * "result" node. When data has children the returned node is never null, though it may be
     * empty.
     */
    private XulDataNode getDateNode(XulDataNode data, String dateTag) {
        if (data == null || !data.hasChild()) {
            return null;
        }
        XulDataNode result = XulDataNode.obtainDataNode("result");
        for (XulDataNode child = data.getFirstChild(); child != null; child = child.getNext()) {
            String date = child.getAttributeValue("date");
            if (dateTag.equals(date)) {
                result.appendChild(child.makeClone());
            }
        }
        return result;
    }

    /**
     * 分页拉取子媒体数据，全部拉取完成后一并返回
     */
    private XulDataOperation getSubMediaData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // The operation keeps the accumulated items, the next page number and a finished flag as
        // fields. The chained page requests and their handlers share them.
        return new XulDataOperation() {
            private XulDataNode result = XulDataNode.obtainDataNode("result");
            // Page numbers start at 1, and doExec increases the counter once for each request it
            // sends.
            private int index = 1;
            private boolean finished = false;

            // Each call either delivers the accumulated result or asks for the next page. Its
            // response handler calls back here through buildResult, so the pages are fetched one
            // after another.
            private void doExec(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final XulDataCallback callback) {
                if (finished) {
                    deliverResult(clauseInfo, callback);
                    return;
                }

                // With no data id, the empty result is delivered with code 200 and no request is
                // made.
                String dataId = clauseInfo.getConditionValue(DataProvider.DK_DATA_ID, "");
                if (TextUtils.isEmpty(dataId)) {
                    deliverResult(clauseInfo, callback);
                    return;
                }
                int currentPage = index++;
                XulHttpStack.XulHttpTask task = createHttpTask(dataId, currentPage);
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        buildResult(ctx, clauseInfo, callback, response.data);
                        return 0;
                    }
                });
            }

            // Delivers through the callback directly with status 200, not through the service
            // context. This happens on every exit path, including errors.
            private void deliverResult(XulClauseInfo clauseInfo, XulDataCallback callback) {
                XulDataService.Clause clause = clauseInfo.getClause();
                callback.onResult(clause, 200, result);
            }

            private void buildResult(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final XulDataCallback callback, InputStream data) {
                try {
                    XulDataNode dataNode = XulDataNode.buildFromJson(data);
                    // If the reply does not parse, the following call throws. The catch then
                    // delivers whatever pages were already collected.
                    XulDataNode resultData = dataNode.getChildNode("data");

                    if (resultData == null) {
                        deliverResult(clauseInfo, callback);
                        return;
                    }

                    XulDataNode subMedias = resultData.getChildNode("sub_medias");
                    // For example, curr_page_num 3 and total_pages 3 set finished, yet that page's
                    // items are still added. The doExec call at the end then delivers instead of
                    // asking for another page.
                    int curPageNum = XulUtils.tryParseInt(subMedias.getAttributeValue("curr_page_num"));
                    int totalPages = XulUtils.tryParseInt(subMedias.getAttributeValue("total_pages"));
                    int totalRows = XulUtils.tryParseInt(subMedias.getAttributeValue("total_rows"));
                    // A total row count below 1 ends paging at once and delivers what has been
                    // collected.
                    if (totalRows < 1) {
                        finished = true;
                        deliverResult(clauseInfo, callback);
                        return;
                    }
                    if (curPageNum >= totalPages) {
                        finished = true;
                    }

                    XulDataNode subData = subMedias.getChildNode("sub_media");
                    // A page with no items also ends paging, even if later pages are listed.
                    if (subData == null || !subData.hasChild()) {
                        finished = true;
                        deliverResult(clauseInfo, callback);
                        return;
                    }

                    for (XulDataNode subMedia = subData.getFirstChild(); subMedia != null; subMedia = subMedia.getNext()) {
                        String id = subMedia.getAttributeValue("id");
                        String duration = subMedia.getAttributeValue("duration");
                        String name = subMedia.getAttributeValue("name");
                        // A sub media with no duration gets the text "10".
                        if (TextUtils.isEmpty(duration)) {
                            duration = "10";
                        }
                        // Each item holds the id as its value, with type always "1" and the
                        // duration and name attributes.
                        XulDataNode item = result.appendChild("item", id);
                        item.setAttribute("type", "1");
                        item.setAttribute("duration", duration);
                        item.setAttribute("name", name);
                    }
                    // Starts the next page or, once finished is set, delivers. The call is made
                    // from inside the HTTP handler, so the requests are chained rather than sent
                    // in parallel.
                    doExec(ctx, clauseInfo, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    deliverResult(clauseInfo, callback);
                }
            }

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                doExec(ctx, clauseInfo, callback);
                return true;
            }

            // Builds the GET for one page of sub media, asking for 100 rows per page.
            protected XulHttpStack.XulHttpTask createHttpTask(String dataId, int currentPage) {
                return XulHttpStack.newTask("q300_a_1")
                    .addQuery("evs_data_id", dataId)
                    .addQuery("evs_data_type", "sub_media")
                    .addQuery("evs_current_page", currentPage)
                    .addQuery("evs_page_size", "100");
            }
        };
    }

    /**
     * Always returns a non-null result node, which is empty when the cache lookup fails. A
     * negative maximum age is raised to 0 before being passed to the cache key lookup. errorCode
     * is set to 1003 when there is no usable date key or timestamp, and to 1004 when there is no
     * cached schedule or its list is empty.
     */
    public static  XulDataNode getScheduleDataFromCache(int maxExpired, AtomicInteger errorCode) {


        maxExpired = maxExpired < 0 ? 0 : maxExpired;

        XulDataNode result = XulDataNode.obtainDataNode("result");
        //今天收集
        getTodayData(maxExpired,result,errorCode);
        return result;
    }


    /**
     * Loads the cached schedule for the key that ScheduleCacheManager gives for today and clones
     * each list entry into result. Each clone's start and end times are shifted so the cached
     * day's timeline lands on today, with the offset within the day kept.
     */
    private static void getTodayData(int max,XulDataNode result, AtomicInteger errorCode) {
        String dateTag = ScheduleCacheManager.getKeyForToday(max);
        if(!StringUtils.isNotEmpty(dateTag)){
            errorCode.set(1003);
            return;
        }
        XulDataNode schedule = ScheduleCacheManager.loadPersistentXulDataNode(dateTag);
        if (schedule == null) {
            errorCode.set(1004);
            return;
        }

        // The date key is read as seconds and turned into milliseconds. A key that does not parse
        // gives 0, which the check below reports as 1003.
        long dateStamp = XulUtils.tryParseLong(dateTag) * 1000;   //缓存的日期的时间戳
        long currentTag = getTodayTimestamp();      //今天的时间戳

        if(0L == dateStamp || currentTag == 0L){
            errorCode.set(1003);
            return;
        }
        XulDataNode list = schedule.getChildNode("list");  //先刷新缓存数据日期为今天
        if (list == null || !list.hasChild()) {
            errorCode.set(1004);
            return;
        }
        for (XulDataNode item = list.getFirstChild(); item != null; item = item.getNext()) {
            XulDataNode schedule_item = item.makeClone();
            long startTime = XulUtils.tryParseLong(schedule_item.getAttributeValue("start_time"));
            long endTime = XulUtils.tryParseLong(schedule_item.getAttributeValue("end_time"));
            long stay_time = XulUtils.tryParseLong(schedule_item.getAttributeValue("stay_time"));
            // The udid key uses the cached, unshifted times plus the content ids. The same cached
            // entry therefore gets the same udid whichever day it is moved to.
            StringBuilder sb = new StringBuilder();
            sb.append(startTime).append(endTime).append(stay_time);

            // original keeps the cached day's millisecond timestamp next to the shifted times.
            schedule_item.setAttribute("original",String.valueOf(dateStamp));
            XulDataNode content_ids = schedule_item.getChildNode("content_ids");
            if(content_ids!=null){
                for(XulDataNode cIds = content_ids.getFirstChild();cIds!=null;cIds = cIds.getNext()){
                    String key = cIds.getValue();
                    sb.append(key);
                }
            }

            // For example, a cached day starting at 1700000000000 with an entry at 1700003600000
            // moves to today's midnight plus 3600000.
            startTime = startTime - dateStamp + currentTag;
            endTime = endTime - dateStamp + currentTag;
            schedule_item.setAttribute("start_time",String.valueOf(startTime));
            schedule_item.setAttribute("end_time",String.valueOf(endTime));
            String key = sb.toString();
            int hash = key.hashCode();
            schedule_item.setAttribute("udid",hash);
            result.appendChild(schedule_item);
        }

    }

    /**
     * Turns the current time into a yyyy-MM-dd text and parses it back, which gives midnight of
     * today in the default time zone. It returns 0 if parsing fails, which getTodayData treats as
     * error 1003.
     */
    public static  long getTodayTimestamp() {
        Date currentDate = new Date();
        long currentTimeStamp = 0;
        String currentDateText = FORMAT.format(currentDate);
        try {
            currentDate = FORMAT.parse(currentDateText);
            currentTimeStamp = currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentTimeStamp;
    }


    /**
     * A date-only pattern, used to cut the time of day off in getTodayTimestamp. It uses the
     * default locale and time zone.
     */
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

}
