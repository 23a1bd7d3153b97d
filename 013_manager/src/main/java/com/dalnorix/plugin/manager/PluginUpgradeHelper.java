/*
 * Runs the upgrade-check data query and blocks the calling thread until its callback arrives,
 * turning the asynchronous XulDataService call into a synchronous return. On success, the returned
 * node is the first child appended to the result holder.
 */
package com.dalnorix.plugin.manager;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.concurrent.CountDownLatch;

public class PluginUpgradeHelper {
    private PluginUpgradeHelper() {
    }


    public static XulDataNode checkPluginUpgrade(){
        // A count of one is released by either onResult or onError, whichever the service calls.
        final CountDownLatch latch = new CountDownLatch(1);
        final XulDataNode result = XulDataNode.obtainDataNode("result");
        XulDataService.obtainDataService().query("com.dalnorix.plugin.manager.PluginUpgradeProvider")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data){
                        super.onResult(clause, code, data);
                        result.appendChild(data);
                        latch.countDown();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        // No data is appended on error, so the result holder stays empty.
                        super.onError(clause, code);
                        latch.countDown();
                    }
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag and falls through to read whatever the holder contains
            // at that moment.
            Thread.currentThread().interrupt();
        }
        XulDataNode firstChild = result.getFirstChild();
        return firstChild;
    }
}
