/*
 * A single instance links the debug server to the resumed page. init registers this object with
 * the message center, so onPageResumed tracks each page resumed under tag 16386, and it adds a
 * command handler. The handler replies later: it hands the page a callback that fills and sends
 * the HTTP response once the picture arrives.
 */
package com.dalnorix.evs.utils;

import android.graphics.Bitmap;

import com.dalnorix.evs.activities.CommonActivity;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * Screen capture for the debug server: after init(), "/api/screen-capture" answers with the
 * resumed page's picture as PNG, taken by CommonActivity.takeScreenshot.
 */
public class ScreenCaptureUtils {
    private static final ScreenCaptureUtils INSTANCE = new ScreenCaptureUtils();
    /**
     * Weak, so a closed page can be freed; null until the first resume.
     */
    private WeakReference<XulPresenter> resumedPage;

    public static ScreenCaptureUtils i() {
        return INSTANCE;
    }

    public void init() {
        XulMessageCenter.getDefault().register(this);
        XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
            @Override
            public XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler handler,
                                                                   XulHttpServer.XulHttpServerRequest request) {
                // Also null when the page has since been collected.
                XulPresenter page = resumedPage == null ? null : resumedPage.get();
                // Not ours, or no page to capture.
                if (!url.startsWith("/api/screen-capture") || !(page instanceof CommonActivity)) {
                    return null;
                }
                // Taken before the capture starts, so the callback can fill it later.
                final XulHttpServer.XulHttpServerResponse response = handler.getResponse(request);
                ((CommonActivity) page).takeScreenshot(new CommonActivity.PictureCallback() {
                    @Override
                    public void onPicture(Bitmap bitmap) {
                        if (bitmap == null) {
                            // A null picture gets status 500 and no body.
                            response.setStatus(500);
                        } else {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality of 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            response.addHeader("Content-Type", "image/png")
                                    .writeStream(new ByteArrayInputStream(png.toByteArray()));
                        }
                        // Sent in both branches, so each request gets exactly one answer.
                        response.send();
                    }
                });
                // Returned instead of a response, since the real one is sent from onPicture.
                return XulDebugServer.PENDING_RESPONSE;
            }
        });
    }

    @XulSubscriber(tag = 16386)
    private void onPageResumed(CommonActivity.PageEventInfo info) {
        resumedPage = info.presenter;
    }
}
