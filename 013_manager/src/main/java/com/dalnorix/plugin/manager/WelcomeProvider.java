/*
 * Serves two lookups, welcome text and launch media info, by fetching JSON over HTTP and reshaping
 * it into a "result" data node. execQueryClause reads the type condition and returns the matching
 * operation, leaving any other type to the base DataProvider. Each operation's exec starts a GET
 * and returns true at once, and the response handler later delivers either a result or error -1 on
 * the clause. A reply without a "data" child counts as success with an empty "result". A reply
 * that cannot be parsed, or any exception while handling it, gives the error.
 */
package com.dalnorix.plugin.manager;

import android.text.TextUtils;

import com.dalnorix.evs.provider.EnvironmentsProvider;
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

public class WelcomeProvider extends DataProvider {
	public static final String TARGET_NAME = "com.dalnorix.plugin.manager.WelcomeProvider";
	/**
	 * Values compared against the DK_TYPE condition in execQueryClause to pick the operation.
	 */
	public static final String DKV_FETCH_WELCOME_DATA = "fetchWelcomeData";
	public static final String DKV_FETCH_LAUNCH_INFO_DATA = "fetchLaunchInfoData";
	/**
	 * Setting key holding the last edit time the client knows, sent as the timestamp query in
	 * getLaunchInfoData.
	 */
	public static final String LAUNCH_VIDEO_EDIT_TIME = "launchVideoEditTime";
	public static final String LAUNCH_PIC_DISPLAY_TIME = "launchPicDisplayTime";
	/**
	 * Condition name read from the clause and also used as the query parameter name.
	 */
	public static final String DEVICE_ID = "device_id";

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new WelcomeProvider());
	}

	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		final String dataType = clauseInfo.getConditionValue(DK_TYPE);
		if(DKV_FETCH_WELCOME_DATA.equals(dataType)){
			return getWelcomeData(ctx,clauseInfo);
		}else if(DKV_FETCH_LAUNCH_INFO_DATA.equals(dataType)){
			return getLaunchInfoData(ctx,clauseInfo);
		}


		return super.execQueryClause(ctx, clauseInfo);
	}

	private XulDataOperation getWelcomeData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				// A missing device_id condition becomes "" and is still sent as the query value.
				String deviceId = clauseInfo.getConditionValue(DEVICE_ID, "");

				XulHttpStack.newTask("q205_b_1").addQuery(DEVICE_ID, deviceId).get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try{
							// If parsing returns null, the handler falls through to the error path
							// below.
							XulDataNode data = XulDataNode.buildFromJson(response.data);

							if (data != null) {
								data = data.getChildNode("data");
								XulDataNode result = XulDataNode.obtainDataNode("result");
								if (data == null) {
									//call back 处理没有欢迎语情况
									ctx.deliverResult(callback, clauseInfo.getClause(), result);
									return 0;
								}

								// The server's checkinTime and checkoutTime attributes are stored
								// as checkInTime and checkOutTime, while roomVisitor and
								// roomWelcomes keep their names.
								String checkInTime = data.getAttributeValue("checkinTime");
								String checkOutTime = data.getAttributeValue("checkoutTime");
								String roomVisitor = data.getAttributeValue("roomVisitor");
								String roomWelcomes = data.getAttributeValue("roomWelcomes");
								result.setAttribute("checkInTime", checkInTime);
								result.setAttribute("checkOutTime", checkOutTime);
								result.setAttribute("roomVisitor", roomVisitor);
								result.setAttribute("roomWelcomes", roomWelcomes);
								ctx.deliverResult(callback, clauseInfo.getClause(), result);
								return 0;
							}
						}catch (Exception e){
							e.printStackTrace();
						}
						// Reached when parsing gave null or an exception was caught; the clause
						// carries -1 when the error is delivered, and the handler returns -1
						// instead of 0.
						clauseInfo.getClause().setError(-1);
						ctx.deliverError(callback, clauseInfo.getClause());
						return -1;
					}
				});
				return true;
			}
		};
	}

	private XulDataOperation getLaunchInfoData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final String localEditTime = EnvironmentsProvider.getSettingAsString(LAUNCH_VIDEO_EDIT_TIME);

				// An empty or absent stored edit time is sent as "-1"; otherwise the stored string
				// is sent as it is.
				XulHttpStack.newTask("q205_a_1").addQuery("timestamp", TextUtils.isEmpty(localEditTime) ? "-1" : localEditTime)
						.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode data = XulDataNode.buildFromJson(response.data);

							if (data != null) {
								data = data.getChildNode("data");
								XulDataNode result = XulDataNode.obtainDataNode("result");
								if (data == null) {
									//call back 处理没有数据
									ctx.deliverResult(callback, clauseInfo.getClause(), result);
									return 0;
								}

								// lastEditTime and picDisplayDuration are copied as attributes
								// whatever their values. photoUrls and vodUrls are attached
								// through makeClone only when they are present and size() is above
								// zero, so an empty list adds no child to the result.
								String lastEditTime = data.getAttributeValue("lastEditTime");
								String picDisplayDuration = data.getAttributeValue("picDisplayDuration");
								XulDataNode photoUrlDataNode = data.getChildNode("photoUrls");
								XulDataNode vodUrlDataNode = data.getChildNode("vodUrls");

								result.setAttribute("lastEditTime",lastEditTime);
								result.setAttribute("picDisplayDuration",picDisplayDuration);
								if(photoUrlDataNode != null && photoUrlDataNode.size() > 0){
									result.appendChild(photoUrlDataNode.makeClone());
								}
								if(vodUrlDataNode != null && vodUrlDataNode.size() > 0){
									result.appendChild(vodUrlDataNode.makeClone());
								}

								ctx.deliverResult(callback, clauseInfo.getClause(), result);
								return 0;
							}
						}catch (Exception e){
							e.printStackTrace();
						}
						// Same error path as the welcome lookup: -1 on the clause, error
						// delivered, and -1 returned from the handler.
						clauseInfo.getClause().setError(-1);
						ctx.deliverError(callback, clauseInfo.getClause());
						return -1;
					}
				});
				return true;
			}
		};
	}
}
