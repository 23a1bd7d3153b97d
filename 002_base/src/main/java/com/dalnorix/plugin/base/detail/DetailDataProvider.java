/*
 * Data provider registered as "evs.base.detail" that answers detail-page queries by their
 * "data-key" condition: media info, recommendations or authorization, each for the media id in the
 * "dataId" condition. Each branch sends an HTTP task and converts the JSON reply into a result
 * node, or delivers an error on the clause. Media and recommendation replies are handled in
 * response handlers that call ctx.deliverResult or ctx.deliverError themselves, while
 * authorization uses XulHttpDataOperation and reports failures by throwing
 * XulPullCollectionException with codes -1 to -5. register must be called before any query can
 * reach this class.
 */
package com.dalnorix.plugin.base.detail;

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
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers build queries using DK, DKV_MEDIA, DKV_AUTH and PARAM_MEDIA_ID; the recommend key is
 * private, so callers repeat its literal.
 */
public class DetailDataProvider extends DataProvider {
    private static final String TARGET_NAME = "evs.base.detail";
    public static final String DK = "data-key";
    public static final String DKV_MEDIA = "key-media";
    public static final String DKV_AUTH = "key-auth";
    private static final String DKV_RECOMMEND = "key-recommend";
    public static final String PARAM_MEDIA_ID = "dataId";
    public static final String TYPE_MEDIA = "media";

    /**
     * Registration happens once per Plugin construction, under TARGET_NAME with the number 1.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new DetailDataProvider());
    }

    /**
     * Dispatches on the data-key condition in the order media, recommend, auth; a query without a
     * data-key, or with any other value, gets a null operation.
     */
    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation result = null;
        String dataId = clauseInfo.getConditionValue(PARAM_MEDIA_ID);
        XulClauseInfo.Conditions dkConds = clauseInfo.getCondition(DK);
        if (dkConds != null) {
            if (dkConds.test(DKV_MEDIA)) {
                result = fetchMediaData(dataId, ctx, clauseInfo);
            } else if (dkConds.test(DKV_RECOMMEND)) {
                result = fetchRecommendData(dataId, ctx, clauseInfo);
            } else if (dkConds.test(DKV_AUTH)) {
                result = authMedia(dataId, ctx, clauseInfo);
            }
        }

