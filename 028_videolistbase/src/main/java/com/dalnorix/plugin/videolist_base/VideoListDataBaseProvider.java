/*
 * Registers a data provider that fetches video catalog data over HTTP and reshapes each JSON reply
 * into a "list" data node with a "sub_items" child. A query clause makes one request for a
 * category and lists its sub-categories, or a single "all" item when there are none. A pull clause
 * with verb 1 returns a paged collection that requests pages of media and builds an item with id,
 * name, type, description and posters for each one. Both paths read the data id condition from the
 * clause, and the pull path also reads the type condition.
 */
package com.dalnorix.plugin.videolist_base;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.sdk.LanguageHelper;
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
	/**
	 * Used both as the property value and as the provider name, so the two registrations below
	 * stay linked.
	 */
	public static final String TARGET_NAME = "com.dalnorix.plugin.videolist_base.VideoListDataBaseProvider";

	/**
	 * Must run before the data service can route clauses here; it maps the "plugin_videolist_base"
	 * property to TARGET_NAME and registers a new instance under that name.
	 */
	public static void register() {
		Properties.addProperties("plugin_videolist_base", TARGET_NAME);
		XulDataService.registerDataProvider(TARGET_NAME, 1, new VideoListDataBaseProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		return fetchCatalog(ctx, clauseInfo);
	}

	@Override
	public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 yields a collection; any other verb returns null.
		switch (clauseInfo.getVerb()) {
		case 1:
			return fetchVideoItems(ctx, clauseInfo);
		}
		return null;
	}

	private XulDataOperation fetchCatalog(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				// exec only starts the request and returns true at once; the tree or null reaches
				// the callback later through ctx.deliverResult.
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q300_a_1");
				String dataId = clauseInfo.getConditionValue(DK_DATA_ID);
				// The parsed fId is sent as the request id and reused as the id of the fallback
				// "all" item.
				final DataId dataIdObj = DataModelUtils.parseDataId(dataId);
				httpTask.addQuery("evs_data_id", dataIdObj.fId);
				httpTask.addQuery("evs_data_type", "category");
				// Only the first page of up to 100 entries is requested; further sub-categories
				// are never fetched.
				httpTask.addQuery("evs_current_page", "1");
				httpTask.addQuery("evs_page_size", "100");

				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// A reply with no body returns -1 without delivering anything, so the
						// callback gets no result in that case.
						if (response.data == null) {
							return -1;
						}
						try {
							XulDataNode dataRoot = XulDataNode.buildFromJson(response.data);
							XulDataNode listNode = XulDataNode.obtainDataNode("list");
							XulDataNode subItemsNode = listNode.appendChild("sub_items");

							// If getChildNode returns null for a missing "data" or "category"
							// node, the next call throws and the catch delivers null.
							XulDataNode dataNode = dataRoot.getChildNode("data");
							XulDataNode currentCategoryNode = dataNode.getChildNode("category");
							String name = currentCategoryNode.getAttributeValue("name");
							listNode.appendChild("name", name);

							XulDataNode subCategorysNodes = dataNode.getChildNode("sub_categorys");
							if (subCategorysNodes == null || subCategorysNodes.size() == 0) {
								// 所属栏目下面没有子栏目， 则显示『全部』分类
								XulDataNode itemNode = subItemsNode.appendChild("item");
								itemNode.appendChild("id", dataIdObj.fId);
								itemNode.appendChild("name", LanguageHelper.getText("all"));
								itemNode.appendChild("type", "category_item");
							} else {
								// The two-name lookup steps into sub_categorys and then
								// sub_category; each child there becomes one item copying its id,
								// name and type attributes.
								XulDataNode subCategorys = dataNode.getChildNode("sub_categorys", "sub_category");
								for (XulDataNode firstSubCategoryNode = subCategorys != null ? subCategorys.getFirstChild() : null;
									 firstSubCategoryNode != null; firstSubCategoryNode = firstSubCategoryNode.getNext()) {
									XulDataNode itemNode = subItemsNode.appendChild("item");
									String subId = firstSubCategoryNode.getAttributeValue("id");
									String subName = firstSubCategoryNode.getAttributeValue("name");
									String subType = firstSubCategoryNode.getAttributeValue("type");
									itemNode.appendChild("id", subId);
									itemNode.appendChild("name", subName);
									itemNode.appendChild("type", subType);
								}
							}
							ctx.deliverResult(callback, clauseInfo.getClause(), listNode);
						} catch (Exception e) {
							e.printStackTrace();
							// Any parse failure still answers the callback, with null instead of a
							// tree.
							ctx.deliverResult(callback, clauseInfo.getClause(), null);
						}
						return 0;
					}
				});
				return true;
			}
		};
	}

	private XulPullDataCollection fetchVideoItems(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Start page 0 and page size 30; createHttpTask sends curPage + 1, so page 0 goes out as
		// evs_current_page 1.
		return new XulHttpPullDataCollection(ctx, clauseInfo, 0, 30) {
			// Read once when the collection is built and reused for every page request.
			String dataId = clauseInfo.getConditionValue(DK_DATA_ID);
			String type = clauseInfo.getConditionValue(DK_TYPE);

			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode dataRoot = XulDataNode.buildFromJson(data);

					XulDataNode listNode = XulDataNode.obtainDataNode("list");
					XulDataNode subItemsNode = listNode.appendChild("sub_items");

					XulDataNode pageInfoNodes = dataRoot.getChildNode("data", "simple_medias");
					// A reply without simple_medias returns null and does not call finishPullData.
					if (pageInfoNodes == null) {
						return null;
					}

					int currentPageNumber = XulUtils.tryParseInt(pageInfoNodes.getAttributeValue("curr_page_num"));
					int totalPages = XulUtils.tryParseInt(pageInfoNodes.getAttributeValue("total_pages"));
					int totalRows = XulUtils.tryParseInt(pageInfoNodes.getAttributeValue("total_rows"));
					// totalSize holds the row count across all pages, while the "size" attribute
					// set at the end counts only this page's items.
					subItemsNode.setAttribute("totalSize", totalRows);

					// 如果当前页码大于等于总页数，则表示取到最后一页了
					if (currentPageNumber >= totalPages) {
						finishPullData();
					}

					pageInfoNodes = pageInfoNodes.getChildNode("simple_media");
					for (XulDataNode simpleMediaNode = pageInfoNodes != null ? pageInfoNodes.getFirstChild() : null;
						 simpleMediaNode != null; simpleMediaNode = simpleMediaNode.getNext()) {
						XulDataNode itemNode = subItemsNode.appendChild("item");
						String videoId = simpleMediaNode.getAttributeValue("id");
						String name = simpleMediaNode.getAttributeValue("name");
						String desc = simpleMediaNode.getAttributeValue("desc");
						// This local shadows the collection's type field; the item id is built
						// from the media's own id and type.
						String type = simpleMediaNode.getAttributeValue("type");
						itemNode.appendChild("id", new DataId(videoId, type).build());
						itemNode.appendChild("name", name);
						itemNode.appendChild("type", type);
						itemNode.appendChild("desc", desc);

						XulDataNode postersNode = simpleMediaNode.getChildNode("posters");
						XulDataNode posterListNode = itemNode.appendChild("posters");
						List<String> imgs = new ArrayList<>();
						// Each poster url is collected in imgs and also added to posterListNode
						// under its own type.
						for (XulDataNode posterNode = postersNode != null ? postersNode.getFirstChild() : null;
							 posterNode != null; posterNode = posterNode.getNext()) {
							String posterUrlType = posterNode.getAttributeValue("type");
							String posterUrl = posterNode.getAttributeValue("url");
							imgs.add(posterUrl);
							DataModelUtils.imageListAddItem(posterListNode, posterUrl, posterUrlType);
						}
						// The first non-empty poster url is added again with type "main", and the
						// size attribute is set after that entry.
						String mainImg = DataModelUtils.selectFirstNotEmptyString(imgs.toArray(new String[imgs.size()]));
						DataModelUtils.imageListAddItem(posterListNode, mainImg, "main");
						posterListNode.setAttribute("size", posterListNode.size());
					}
					subItemsNode.setAttribute("size", subItemsNode.size());
					return listNode;
				} catch (Exception e) {
					// Any exception is printed and the method falls through to return null.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPage, int pageSize) {
				return XulHttpStack.newTask("q300_a_1")
						.addQuery("evs_data_id", dataId)
						.addQuery("evs_data_type", type)
						.addQuery("evs_current_page", curPage + 1)
						.addQuery("evs_page_size", pageSize);
			}
		};
	}
}
