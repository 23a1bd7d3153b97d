/*
 * Uploads a file with a text message as a multipart form post and reports back only whether the
 * server accepted it. execUpdateClause returns an operation whose exec queues the work on a
 * two-thread pool and returns at once. The worker builds the endpoint URL with user, device,
 * version and language parameters, reads filePath and content from the clause data, and posts the
 * form. It then delivers a result node holding code 0 or -1 through the service context.
 */
package com.dalnorix.evs.provider;

import com.dalnorix.evs.ottapi.OttApi;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TerminalMonitorProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.TerminalMonitorProvider";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 4, new TerminalMonitorProvider());
    }

    /**
     * Shared by every upload this provider instance runs, so at most two posts are in flight and
     * further ones wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(2);

    @Override
    public XulDataOperation execUpdateClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The post runs off the calling thread; the result reaches the callback later,
                // from a pool thread, through ctx.deliverResult.
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OttApi.ApiInfo apiInfo = OttApi.getApiInfo("q701_a_1");
                            String url = apiInfo.toString();
                            String token = EnvironmentsLoader.getEnvironmentAsString("@user_token");
                            String user_id = EnvironmentsLoader.getEnvironmentAsString("@user_id");
                            String key_enterprise_id = EnvironmentsLoader.getEnvironmentAsString("key_enterprise_id");
                            String evs_device_id = DeviceInfo.getDeviceId();
                            String evs_version = AppVersion.getVersion();
                            String evs_language_code = ((PluginApplication)PluginApplication.getAppInstance()).getCurrentLang();
                            // The base address comes from the API info for this key, and the six
                            // parameters are joined onto it in a fixed order after a single
                            // question mark.
                            StringBuilder p = new StringBuilder();
                            p.append(url)
                                .append("?").append("evs_token=").append(token)
                                .append("&").append("evs_version=").append(evs_version)
                                .append("&").append("evs_user_id=").append(user_id)
                                .append("&").append("evs_device_id=").append(evs_device_id)
                                .append("&").append("evs_enterprise_id=").append(key_enterprise_id)
                                .append("&").append("evs_language_code=").append(evs_language_code);

                            String urlWithParams = p.toString();
                            String filePath = clauseInfo.getDataItemString("filePath");
                            String contentStr = clauseInfo.getDataItemString("content");

                            // A null filePath makes the File constructor throw
                            // NullPointerException, which lands in the catch below and is reported
                            // as code -1.
                            XulWorker.XulFormEntity feFile = new XulWorker.XulFormFile("file", new File(filePath));
                            XulWorker.XulFormEntity feMessage = new XulWorker.XulFormField("content", contentStr);
                            XulWorker.XulFormEntity[] entities = {feFile, feMessage};
                            // 不记录带 token 的完整地址
                            XulLog.d(TAG, "start post "+url);
                            InputStream postResultStm = XulWorker.postForm(urlWithParams, entities);
                            XulLog.d(TAG, "post complete.");
                            XulDataNode rootNode = buildResult(postResultStm);
                            ctx.deliverResult(callback, clauseInfo.getClause(), rootNode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            XulDataNode rootNode = XulDataNode.obtainDataNode("result");
                            rootNode.appendChild("code", "-1");
                            ctx.deliverResult(callback, clauseInfo.getClause(), rootNode);
                        }
                    }
                });
                // true only means the work was queued; the outcome arrives later through the
                // callback.
                return true;
            }

            // Parses the reply as XML rather than JSON and keeps nothing from it but the verdict.
            // A root code of "0" gives a result with child code 0. Any other code, a null document
            // or a parse error gives code -1.
            private XulDataNode buildResult(InputStream data) {
                try {
                    XulDataNode xmlDoc = XulDataNode.build(data);
                    String code = xmlDoc.getAttributeValue("code");
                    if ("0".equals(code)) {
                        XulDataNode rootNode = XulDataNode.obtainDataNode("result");
                        rootNode.appendChild("code", "0");
                        return rootNode;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                XulDataNode rootNode = XulDataNode.obtainDataNode("result");
                rootNode.appendChild("code", "-1");
                return rootNode;
            }
        };
    }
}