        return result;
    }

    /**
     * The media id is parsed when the operation is built, but the HTTP request is only sent when
     * exec is called.
     */
    private XulDataOperation fetchMediaData(final String dataId, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final DataId mediaId = DataModelUtils.parseDataId(dataId);
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The request carries only the parsed fId and the fixed type "media", not the full
                // dataId string.
                XulHttpStack.newTask("q300_a_1")
                        .addQuery("evs_data_id", mediaId.fId)
                        .addQuery("evs_data_type", TYPE_MEDIA)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A failed response check delivers the error using whatever state
                                // checkResponseState left on the clause.
                                if (!checkResponseState(response, clauseInfo.getClause())) {
                                    ctx.deliverError(callback, clauseInfo.getClause());
                                } else {
                                    // A null parse result is handled by the following check as a
                                    // missing data node.
                                    XulDataNode dataNode = XulDataNode.buildFromJson(response.data);
                                    XulDataNode result = XulDataNode.obtainDataNode(TYPE_MEDIA);
                                    XulDataNode data = dataNode == null ? null : dataNode.getChildNode("data");
                                    // Both data and data.media must exist; if either is missing
                                    // the clause is marked PARSE_DATA_EXCEPTION and no partial
                                    // result is delivered.
                                    if (data == null || data.getChildNode("media") == null) {
                                        XulDataService.Clause clause = clauseInfo.getClause();
                                        // A response without a data or media node is reported as
                                        // a parse error instead of an empty result.
                                        clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION, "数据解析失败，data节点数据异常");
                                        ctx.deliverError(callback, clause);

                                    } else {
                                        XulDataNode media = data.getChildNode("media");
                                        String id = media.getAttributeValue("id");
                                        String name = media.getAttributeValue("name");
                                        String desc = media.getAttributeValue("desc");
                                        String show = media.getAttributeValue("show");
                                        String sort = media.getAttributeValue("sort");
                                        String releaseTime = media.getAttributeValue("release_time");
                                        String filmCountry = media.getAttributeValue("film_country");

                                        // 上映时间\国家
                                        result.appendChild("release_time", StringUtils.formatNullString(releaseTime));
                                        result.appendChild("movie_country", StringUtils.formatNullString(filmCountry));
                                        // The playlist type is copied as is, without
                                        // formatNullString, unlike the text fields above.
                                        String episodeListDataType = media.getAttributeValue("playlist_data_type");
                                        // The id is rebuilt from the media's own id with type
                                        // "media", and the same string is used for both "id" and
                                        // "playlist-data-id".
                                        DataId dataIdObj = new DataId(id, TYPE_MEDIA);
                                        result.appendChild("id", dataIdObj.toString());
                                        result.appendChild("name", StringUtils.formatNullString(name));
                                        result.appendChild("show", StringUtils.formatNullString(show));
                                        result.appendChild("sort", StringUtils.formatNullString(sort));
                                        result.appendChild("desc", StringUtils.formatNullString(desc));

                                        result.appendChild("playlist-data-id", dataIdObj.toString());
                                        result.appendChild("playlist-data-type", episodeListDataType);

                                        // 节目海报
                                        XulDataNode posterNode = result.appendChild("posters");
                                        // The "posters" child is always added, empty when the
                                        // media has no posters node; each poster is added under
                                        // its own type, then one more entry with type "main".
                                        XulDataNode postersNode = media.getChildNode("posters");
                                        if (postersNode != null) {
                                            List<String> urls = new ArrayList<String>();
                                            for (XulDataNode posterUrl = postersNode.getFirstChild(); posterUrl != null; posterUrl = posterUrl.getNext()) {
                                                String type = posterUrl.getAttributeValue("type");
                                                String url = posterUrl.getAttributeValue("url");
                                                urls.add(url);
                                                DataModelUtils.imageListAddItem(posterNode, url, type);
                                            }
                                            // The main image is the value
                                            // selectFirstNotEmptyString picks from the URLs in
                                            // response order, including null URLs from posters
                                            // lacking a "url" attribute.
                                            String mainImg = DataModelUtils.selectFirstNotEmptyString(urls.toArray(new String[urls.size()]));
                                            DataModelUtils.imageListAddItem(posterNode, mainImg, "main");
                                        }

                                        // 节目分类
                                        XulDataNode categoryNode = media.getChildNode("category");
                                        // The category child is always present; its id and name
                                        // are filled only when the media has a category.
                                        XulDataNode resultCategoryNode = result.appendChild("category");
                                        if (categoryNode != null) {
                                            String categoryId = categoryNode.getAttributeValue("id");
                                            String categoryName = categoryNode.getAttributeValue("name");
                                            resultCategoryNode.appendChild("id", categoryId);
                                            resultCategoryNode.appendChild("name", categoryName);
                                        }

                                        // 演职人员
                                        XulDataNode relatedPersonsNode = media.getChildNode("related_persons");
                                        // Names are joined with a trailing "/" after each entry
                                        // and the last slash is removed below.
                                        StringBuffer directorsBuffer = new StringBuffer();
                                        StringBuffer actorsBuffer = new StringBuffer();
                                        if (relatedPersonsNode != null) {
                                            for (XulDataNode relatedPerson = relatedPersonsNode.getFirstChild(); relatedPerson != null; relatedPerson = relatedPerson.getNext()) {
                                                String followsAttr = "role";
                                                String followsValue = relatedPerson.getAttributeValue(followsAttr);
                                                String directorValue = "director";
                                                // A person entry counts only when its role matches
                                                // and it has a person child; names missing in the
                                                // data go through formatNullString.
                                                if (directorValue.equals(followsValue) && relatedPerson.getChildNode("person") != null) {
                                                    XulDataNode personNode = relatedPerson.getChildNode("person").makeClone();
                                                    String directorName = personNode.getAttributeValue("name");

                                                    directorsBuffer.append(StringUtils.formatNullString(directorName)).append("/");
                                                }

                                                String actorValue = "actor";
                                                if (actorValue.equals(followsValue) && relatedPerson.getChildNode("person") != null) {
                                                    XulDataNode personNode = relatedPerson.getChildNode("person").makeClone();
                                                    String directorName = personNode.getAttributeValue("name");

                                                    actorsBuffer.append(StringUtils.formatNullString(directorName)).append("/");
                                                }
                                            }
                                        }

                                        // Example: directors A and B give "A/B/", trimmed to
                                        // "A/B"; with no directors the buffer is empty and no
                                        // "directors" child is added, and likewise for actors.
                                        if (directorsBuffer.toString().endsWith("/")) {
                                            String directors = directorsBuffer.substring(0, directorsBuffer.length() - 1);
                                            result.appendChild("directors", directors);
                                        }
                                        if (actorsBuffer.toString().endsWith("/")) {
                                            String actors = actorsBuffer.substring(0, actorsBuffer.length() - 1);
                                            result.appendChild("actors", actors);
                                        }

                                        // 标签
                                        XulDataNode resultTags = result.appendChild("tags");
                                        // The "tags" child is always added; entries with an empty
                                        // "tag" attribute are dropped.
                                        XulDataNode tagsNode = media.getChildNode("tags");
                                        if (tagsNode != null) {
                                            for (XulDataNode tag = tagsNode.getFirstChild(); tag != null; tag = tag.getNext()) {
                                                String tagLabelName = tag.getAttributeValue("tag");
                                                if (StringUtils.isNotEmpty(tagLabelName)) {
                                                    resultTags.appendChild("tag", tagLabelName);
                                                }
                                            }
                                        }

                                        // Delivered on the original clause, inside the HTTP
                                        // response handler.
                                        ctx.deliverResult(callback, clauseInfo.getClause(), result);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Authorization uses the XulHttpDataOperation base class, which sends createHttpTask's request
     * and turns the body stream into a result through buildResult.
     */
    private XulDataOperation authMedia(String dataId, XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        final String id = DataModelUtils.parseDataId(dataId).fId;
        // An empty parsed id makes execQueryClause return a null operation, so no request is sent.
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream dataStream) throws XulPullCollectionException {
                // Failure codes by step: -1 unparsable body, -2 top-level code not "0", -5 no
                // data.product_auth node, -3 empty auth_code, -4 auth_code starting with neither
                // "1" nor "0".
                XulDataNode dataNode = XulDataNode.buildFromJson(dataStream);
                if (dataNode == null) {
                    throw new XulPullCollectionException(-1, "build data error.");
                }
                String code = dataNode.getAttributeValue("code");
                if (!"0".equals(code)) {
                    throw new XulPullCollectionException(-2, "api code error, code is " + code);
                }
                // The auth node is looked up by path: data, then product_auth under it.
                XulDataNode auth = dataNode.getChildNode(new String[]{"data", "product_auth"});
                if (auth == null) {
                    throw new XulPullCollectionException(-5, "auth data exception.");
                }
                String authCode = auth.getAttributeValue("auth_code");
                if (TextUtils.isEmpty(authCode)) {
                    throw new XulPullCollectionException(-3, "auth code not detected.");
                }
                // Only the first character of auth_code is read: "1..." becomes value "0" and
                // "0..." becomes value "1", which BaseDetailBehavior reads as authorized and not
                // authorized.
                XulDataNode data = XulDataNode.obtainDataNode("result");
                data.setValue("0");
                if (authCode.startsWith("1")) {
                    data.setValue("0");
                } else if (authCode.startsWith("0")) {
                    data.setValue("1");
                } else {
                    throw new XulPullCollectionException(-4, "unsupported auth code detected.");
                }
                return data;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                // Only the parsed fId is sent; the request is built when the operation runs.
                return XulHttpStack.newTask("q504_a_1")
                        .addQuery("evs_data_id", id);
            }
        };
    }

    /**
     * Always asks for page 1 with a page size of 12, so at most that many recommendations are
     * requested.
     */
    private XulDataOperation fetchRecommendData(String dataId, XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        final DataId recommendId = DataModelUtils.parseDataId(dataId);
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("q301_a_1");
                task.addQuery("evs_data_id", recommendId.fId);
                task.addQuery("evs_current_page", "1");
                task.addQuery("evs_page_size", "12");
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // The response check runs first; a failure delivers the clause's error
                        // without parsing the body.
                        XulDataService.Clause clause = clauseInfo.getClause();
                        if (!checkResponseState(response, clause)) {
                            ctx.deliverError(callback, clause);
                        } else {
                            // A null from buildResult means missing data or a parse failure and is
                            // reported as PARSE_DATA_EXCEPTION.
                            XulDataNode dataNode = buildResult(response);
                            if (dataNode == null) {
                                clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION);
                                ctx.deliverError(callback, clause);
                            } else {
                                ctx.deliverResult(callback, clause, dataNode);
                            }
                        }
                        return 0;
                    }

                    // Returns null when the body has no data node or no simple_medias.simple_media
                    // path; any exception while building is caught and also gives null.
                    private XulDataNode buildResult(XulHttpResponse response) {
                        try {
                            // If the body cannot be parsed, getChildNode on the null node throws
                            // inside the try, so the method returns null.
                            XulDataNode dataNode = XulDataNode.buildFromJson(response.data);
                            XulDataNode data = dataNode.getChildNode("data");
                            if (data == null) {
                                return null;
                            }

                            XulDataNode result = XulDataNode.obtainDataNode("recommend");
                            // The items are the children of the simple_media node found under
                            // simple_medias.
                            XulDataNode simpleMedias = data.getChildNode(new String[]{"simple_medias", "simple_media"});
                            if (simpleMedias == null) {
                                return null;
                            }
                            // Each item gets name, type, an id built from its id and its own media
                            // type, and a posters list like the media branch: one entry per poster
                            // plus a "main" entry.
                            for (XulDataNode simpleMedia = simpleMedias.getFirstChild(); simpleMedia != null; simpleMedia = simpleMedia.getNext()) {
                                String id = simpleMedia.getAttributeValue("id");
                                String name = simpleMedia.getAttributeValue("name");
                                String mediaType = simpleMedia.getAttributeValue("type");

                                XulDataNode child = result.appendChild("item");
                                DataId dataIdObj = new DataId(id, mediaType);
                                child.appendChild("name", name);
                                // Unlike the media branch, the id is built with the item's own
                                // type and through DataId.build rather than toString.
                                child.appendChild("id", dataIdObj.build());
                                child.appendChild("type", mediaType);
                                XulDataNode posterNode = child.appendChild("posters");
                                XulDataNode postersNode = simpleMedia.getChildNode("posters");
                                if (postersNode != null) {
                                    List<String> urls = new ArrayList<String>();
                                    for (XulDataNode posterUrl = postersNode.getFirstChild(); posterUrl != null; posterUrl = posterUrl.getNext()) {
                                        String type = posterUrl.getAttributeValue("type");
                                        String url = posterUrl.getAttributeValue("url");
                                        urls.add(url);
                                        DataModelUtils.imageListAddItem(posterNode, url, type);
                                    }
                                    // A "main" entry is added only when the item has a posters
                                    // node.
                                    String mainImg = DataModelUtils.selectFirstNotEmptyString(urls.toArray(new String[urls.size()]));
                                    DataModelUtils.imageListAddItem(posterNode, mainImg, "main");
                                }
                            }
                            return result;

                        } catch (Exception e) {
                            // Any exception here is printed and turned into a null result rather
                            // than thrown from the response handler.
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                return true;
            }
        };
    }

}
