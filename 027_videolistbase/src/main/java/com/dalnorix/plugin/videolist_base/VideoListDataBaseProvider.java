/*
 * Serves two kinds of data clauses over HTTP: a query clause fetches one category's name and its
 * sub-categories, and a pull clause fetches the media of a category page by page. register() maps
 * a property key to this class's name and installs an instance with the data service, which routes
 * clauses to execQueryClause or execPullClause. Both paths create HTTP tasks under the same task
 * name and parse the JSON response into a "list" node whose "sub_items" child holds "item" nodes.
 * The query path delivers its result through the service context, while the pull path returns it
 * from buildResult to its paging base class.
 */
package com.dalnorix.plugin.videolist_base;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.content.Properties;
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
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoListDataBaseProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.plugin.videolist_base.VideoListDataBaseProvider";
    /**
     * Called from the plugin constructor; the property key plugin_videolist_base is mapped to the
     * full class name, which is also the target name the provider is registered under.
     */
    public static void register() {
        Properties.addProperties("plugin_videolist_base", TARGET_NAME);
        XulDataService.registerDataProvider(TARGET_NAME, 1, new VideoListDataBaseProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // Query clauses get no verb check, so every query clause goes to the category fetch.
        return fetchCatalog(ctx, clauseInfo);
    }

    @Override
    public XulDataOperation execPullClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // only verb 1 (pull) is served
        switch (clauseInfo.getVerb()) {
            case 1:
                return fetchVideoItems(ctx, clauseInfo);
        }
        // Any other verb yields null rather than an operation or an exception.
        return null;
    }

    // 查询专区信息
    private XulDataOperation fetchCatalog(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // No request is made until exec is called; exec hands the GET off and returns true, and
        // the result reaches the callback later from the response handler.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q300_a_1");
                final String dataId = clauseInfo.getConditionValue(DataProvider.DK_DATA_ID);

                // parseDataId turns the stored id into an object and only its fId field is sent,
                // with the type fixed to category.
                httpTask.addQuery("evs_data_id", DataModelUtils.parseDataId(dataId).fId);
                httpTask.addQuery("evs_data_type", "category");

                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // On an empty response the handler returns -1 without calling
                        // deliverResult, so the callback receives nothing, unlike the
                        // parse-failure path below, which delivers null.
                        if (response.data == null) {
                            // no response data
                            return -1;
                        }
                        // A missing data or category node throws inside this block, which prints
                        // the error and delivers an empty result; the handler still returns 0.
                        try {
                            XulDataNode root = XulDataNode.buildFromJson(response.data);
                            XulDataNode list = XulDataNode.obtainDataNode("list");
                            XulDataNode items = list.appendChild("sub_items");

                            XulDataNode data = root.getChildNode("data");
                            XulDataNode category = data.getChildNode("category");
                            String name = category.getAttributeValue("name");
                            list.appendChild("name", name);
                            // The path array walks data, then sub_categorys, then sub_category;
                            // when it is null the list still carries the category name and an
                            // empty sub_items node.
                            XulDataNode subCategory = data.getChildNode(new String[]{"sub_categorys", "sub_category"});
                            for (XulDataNode iter = (subCategory != null) ? subCategory.getFirstChild() : null; iter != null; iter = iter.getNext()) {
                                XulDataNode item = items.appendChild("item");
                                // Each child becomes one item holding plain id, name and type
                                // strings; reusing name is harmless because the category name was
                                // already appended.
                                String id = iter.getAttributeValue("id");
                                name = iter.getAttributeValue("name");
                                String type = iter.getAttributeValue("type");
                                item.appendChild("id", id);
                                item.appendChild("name", name);
                                item.appendChild("type", type);
                            }
                            ctx.deliverResult(callback, clauseInfo.getClause(), list);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ctx.deliverResult(callback, clauseInfo.getClause(), null);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    // 分页获取每个分类下的视频列表
    private XulPullDataCollection fetchVideoItems(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulHttpPullDataCollection(ctx, clauseInfo, 0, 30) {
            // Read once when the collection is created and reused unchanged for every page
            // request.
            String dataId = clauseInfo.getConditionValue(DataProvider.DK_DATA_ID);
            String type = clauseInfo.getConditionValue(DataProvider.DK_TYPE);
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode list = null;
                try {
                    XulDataNode root = XulDataNode.buildFromJson(data);
                    list = XulDataNode.obtainDataNode("list");
                    XulDataNode items = list.appendChild("sub_items");

                    XulDataNode dataObj = root.getChildNode("data");
                    XulDataNode simple_medias = dataObj.getChildNode("simple_medias");
                    int currentPage = XulUtils.tryParseInt(simple_medias.getAttributeValue("curr_page_num"));
                    int totalPage = XulUtils.tryParseInt(simple_medias.getAttributeValue("total_pages"));
                    int totalRows = XulUtils.tryParseInt(simple_medias.getAttributeValue("total_rows"));

                    // totalSize carries the server's row count across all pages, while the size
                    // attribute set after the loop counts only this page's items.
                    items.setAttribute("totalSize", totalRows);

                    // The page is still built and returned after finishPullData is called; for
                    // example curr_page_num 3 with total_pages 3 ends paging once page 3 is
                    // delivered.
                    if (currentPage >= totalPage) {
                        finishPullData();
                    }

                    XulDataNode simple_media = simple_medias.getChildNode("simple_media");
                    for (XulDataNode iter = (simple_media != null) ? simple_media.getFirstChild() : null; iter != null; iter = iter.getNext()) {
                        XulDataNode item = items.appendChild("item");

                        String id = iter.getAttributeValue("id");
                        String name = iter.getAttributeValue("name");
                        String desc = iter.getAttributeValue("desc");
                        String type = iter.getAttributeValue("type");

                        // Unlike the category query, which stores plain ids, each media id is
                        // combined with its type through DataId.build, and the plain type is also
                        // stored on its own.
                        item.appendChild("id", new DataId(id, type).build());
                        item.appendChild("name", name);
                        item.appendChild("type", type);
                        item.appendChild("desc", desc);

                        // 封面图片列表
                        XulDataNode posters = iter.getChildNode("posters");
                        XulDataNode posterList = item.appendChild("posters");
                        XulDataNode poster = (posters != null) ? posters.getFirstChild() : null;
                        List<String> posterImageList = new ArrayList<String>();
                        for (; poster != null; poster = poster.getNext()) {
                            String posterType = poster.getAttributeValue("type");
                            String posterUrl = poster.getAttributeValue("url");
                            // Every url is collected in server order, so if the first poster has
                            // no url, the second poster's url becomes the main image below.
                            posterImageList.add(posterUrl);
                            DataModelUtils.imageListAddItem(posterList, posterUrl, posterType);
                        }
                        // 取首个非空字符串作为海报图
                        String poster_main = DataModelUtils.selectFirstNotEmptyString(posterImageList.toArray(new String[posterImageList.size()]));
                        DataModelUtils.imageListAddItem(posterList, poster_main, "main");
                        // The size is read after the main entry is added.
                        posterList.setAttribute("size", posterList.size());
                    }
                    items.setAttribute("size", items.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure, such as a missing data or simple_medias node, makes
                    // buildResult return null instead of throwing XulPullCollectionException.
                    list = null;
                }
                return list;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // curPageIdx is sent plus one, so index 0 requests evs_current_page 1; dataId is
                // sent whole here rather than reduced to its fId as in the category query.
                return XulHttpStack.newTask("q300_a_1")
                        .addQuery("evs_data_id", dataId)
                        .addQuery("evs_data_type", type)
                        .addQuery("evs_current_page", curPageIdx + 1)
                        .addQuery("evs_page_size", curPageSize);
            }
        };
    }
}
