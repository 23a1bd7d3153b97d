/*
 * Turns data-service clauses about favorites and play history into HTTP tasks and hands the
 * outcome back through the service context. Insert, delete and query each pick a path from the
 * DK_TYPE condition: "dkv_favorites" or "dkv_history". With no condition they return a null
 * operation, and any other type goes to the superclass. Writes build a JSON array body from the
 * data_id condition values and share handleCommonResult to check the reply. The two queries ask
 * for page 1 with 50 entries and reshape the reply into a "list" node of "item" children. Every
 * operation returns true once its request is posted, and the result arrives later in the response
 * handler.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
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
import com.dalnorix.xulapp.utils.XulTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.HistoryProvider";
    /**
     * Condition whose values list the items to send. Every write operation reads it when building
     * its request body.
     */
    public static final String DK_DATA_ID = "data_id";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME,
                        11,
                new HistoryProvider());
    }

    @Override
    public XulDataOperation execInsertClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Favorites is tested before history, so a type condition that passes both tests is
        // treated as a favorite insert.
        XulClauseInfo.Conditions typeCondition = clauseInfo.getCondition(DK_TYPE);
        if (typeCondition == null) {
            // no type specified
            return null;
        } else if (typeCondition.test("dkv_favorites")) {
            return collectMedia(ctx, clauseInfo);
        } else if (typeCondition.test("dkv_history")) {
            return addPlayRecord(ctx, clauseInfo);
        }

        return super.execInsertClause(ctx, clauseInfo);
    }

    @Override
    public XulDataOperation execDeleteClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions typeCondition = clauseInfo.getCondition(DK_TYPE);
        if (typeCondition == null) {
            // no type specified
            return null;
        } else if (typeCondition.test("dkv_favorites")) {
            return unCollectMedia(ctx, clauseInfo);
        } else if (typeCondition.test("dkv_history")) {
            return deletePlayList(ctx, clauseInfo);
        }

        return super.execDeleteClause(ctx, clauseInfo);
    }

    /**
     * History deletion uses the same body builder as favorites, so its data_id values are plain
     * data ids, not PlayRecord JSON, and only content ids are sent.
     */
    private XulDataOperation deletePlayList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                // Built inside exec, so a clause without a data_id condition throws
                // IllegalArgumentException here, before any request is made.
                byte[] data = createCollectPostBody(clauseInfo);

                XulHttpStack.newTask("q303_c_1").setBody(data).post(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return handleCommonResult(response, clauseInfo, ctx, callback);
                    }
                });

                // True only means the request was handed to the HTTP stack. Success or failure is
                // delivered later from onResult.
                return true;
            }
        };
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions typeCondition = clauseInfo.getCondition(DK_TYPE);
        if (typeCondition == null) {
            // no type specified
            return null;
        } else if (typeCondition.test("dkv_favorites")) {
            return queryAllCollectedMedia(ctx, clauseInfo);
        } else if (typeCondition.test("dkv_history")) {
            return queryAllPlayRecord(ctx, clauseInfo);
        }

        return super.execQueryClause(ctx, clauseInfo);
    }

    public XulDataOperation collectMedia(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                byte[] data = createCollectPostBody(clauseInfo);

                XulHttpStack.newTask("q302_a_1").setBody(data).post(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return handleCommonResult(response, clauseInfo, ctx, callback);
                    }
                });

                return true;
            }
        };
    }

    public XulDataOperation queryAllCollectedMedia(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // Asks only for the first page of 50 favorites. Later entries are not requested.
                XulHttpStack.newTask("q302_b_1").addQuery("evs_current_page", 1).addQuery("evs_page_size", 50).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = clauseInfo.getClause();
                        // A bad HTTP state is reported as an error. A non-"0" code or a parse
                        // exception further down is instead delivered as a null result.
                        if (!checkResponseState(response, clause)) {
                            ctx.deliverError(callback, clause);
                            return 0;
                        }

                        try {
                            // The stream is parsed directly here, whereas handleCommonResult first
                            // reads it into a string so it can be logged.
                            XulDataNode data = XulDataNode.buildFromJson(response.data);
                            String code = data.getAttributeValue("code");

                            if ("0".equals(code)) {
                                // Walks data, then simple_medias, then simple_media. Each child of
                                // that last node is one favorite.
                                XulDataNode rawList = data.getChildNode("data", "simple_medias", "simple_media");
                                XulDataNode dataList = XulDataNode.obtainDataNode("list");

                                // Favorites carry no time from the server, so each item gets the
                                // current time minus its position in milliseconds. With now at
                                // 1000, the first three items get 1000, 999 and 998, which keeps
                                // the server order when sorted newest first.
                                int timestampOffset = 0;
                                long now = XulTime.currentTimeMillis();
                                if (rawList != null) {
                                    for (XulDataNode rawItem = rawList.getFirstChild(); rawItem != null; rawItem = rawItem.getNext()) {

                                        String id = rawItem.getAttributeValue("id");
                                        String name = rawItem.getAttributeValue("name");
                                        String type = rawItem.getAttributeValue("type");

                                        XulDataNode dataItem = dataList.appendChild("item");
                                        DataId dataId = new DataId(id, type);
                                        dataItem.appendChild("name", name);
                                        dataItem.appendChild("id", dataId.build());
                                        dataItem.appendChild("type", type);
                                        dataItem.appendChild("timestamp", String.valueOf(now - timestampOffset));
                                        timestampOffset++;

                                        // 处理图片url
                                        XulDataNode posters = dataItem.appendChild("posters");
                                        XulDataNode rawPosters = rawItem.getChildNode("posters");
                                        if (rawPosters != null) {
                                            List<String> imgList = new ArrayList<String>();
                                            for (XulDataNode imgItem = rawPosters.getFirstChild(); imgItem != null; imgItem = imgItem.getNext()) {
                                                String imgType = imgItem.getAttributeValue("type");
                                                String imgUrl = imgItem.getAttributeValue("url");
                                                imgList.add(imgUrl);
                                                DataModelUtils.imageListAddItem(posters, imgUrl, imgType);
                                            }

                                            // After each poster is copied with its own type, the
                                            // URL picked from the list by
                                            // selectFirstNotEmptyString is added a second time
                                            // with type "main".
                                            String man = DataModelUtils.selectFirstNotEmptyString(imgList.toArray(new String[imgList.size()]));
                                            DataModelUtils.imageListAddItem(posters, man, "main");
                                        }
                                    }
                                }
                                ctx.deliverResult(callback, clause, dataList);
                                return 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached for a non-"0" code or any exception while parsing.
                        ctx.deliverResult(callback, clause, null);

                        return 0;
                    }
                });

                return true;
            }
        };
    }

    public XulDataOperation unCollectMedia(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                byte[] data = createCollectPostBody(clauseInfo);

                XulHttpStack.newTask("q302_c_1").setBody(data).post(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return handleCommonResult(response, clauseInfo, ctx, callback);
                    }
                });

                return true;
            }
        };
    }

    /**
     * Shared reply check for every insert and delete. A bad HTTP state delivers an error at once.
     * Otherwise the body is read as text, logged and parsed, and only code "0" delivers the whole
     * parsed node as the result. Any other code, or an IOException while reading, sets
     * PARSE_DATA_EXCEPTION and delivers an error. Every path returns 0.
     */
    private int handleCommonResult(XulHttpResponse response, XulClauseInfo clauseInfo, XulDataServiceContext ctx, XulDataCallback callback) {
        XulDataService.Clause clause = clauseInfo.getClause();
        if (!checkResponseState(response, clause)) {
            ctx.deliverError(callback, clause);
            return 0;
        }

        InputStream in = response.data;
        try {
            String result = StringUtils.formatJsonString(in);
            XulLog.d(TAG, "result = " + result);
            XulDataNode data = XulDataNode.buildFromJson(result);
            String code = data.getAttributeValue("code");

            if ("0".equals(code)) {
                ctx.deliverResult(callback, clause, data);
                return 0;
            }
        } catch (IOException e) {
        }

        clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION);
        ctx.deliverError(callback, clause);
        return 0;
    }

    /**
     * Builds the body for favorite insert, favorite delete and history delete. It makes one object
     * per data_id value holding only that value's fId as evs_content_id, so two values give a
     * two-element array. A missing data_id condition throws. A value whose put fails is skipped.
     * If encoding fails, the body stays an empty byte array.
     */
    private byte[] createCollectPostBody(XulClauseInfo clauseInfo) {
        XulClauseInfo.Conditions conditions = clauseInfo.getCondition(DK_DATA_ID);
        if (conditions == null) {
            throw new IllegalArgumentException("参数不正确");
        }

        String[] idObjects = conditions.getValues();

        JSONArray array = new JSONArray();
        for (String idObj : idObjects) {
            DataId dataId = DataModelUtils.parseDataId(idObj);

            JSONObject idObject = new JSONObject();
            try {
                idObject.put("evs_content_id", dataId.fId);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            array.put(idObject);
        }

        byte[] data = new byte[0];
        try {
            data = StringUtils.stringToByteArray(array.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Used only by addPlayRecord. Each data_id value is PlayRecord JSON whose M field is itself a
     * data id: fId and sId fill the content and child content ids, and I, O and R are copied as
     * strings. A value with I "2", O "120" and R "0.5" gives evs_child_content_index "2",
     * evs_view_last_second "120" and evs_view_rate "0.5". Empty or malformed values become the
     * all-empty record instead of failing.
     */
    private byte[] createHistoryPostBody(XulClauseInfo clauseInfo) {
        XulClauseInfo.Conditions conditions = clauseInfo.getCondition(DK_DATA_ID);
        if (conditions == null) {
            throw new IllegalArgumentException("参数不正确");
        }

        String[] idObjects = conditions.getValues();

        JSONArray array = new JSONArray();
        for (String idObj : idObjects) {
            PlayRecord playRecord = parsePlayRecord(idObj);
            DataId dataId = DataModelUtils.parseDataId(playRecord.mediaId);

            JSONObject idObject = new JSONObject();
            try {
                idObject.put("evs_content_id", dataId.fId);
                idObject.put("evs_child_content_id", dataId.sId);
                idObject.put("evs_child_content_index", playRecord.contentIndex);
                idObject.put("evs_view_last_second", playRecord.offset);
                idObject.put("evs_view_rate", playRecord.rate);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            XulLog.d(TAG, "createHistoryPostBody  --------  " + idObject);
            array.put(idObject);
        }

        byte[] data = new byte[0];
        try {
            data = StringUtils.stringToByteArray(array.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Shared record with every field empty. parsePlayRecord returns it for empty or unparsable
     * input, and PlayRecord.build falls back to it when its own JSON cannot be built.
     */
    private static final PlayRecord emptyDataId = new PlayRecord("", "", "", "");

    /**
     * One play position for a media item. build and parsePlayRecord convert it to and from compact
     * JSON with keys M, I, O and R, holding media id, content index, offset and rate, all kept as
     * strings.
     */
    public static class PlayRecord {
        private String mediaId;
        private String contentIndex;
        private String offset;
        private String rate;

        public PlayRecord(String mediaId, String contentIndex, String offset, String rate) {
            this.mediaId = mediaId;
            this.contentIndex = contentIndex;
            this.offset = offset;
            this.rate = rate;
        }

        public String build() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("M", mediaId);
                obj.put("I", contentIndex);
                obj.put("O", offset);
                obj.put("R", rate);
                return obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return emptyDataId.build();
        }

        @Override
        public String toString() {
            return this.build();
        }
    }

    /**
     * Inverse of PlayRecord.build. Missing keys read as empty strings through optString. Null,
     * empty or unparsable input returns the shared emptyDataId instance rather than a new object.
     */
    public static PlayRecord parsePlayRecord(String idObj) {

        PlayRecord playRecord;
        if (TextUtils.isEmpty(idObj)) {
            playRecord = emptyDataId;
        } else {
            try {
                JSONObject obj = new JSONObject(idObj);
                String mediaId = obj.optString("M");
                String contentIndex = obj.optString("I");
                String offset = obj.optString("O");
                String rate = obj.optString("R");
                playRecord = new PlayRecord(mediaId, contentIndex, offset, rate);
            } catch (Exception ex) {
                playRecord = emptyDataId;
            }
        }
        return playRecord;
    }

    public XulDataOperation addPlayRecord(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                // Unlike the other writes, this body carries the index, position and rate of each
                // record, so data_id values here must be PlayRecord JSON strings.
                byte[] data = createHistoryPostBody(clauseInfo);

                XulHttpStack.newTask("q303_a_1").setBody(data).post(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return handleCommonResult(response, clauseInfo, ctx, callback);
                    }
                });

                return true;
            }
        };
    }

    private XulDataOperation queryAllPlayRecord(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // Same first-page request as the favorites query, at most 50 records.
                XulHttpStack.newTask("q303_b_1").addQuery("evs_current_page", 1).addQuery("evs_page_size", 50).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = clauseInfo.getClause();
                        if (!checkResponseState(response, clause)) {
                            ctx.deliverError(callback, clause);
                            return 0;
                        }

                        try {
                            XulDataNode data = XulDataNode.buildFromJson(response.data);
                            String code = data.getAttributeValue("code");

                            if ("0".equals(code)) {
                                // Walks data, then media_records, then media_record.
                                XulDataNode rawList = data.getChildNode("data", "media_records", "media_record");
                                XulDataNode dataList = XulDataNode.obtainDataNode("list");

                                if (rawList != null) {
                                    for (XulDataNode rawItem = rawList.getFirstChild(); rawItem != null; rawItem = rawItem.getNext()) {

                                        String id = rawItem.getAttributeValue("id");
                                        String name = rawItem.getAttributeValue("name");
                                        String type = rawItem.getAttributeValue("type");
                                        String rate = rawItem.getAttributeValue("view_rate");
                                        String offset = rawItem.getAttributeValue("view_last_second");
                                        // Unlike favorites, history items keep the server's
                                        // last_edit_time as their timestamp. The view rate and
                                        // last watched second are copied as rate and offset.
                                        String timestamp = rawItem.getAttributeValue("last_edit_time");

                                        XulDataNode dataItem = dataList.appendChild("item");
                                        // Built from the id passed twice plus the type, where the
                                        // favorites list passes the id once.
                                        DataId dataId = new DataId(id, id, type);
                                        dataItem.appendChild("name", name);
                                        dataItem.appendChild("id", dataId.build());
                                        dataItem.appendChild("type", type);
                                        dataItem.appendChild("rate", rate);
                                        dataItem.appendChild("offset", offset);
                                        dataItem.appendChild("timestamp", timestamp);

                                        // 处理图片url
                                        XulDataNode posters = dataItem.appendChild("posters");
                                        XulDataNode rawPosters = rawItem.getChildNode("posters");
                                        if (rawPosters != null) {
                                            List<String> imgList = new ArrayList<String>();
                                            for (XulDataNode imgItem = rawPosters.getFirstChild(); imgItem != null; imgItem = imgItem.getNext()) {
                                                String imgType = imgItem.getAttributeValue("type");
                                                String imgUrl = imgItem.getAttributeValue("url");
                                                imgList.add(imgUrl);
                                                DataModelUtils.imageListAddItem(posters, imgUrl, imgType);
                                            }

                                            String man = DataModelUtils.selectFirstNotEmptyString(imgList.toArray(new String[imgList.size()]));
                                            DataModelUtils.imageListAddItem(posters, man, "main");
                                        }
                                    }
                                }
                                ctx.deliverResult(callback, clause, dataList);
                                return 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Same fallback as the favorites query: a non-"0" code or a parse
                        // exception delivers a null list, not an error.
                        ctx.deliverResult(callback, clause, null);

                        return 0;

                    }
                });

                return true;
            }
        };
    }
}
