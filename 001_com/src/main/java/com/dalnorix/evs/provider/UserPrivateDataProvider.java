/*
 * Keeps per-user favorites, per-episode playlist records and play history in cache domains, and
 * serves them as query, insert and delete clauses chosen by the type condition. Each clause method
 * returns a XulDataOperation whose exec does the work and delivers the result through the context,
 * so nothing is read or written until exec runs. All three kinds go through getCollectionByType,
 * which keeps one DataCollection per type in a static map and rebuilds it when the domain id
 * derived from the current user id changes, or after a login event empties the map. History and
 * favorites deletes are soft, marking records with state deleting so getAllUsableData hides them,
 * while playlist records are removed outright. Inserting a playlist record also writes a copy into
 * history, and inserts and non-empty deletes post a message with tag 81925.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only register builds an instance, and the constructor subscribes it to the message center so
 * onLogined receives login events; the records themselves live in the static collections map and
 * the cache domains, not in the instance.
 */
public class UserPrivateDataProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.UserPrivateDataProvider";

    public static final String CLEAR_ID = "clear";
    public static final String WHERE_ID = "id";
    public static final String PARAM_MODIFY_TIME = "modified_time";
    /**
     * STATE is the record attribute that holds STATE_ADD or STATE_DELETE; a record without it
     * counts as usable for every type.
     */
    public static final String STATE = "state";
    public static final String STATE_ADD = "adding";
    public static final String STATE_DELETE = "deleting";
    /**
     * Every stored record carries its own cache key under this attribute, so list code can recover
     * the key from a record when deleting or grouping it.
     */
    public static final String ATTR_KEY = "cache_key";
    /**
     * These three values are tested against the type condition of a clause, and also pick the
     * domain base, size cap and key shape in getCollectionByType and genCacheKeyByType.
     */
    public static final String DKV_TYPE_FAVORITES = "dkv_favorites";
    public static final String DKV_TYPE_PLAYLIST = "dkv_playlist";
    public static final String DKV_TYPE_HISTORY = "dkv_history";
    /**
     * record-id and filter are read as clause conditions; breakpoint is read as a data item of
     * three strings and is also the child node name inside a playlist record.
     */
    public static final String DK_RECORD_ID = "record-id";
    public static final String DK_BREAK_POINT = "breakpoint";
    public static final String DK_FILTER = "filter";

    /**
     * Maps each type string to its current DataCollection. An entry is replaced when the user's
     * domain id changes and the whole map is emptied on login, so callers re-fetch through
     * getCollectionByType instead of keeping a reference.
     */
    private static Map<String, DataCollection> collections = new HashMap<>();

    private UserPrivateDataProvider() {
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * Each call builds and subscribes another provider and registers it under TARGET_NAME.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME,
                11,
                new UserPrivateDataProvider());
    }

    /**
     * The first matching test wins, in the order history, favorites, playlist; a missing type or
     * any other value throws before an operation is built.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions conditions = clauseInfo.getCondition(DK_TYPE);
        if (conditions == null) {
            throw new XulDataException("参数不合法，缺少type");
        }

        final XulDataOperation queryOperation;
        if (conditions.test(DKV_TYPE_HISTORY)) {
            queryOperation = queryPlayHistory(ctx, clauseInfo);
        } else if (conditions.test(DKV_TYPE_FAVORITES)) {
            queryOperation = queryCollects(ctx, clauseInfo);
        } else if (conditions.test(DKV_TYPE_PLAYLIST)) {
            queryOperation = queryPlaylist(ctx, clauseInfo);
        } else {
            throw new XulDataException("type is not support");
        }

        return queryOperation;
    }

    /**
     * Only favorites and history can be deleted by clause; playlist records go away only as a side
     * effect of deleting history.
     */
    @Override
    public XulDataOperation execDeleteClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // 获取参数type
        XulClauseInfo.Conditions conditions = clauseInfo.getCondition(DK_TYPE);
        if (conditions == null) {
            throw new XulDataException("参数不合法，缺少type");
        }

        final XulDataOperation deleteOperation;
        if (conditions.test(DKV_TYPE_FAVORITES)) { //从收藏列表中移除视频
            deleteOperation = deleteCollect(ctx, clauseInfo);
        } else if (conditions.test(DKV_TYPE_HISTORY)) {   //从观看历史中移除视频
            deleteOperation = deletePlayHistory(ctx, clauseInfo);
        } else {
            throw new XulDataException("type is not support");
        }

        return deleteOperation;

    }

    /**
     * Only favorites and playlist accept inserts; history gets its records as a side effect of a
     * playlist insert, through addToHistory.
     */
    @Override
    public XulDataOperation execInsertClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // 获取参数type
        XulClauseInfo.Conditions conditions = clauseInfo.getCondition(DK_TYPE);
        if (conditions == null) {
            throw new XulDataException("参数不合法，缺少type");
        }

        final XulDataOperation insertOperation;
        if (conditions.test(DKV_TYPE_FAVORITES)) {
            insertOperation = insertCollect(ctx, clauseInfo);

        } else if (conditions.test(DKV_TYPE_PLAYLIST)) {
            insertOperation = insertPlaylist(ctx, clauseInfo);

        } else {
            throw new XulDataException("type is not support");
        }

        return insertOperation;
    }

    /**
     * 查询播放历史
     *
     * @param ctx        数据上下文
     * @param clauseInfo 请求信息
     * @return 回调函数
     */
    private XulDataOperation queryPlayHistory(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // The list is built inside exec, so it reflects the cache at the time exec runs, not when
        // the operation was created.
        return new XulDataOperation() {
            private XulDataNode queryPlayHistory() {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_HISTORY);
                // 构造结果列表
                XulDataNode resultList = XulDataNode.obtainDataNode("list"); // root节点

                // getAllUsableData leaves out history records in state adding or deleting, so only
                // plain records appear; the nodes are makeClone results rather than the cached
                // nodes themselves.
                List<XulDataNode> allDatas = dataItems.getAllUsableData();
                // Newest first by modified_time; records with a missing or non-numeric time
                // compare equal to every other record.
                sortList(allDatas);
                // 将实体数据加入列表中
                for (XulDataNode dataNode : allDatas) {
                    resultList.appendChild(dataNode);
                }

                // size counts the appended children, so an empty history yields a list with size
                // zero rather than no size at all.
                resultList.setAttribute("size", resultList.size());
                return resultList;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                XulDataNode result = queryPlayHistory();
                ctx.deliverResult(cb, clauseInfo.getClause(), result);
                return true;
            }
        };
    }

    private XulDataOperation queryPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {

            // Groups episode records by the video part of their key, the text before the first
            // '/'. Keys without '/' are dropped. LinkedHashMap keeps each video at the position of
            // its first record seen, and later records of the same video are skipped, so the
            // newest record is kept.
            private List<XulDataNode> combinePlaylist(List<XulDataNode> allDatas) {
                // A null or empty input gives an empty list, never null.
                List<XulDataNode> result = new ArrayList<>();
                if (allDatas != null && !allDatas.isEmpty()) {
                    Map<String, XulDataNode> actDataItems = new LinkedHashMap<>();
                    for (XulDataNode dataNode : allDatas) {
                        String key = dataNode.getAttributeValue(ATTR_KEY);
                        if (TextUtils.isEmpty(key) || !key.contains("/")) {
                            continue;
                        }
                        // For a key A/3 the video key is A. With input ordered A/1, B/2, A/3 the
                        // result holds A/1 then B/2, and the A/3 record is dropped.
                        String videoKey = key.substring(0, key.indexOf('/'));
                        if (!actDataItems.containsKey(videoKey)) {
                            actDataItems.put(videoKey, dataNode.makeClone());
                        }
                    }
                    result = new ArrayList<>(actDataItems.values());
                }
                return result;
            }

            private XulDataNode queryAllPlaylist() {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_PLAYLIST);
                // 构造结果列表
                XulDataNode resultList = XulDataNode.obtainDataNode("list"); // root节点

                // Sorting has to happen before combinePlaylist, since that keeps the first record
                // it meets per video; in the other order it would keep whichever episode the cache
                // listed first.
                List<XulDataNode> originDatas = dataItems.getAllUsableData();
                sortList(originDatas);
                List<XulDataNode> allDatas = combinePlaylist(originDatas);

                // 将实体数据加入列表中
                for (XulDataNode dataNode : allDatas) {
                    resultList.appendChild(dataNode);
                }

                resultList.setAttribute("size", resultList.size());
                return resultList;
            }

            // Returns every episode record of the video named by id, newest first, by matching the
            // fId prefix of cache_key; an id without a sub part still matches all episodes of its
            // video.
            private XulDataNode queryPlaylistById(String id) {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_PLAYLIST);
                XulDataNode resultList = XulDataNode.obtainDataNode("list"); // root节点

                List<XulDataNode> allDatas = dataItems.getAllUsableData();
                sortList(allDatas);
                for (XulDataNode dataNode : allDatas) {
                    String cacheKey = dataNode.getAttributeValue(ATTR_KEY);
                    if (isSubVideo(id, cacheKey)) {
                        resultList.appendChild(dataNode.makeClone());
                    }
                }
                resultList.setAttribute("size", resultList.size());
                return resultList;
            }

            // Looks up one episode by the full fId/sId key. An id without a sub part gives an
            // empty key and a null result, and an absent record also gives null; the stored state
            // attribute is not checked.
            private XulDataNode queryPlayRecordById(String fId) {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_PLAYLIST);
                String key = genCacheKeyByType(fId, DKV_TYPE_PLAYLIST);
                if (TextUtils.isEmpty(key)) {
                    return null;
                }
                XulDataNode dataNode = dataItems.getData(key);
                if (dataNode != null) {
                    dataNode = dataNode.makeClone();
                }
                return dataNode;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                // With no id each video's newest record is returned. With an id, filter selects
                // the shape: empty gives all episodes of that video, index gives the single record
                // of the exact episode, and any other value throws.
                String fId = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(fId)) {  // 查询全部
                    XulDataNode result = queryAllPlaylist();
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);

                } else {  // 根据id查询
                    String filterType = clauseInfo.getConditionValue(DK_FILTER);
                    if (TextUtils.isEmpty(filterType)) {
                        XulDataNode result = queryPlaylistById(fId);
                        ctx.deliverResult(cb, clauseInfo.getClause(), result);
                        return true;
                    }

                    if ("index".equals(filterType)) {
                        XulDataNode result = queryPlayRecordById(fId);
                        ctx.deliverResult(cb, clauseInfo.getClause(), result);
                        return true;
                    }

                    throw new XulDataException("不支持的查询播放记录类型");
                }
                return true;
            }
        };
    }

    /**
     * 查询收藏列表数据
     *
     * @param ctx        数据上下文
     * @param clauseInfo 数据库请求信息
     */
    private XulDataOperation queryCollects(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {

            // Favorites in state adding stay visible here, because getAllUsableData hides adding
            // only for history; favorites in state deleting are hidden.
            private XulDataNode queryAllCollect() {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_FAVORITES);
                XulDataNode resultList = XulDataNode.obtainDataNode("list"); // root节点

                List<XulDataNode> allDatas = dataItems.getAllUsableData();
                sortList(allDatas);
                for (XulDataNode dataNode : allDatas) {
                    resultList.appendChild(dataNode.makeClone());
                }

                resultList.setAttribute("size", resultList.size());
                return resultList;
            }

            // Favorites are keyed by fId alone, so any id of the same video finds the same record;
            // an id whose key comes out empty returns null.
            private XulDataNode queryCollectById(String id) {
                String key = genCacheKeyByType(id, DKV_TYPE_FAVORITES);
                if (TextUtils.isEmpty(key)) {
                    return null;
                }
                DataCollection dataItems = getCollectionByType(DKV_TYPE_FAVORITES);
                XulDataNode result = dataItems.getData(key);
                // A record marked deleting is delivered as stored, state attribute included,
                // instead of being cloned or turned into null, so callers see the deleting state
                // themselves.
                if (result != null && !STATE_DELETE.equals(result.getAttributeValue(STATE))) {
                    result = result.makeClone();
                }
                return result;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) {  // 查询全部
                    XulDataNode result = queryAllCollect();
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);

                } else {  // 根据id查询, 不用筛选条形 id必然是电影的id
                    XulDataNode result = queryCollectById(id);
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);
                }
                return true;
            }
        };
    }

    /**
     * 删除播放历史
     *
     * @param ctx        数据库上下文
     * @param clauseInfo 数据库请求
     */
    private XulDataOperation deletePlayHistory(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {

            // The whole playlist domain is cleared first, so every episode record goes, including
            // those whose history entry is still in state adding.
            private XulDataNode deletePlayHistory() {
                // 全部删除播放列表数据
                DataCollection playlists = getCollectionByType(DKV_TYPE_PLAYLIST);
                if (playlists != null) {
                    playlists.clearDataCache();
                }

                DataCollection playHistories = getCollectionByType(DKV_TYPE_HISTORY);
                // Only usable records are soft-deleted; history records still in state adding are
                // neither marked nor returned.
                List<XulDataNode> allList = playHistories.getAllUsableData();
                List<XulDataNode> actList = new ArrayList<>();
                for (XulDataNode item : allList) {
                    // actList keeps the nodes read before marking, so the delivered list lacks the
                    // deleting state that the stored copies now carry.
                    actList.add(item);
                    String key = item.getAttributeValue(ATTR_KEY);
                    playHistories.deleteData(key);
                }

                XulDataNode result = XulDataNode.obtainDataNode("list");
                // An empty history still yields a list with size zero, which exec checks to skip
                // the change message.
                if (actList.isEmpty()) {
                    result.setAttribute("size", 0);
                    return result;
                }
                for (XulDataNode dataNode : actList) {
                    result.appendChild(dataNode);
                }
                result.setAttribute("size", actList.size());
                return result;
            }

            // Removes the video's episode records first, then soft-deletes the history entry keyed
            // by fId. The return is the marked record, or null when no history entry existed, in
            // which case exec posts no message even though episodes may have been removed.
            private XulDataNode deletePlayHistory(String id) {
                XulLog.d(TAG, "delete play history." + id);
                deletePlayList(id);
                String key = genCacheKeyByType(id, DKV_TYPE_HISTORY);
                DataCollection dataItems = getCollectionByType(DKV_TYPE_HISTORY);
                return dataItems.deleteData(key);
            }

            // Removes every usable playlist entry whose key starts with the video's fId and '/'. Removal
            // is a hard remove, not the soft delete used for history. Entries already marked
            // deleting are not visited.
            private void deletePlayList(String id) {
                DataCollection collection = getCollectionByType(DKV_TYPE_PLAYLIST);
                if (collection != null) {
                    List<XulDataNode> dataItems = collection.getAllUsableData();
                    if (dataItems == null || dataItems.isEmpty()) {
                        return;
                    } else {
                        // An id that parses to null or to an invalid DataId removes nothing.
                        DataId dataId = DataModelUtils.parseDataId(id);
                        if (dataId != null && dataId.isValid()) {
                            for (XulDataNode dataNode : dataItems) {
                                String key = dataNode.getAttributeValue(ATTR_KEY);
                                if (TextUtils.isEmpty(key)) {
                                    continue;
                                }
                                // The trailing slash keeps video A from matching the episodes of a
                                // video AB.
                                if (key.startsWith(dataId.fId + "/")) {
                                    collection.removeDataCache(key);
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) { // 删除全部
                    XulDataNode result = deletePlayHistory();
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);
                    // The message is posted only when at least one record was marked.
                    if (result.size() > 0) {
                        XulMessageCenter.buildMessage().setTag(81925).post();
                    }
                } else {    // 删除特定
                    XulDataNode result = deletePlayHistory(id);
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);
                    if (result != null) {
                        XulMessageCenter.buildMessage().setTag(81925).post();
                    }
                }
                return true;
            }
        };
    }

    /**
     * 删除收藏
     *
     * @param ctx        数据上下文
     * @param clauseInfo 数据请求信息
     */
    private XulDataOperation deleteCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            // Soft-deletes each visible favorite one at a time rather than clearing the domain, so
            // the records stay stored with state deleting.
            private XulDataNode deleteAllCollect() {
                DataCollection dataItems = getCollectionByType(DKV_TYPE_FAVORITES);
                List<XulDataNode> allList = dataItems.getAllUsableData();
                List<XulDataNode> actList = new ArrayList<>();
                for (XulDataNode item : allList) {
                    actList.add(item);
                    String key = item.getAttributeValue(ATTR_KEY);
                    dataItems.deleteData(key);
                }

                XulDataNode result = XulDataNode.obtainDataNode("list");
                if (actList.isEmpty()) {
                    result.setAttribute("size", 0);
                    return result;
                }
                for (XulDataNode dataNode : actList) {
                    result.appendChild(dataNode);
                }
                result.setAttribute("size", actList.size());
                return result;
            }


            // Returns the marked record, or null for an id whose key is empty or a favorite never
            // stored; a favorite already in state deleting is marked again and still returned.
            private XulDataNode deleteCollect(String id) {
                XulDataNode result;
                String key = genCacheKeyByType(id, DKV_TYPE_FAVORITES);
                if (TextUtils.isEmpty(key)) {
                    result = null;
                } else {
                    DataCollection dataItems = getCollectionByType(DKV_TYPE_FAVORITES);
                    result = dataItems.deleteData(key);
                }
                return result;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                // id 是电影本身的id，不需要找分集
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) { // 清空
                    XulDataNode result = deleteAllCollect();
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);
                    // The list is delivered even when empty; only a non-empty one triggers the
                    // message.
                    if (result.size() > 0) {
                        XulMessageCenter.buildMessage().setTag(81925).post();
                    }
                } else {    // 删除特定
                    XulDataNode result = deleteCollect(id);
                    ctx.deliverResult(cb, clauseInfo.getClause(), result);
                    if (result != null) {
                        XulMessageCenter.buildMessage().setTag(81925).post();
                    }
                }
                return true;
            }
        };
    }

    /**
     * 插入播放记录
     *
     * @param ctx        数据上下文
     * @param clauseInfo 数据请求
     * @return 数据请求回调
     */
    private XulDataOperation insertPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            /**
             * 获取缓存的数据信息
             * @param id  存入的id
             * @param data  数据
             * @param breakPoint  断点信息 格式 String[]{offset, len(时长),quality}
             * @param subVideoId  分集id
             */
            private XulDataNode buildCacheData(String id, XulDataNode data, String[] breakPoint, String subVideoId) {
                // cache_key is set to the fId/sId key, which lets combinePlaylist and isSubVideo
                // split records by video on the first '/'.
                XulDataNode cacheData = XulDataNode.obtainDataNode("record");
                cacheData.setAttribute(ATTR_KEY, subVideoId);
                cacheData.setAttribute("type", "media");
                String stamp = data.getAttributeValue(PARAM_MODIFY_TIME);
                if (TextUtils.isEmpty(stamp)) {
                    // A modified_time on the incoming data is kept as it is; otherwise the current
                    // time stamps the record, so sortList places it first.
                    stamp = String.valueOf(XulTime.currentTimeMillis());
                }
                cacheData.setAttribute(PARAM_MODIFY_TIME, stamp);
                XulDataNode breakPointNode = XulDataNode.obtainDataNode(DK_BREAK_POINT);
                // Index 0 is offset, 1 is len and 2 is quality; exec has already checked that
                // there are exactly three entries.
                breakPointNode.setAttribute("offset", breakPoint[0]);
                breakPointNode.setAttribute("len", breakPoint[1]);
                breakPointNode.setAttribute("quality", breakPoint[2]);
                cacheData.appendChild(breakPointNode);

                // 遍历data下的其他数据
                XulDataNode node = data.getFirstChild();
                // Named children of the incoming data are appended as makeClone results after the
                // breakpoint node; children with a null name are skipped.
                while (node != null) {
                    String tagName = node.getName();
                    if (tagName != null) {
                        cacheData.appendChild(node.makeClone());
                    }
                    node = node.getNext();
                }
                // 替换ID
                XulDataNode previousId = cacheData.getChildNode(WHERE_ID);
                if (previousId != null) {
                    cacheData.removeChild(previousId);
                }
                cacheData.appendChild(WHERE_ID, id);
                return cacheData;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                // Checks run in the order id, data node, three-part breakpoint, then a key that
                // needs a sub part; any failure throws before anything is written.
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) {
                    throw new XulDataException("参数ID是必须的");
                }
                Object item = clauseInfo.getDataItemByType(XulDataNode.class);
                if (item == null) {
                    throw new XulDataException("数据是必须参数");
                }
                XulDataNode playRecord = ((XulDataNode) item).makeClone();
                String[] breakPointArray = clauseInfo.getDataItemStrings(DK_BREAK_POINT);
                if (breakPointArray == null || breakPointArray.length != 3) {
                    throw new XulDataException("数据是必须参数");
                }
                // For a parsed fId A and sId 3 this gives A/3; an id without a sub part gives null
                // and is refused, since playlist records are kept per episode.
                String subId = genCacheKeyByType(id, DKV_TYPE_PLAYLIST);
                if (TextUtils.isEmpty(subId)) {
                    throw new XulDataException("参数ID不正确");
                }
                XulDataNode cacheData = buildCacheData(id, playRecord, breakPointArray, subId);
                DataCollection dataCollection = getCollectionByType(DKV_TYPE_PLAYLIST);
                // The playlist record is written first and its history copy second; both hold the
                // same breakpoint and fields under different keys.
                dataCollection.addData(subId, cacheData);
                addToHistory(id, cacheData); // 插入播放历史表中
                ctx.deliverResult(cb, clauseInfo.getClause(), cacheData);
                // Posted after the result is delivered, on every insert that got this far.
                XulMessageCenter.buildMessage().setTag(81925).post();
                return true;
            }

            // History is keyed by fId alone, so each new episode of a video replaces that video's
            // previous history entry. The copy is stored with state adding, which getAllUsableData
            // hides for history.
            private void addToHistory(String id, XulDataNode data) {
                if (data != null) {
                    XulDataNode selfClone = data.makeClone();
                    DataCollection dataItems = getCollectionByType(DKV_TYPE_HISTORY);
                    selfClone.setAttribute(STATE, STATE_ADD);
                    String key = genCacheKeyByType(id, DKV_TYPE_HISTORY);
                    dataItems.addData(key, selfClone);
                }
            }
        };
    }

    /**
     * 插入收藏
     *
     * @param ctx        数据上下文，表明要执行数据的数据提供者为何
     * @param clauseInfo 数据请求语句信息，包括数据的url等参数内容
     */
    private XulDataOperation insertCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            // recordId decides the state: without one the favorite is marked adding, with one it
            // gets a record-id child and no state attribute.
            private XulDataNode buildCacheData(String id, XulDataNode data, String subVideoId, String recordId) {
                XulDataNode cacheData = XulDataNode.obtainDataNode("record");
                cacheData.setAttribute(ATTR_KEY, subVideoId);
                cacheData.setAttribute("type", "media");
                String stamp = data.getAttributeValue(PARAM_MODIFY_TIME);
                if (TextUtils.isEmpty(stamp)) {
                    stamp = String.valueOf(XulTime.currentTimeMillis());
                }
                cacheData.setAttribute(PARAM_MODIFY_TIME, stamp);
                // 遍历data下的其他数据 data 是媒资下的资源信息
                XulDataNode node = data.getFirstChild();
                while (node != null) {
                    String tagName = node.getName();
                    if (tagName != null) {
                        cacheData.appendChild(node.makeClone());
                    }
                    node = node.getNext();
                }
                if (TextUtils.isEmpty(recordId)) {
                    cacheData.setAttribute(STATE, STATE_ADD);
                } else {
                    cacheData.appendChild(DK_RECORD_ID, recordId);
                }
                // 替换ID
                XulDataNode previousId = cacheData.getChildNode(WHERE_ID);
                if (previousId != null) {
                    cacheData.removeChild(previousId);
                }
                cacheData.appendChild(WHERE_ID, id);
                return cacheData;
            }

            @Override
            public boolean exec(XulDataCallback cb) throws XulDataException {
                String id = clauseInfo.getConditionValue(WHERE_ID);
                if (TextUtils.isEmpty(id)) {
                    throw new XulDataException("参数ID是必须的");
                }
                Object item = clauseInfo.getDataItemByType(XulDataNode.class);
                if (item == null) {
                    throw new XulDataException("收藏的数据是必须参数");
                }
                XulDataNode collect = ((XulDataNode) item).makeClone();
                // Favorites are keyed by fId only, so inserting any episode of a video overwrites
                // the single favorite for that video.
                String key = genCacheKeyByType(id, DKV_TYPE_FAVORITES);
                if (TextUtils.isEmpty(key)) {
                    throw new XulDataException("参数ID不正确");
                }
                // record-id is optional; when present it is stored as a child instead of the
                // adding state.
                String recordId = clauseInfo.getConditionValue(DK_RECORD_ID);
                XulDataNode cacheData = buildCacheData(id, collect, key, recordId);
                DataCollection dataCollection = getCollectionByType(DKV_TYPE_FAVORITES);
                dataCollection.addData(key, cacheData);
                ctx.deliverResult(cb, clauseInfo.getClause(), cacheData);
                XulMessageCenter.buildMessage().setTag(81925).post();
                return true;
            }
        };
    }


    /**
     * Returns null for a null or unknown type. The domain id is a per-type base plus a number
     * derived from the user id, passed through Math.abs; a cached collection is reused only while
     * its domainId matches, so a different user id builds a fresh collection over that user's
     * domain.
     */
    public static DataCollection getCollectionByType(String type) {
        if (type == null) {
            return null;
        }
        DataCollection result = null;
        int domainFlag = 65538;
        int domainId = -999;
        // Read on every call, so a change of user id is picked up the next time any collection is
        // fetched.
        int partId = StringUtils.parseIntFromMd5(EnvironmentsLoader.getEnvironmentAsString("@user_id"));
        if (DKV_TYPE_FAVORITES.equals(type)) {
            domainId = 536870914 + partId;
        } else if (DKV_TYPE_PLAYLIST.equals(type)) {
            domainId = 1342177282 + partId;
        } else if (DKV_TYPE_HISTORY.equals(type)) {
            domainId = 268435458 + partId;
        }
        if (domainId != -999) {
            domainId = Math.abs(domainId);
            result = collections.get(type);
            if (result == null || result.domainId != domainId) { // 多账户登录
                // Playlist domains hold up to 200 records and the others 50, given to the cache
                // domain as its max file count.
                int maxSize = 50;
                if (DKV_TYPE_PLAYLIST.equals(type)) {
                    maxSize = 200;
                }
                result = new DataCollection(domainId, domainFlag, maxSize);
                result.setType(type);
                collections.remove(type);
                collections.put(type, result);
            }
        }
        return result;
    }

    /**
     * Playlist keys are fId/sId and need a non-empty sId; other types use fId alone. For fId A and
     * sId 3, playlist gives A/3 while favorites and history give A; an invalid id, or a playlist
     * id without sId, gives null.
     */
    public static String genCacheKeyByType(String id, String type) {
        String subId = null;
        DataId dataId = DataModelUtils.parseDataId(id);
        if (dataId.isValid()) {
            if (DKV_TYPE_PLAYLIST.equals(type)) {
                if (!TextUtils.isEmpty(dataId.sId)) {
                    subId = String.format("%s/%s", dataId.fId, dataId.sId);
                }
            } else {
                subId = dataId.fId;
            }
        }
        return subId;
    }

    /**
     * Emptying the map makes each type rebuild on next use against the logged-in user's domain; a
     * message with tag 81928 is posted afterwards.
     */
    @XulSubscriber(tag = 32769)
    private void onLogined(Object message) {
        XulLog.d(TAG, "CommonMessage.EVENT_USER_LOGIN_SUCCESS");
        collections.clear();
        XulMessageCenter.buildMessage().setTag(81928).post();
    }

    /**
     * Wraps one cache domain with the soft-delete convention: deleteData only sets state deleting,
     * while removeDataCache and clearDataCache drop records from the domain.
     */
    public static class DataCollection {
        private static final String TAG = "UserPrivateDataProvider.DataCollection";
        private int domainId;
        XulCacheDomain _cacheDomain;
        /**
         * getCollectionByType sets this right after construction; getAllUsableData reads it to
         * apply the history-only adding filter, so a collection without a type skips that filter.
         */
        private String type;

        public DataCollection(int domainId, int domainFlag, int maxCacheCount) {
            this.domainId = domainId;
            // The domain is built with lifetime Integer.MAX_VALUE and a file count cap of
            // maxCacheCount.
            _cacheDomain = XulCacheCenter.buildCacheDomain(domainId)
                    .setDomainFlags(domainFlag)
                    .setLifeTime(Integer.MAX_VALUE)
                    .setMaxFileCount(maxCacheCount)
                    .build();
        }

        private void setType(String type) {
            this.type = type;
        }

        private String getType() {
            return type;
        }

        /**
         * 获取所有可用的缓存数据
         */
        public List<XulDataNode> getAllUsableData() {
            // Entries that do not load as an object are skipped; the rest are returned as
            // makeClone results in the order the domain lists them, unsorted.
            List<XulDataNode> allData = new ArrayList<>();
            Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
            XulDataNode val;
            for (XulCacheModel m : allCaches) {
                val = (XulDataNode) _cacheDomain.getAsObject(m);
                if (val != null) {
                    String state = val.getAttributeValue(STATE);
                    if (STATE_DELETE.equals(state)) {
                        continue;
                    }
                    if (DKV_TYPE_HISTORY.equals(getType()) && STATE_ADD.equals(state)) { // 更新进度，状态为待执行
                        continue;
                    }
                    allData.add(val.makeClone());
                }
            }
            return allData;
        }

        /**
         * Same walk as getAllUsableData but with no state filter, so records in state adding or
         * deleting are included.
         */
        public List<XulDataNode> getAllData() {
            Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
            List<XulDataNode> allData = new ArrayList<>();
            XulDataNode val;
            for (XulCacheModel m : allCaches) {
                val = (XulDataNode) _cacheDomain.getAsObject(m);
                if (val != null) {
                    allData.add(val.makeClone());
                }
            }
            return allData;
        }

        public void addData(String key, XulDataNode data) {
            // The domain receives the makeClone result rather than the caller's node.
            XulDataNode record = data.makeClone();
            _cacheDomain.put(key, record);
        }

        public XulDataNode deleteData(String key) {
            // Soft delete: the stored record is read, a clone is marked deleting and put back
            // under the same key; an absent key returns null and writes nothing.
            XulDataNode data = (XulDataNode) _cacheDomain.getAsObject(key);
            if (data == null) {
                return null;
            }
            data = data.makeClone();
            data.setAttribute(STATE, STATE_DELETE);
            _cacheDomain.put(key, data);
            XulLog.d(TAG, "delete data success! key:" + key);
            return data;
        }

        public XulDataNode getData(String key) {
            // Returns the stored node itself with any state, deleting included; the callers here
            // clone it before delivering, except for a favorite in state deleting.
            return (XulDataNode) _cacheDomain.getAsObject(key);
        }

        /**
         * Exceptions from the domain are printed and not rethrown, so the caller goes on either
         * way.
         */
        public void clearDataCache() {
            try {
                _cacheDomain.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * As with clearDataCache, exceptions are printed and not rethrown.
         */
        public void removeDataCache(String key) {
            try {
                _cacheDomain.remove(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分集是否是当前视频
     *
     * @param id       视频id
     * @param subVideo 分集id
     * @return true or false
     */
    private static boolean isSubVideo(String id, String subVideo) {
        // Only the fId part of id is used, so all ids sharing an fId match the same episodes; fId
        // A matches the key A/3 but not AB/3.
        DataId dataId = DataModelUtils.parseDataId(id);
        return !TextUtils.isEmpty(dataId.fId) && !TextUtils.isEmpty(subVideo) && subVideo.startsWith(dataId.fId + "/");
    }

    /**
     * list 按修改时间排序
     *
     * @param allDatas 待排序的列表
     */
    private static void sortList(List<XulDataNode> allDatas) {
        // Sorts in place, newest first: for lhs time 200 and rhs time 100 it returns 100 compared
        // to 200, which is negative, so the 200 record comes first. Collections.sort is stable, so
        // records that compare equal keep the domain's order.
        Collections.sort(allDatas, new Comparator<XulDataNode>() {
            @Override
            public int compare(XulDataNode lhs, XulDataNode rhs) {
                String lTime = lhs.getAttributeValue(PARAM_MODIFY_TIME);
                String rTime = rhs.getAttributeValue(PARAM_MODIFY_TIME);

                // A missing or non-numeric time makes the pair compare equal instead of throwing,
                // so such records stay wherever the stable sort leaves them.
                if (TextUtils.isEmpty(lTime) || TextUtils.isEmpty(rTime)) {
                    return 0;
                }
                try {
                    Long lModTime = Long.valueOf(lTime);
                    Long rModTime = Long.valueOf(rTime);
                    return rModTime.compareTo(lModTime);
                } catch (Exception e) {
                    //ignore
                }
                return 0;
            }
        });
    }
}
