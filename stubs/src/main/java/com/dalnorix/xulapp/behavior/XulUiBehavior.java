// Stand-in for the UI engine (page controller base; the presenter calls its hooks), written from the app's callers.
package com.dalnorix.xulapp.behavior;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataService;

import java.io.InputStream;
import java.util.ArrayList;

public class XulUiBehavior {
	protected XulPresenter _presenter;
	protected XulRenderContext _xulRenderContext;
	private XulDataService _dataService;
	private final ArrayList<XulActionFilter> _actionFilters = new ArrayList<XulActionFilter>();

	public XulUiBehavior(XulPresenter presenter) {
		_presenter = presenter;
	}

	public Context getContext() {
		return _presenter.xulGetContext();
	}

	public Bundle xulGetBehaviorParams() {
		return _presenter.xulGetBehaviorParams();
	}

	/**
	 * One data-service handle per behavior; its pending clauses are cancelled on destroy.
	 */
	public XulDataService xulGetDataService() {
		if (_dataService == null) {
			_dataService = XulDataService.obtainDataService();
		}
		return _dataService;
	}

	public XulRenderContext xulGetRenderContext() {
		return _xulRenderContext;
	}

	public FrameLayout xulGetRenderContextView() {
		return _presenter.xulGetRenderContextView();
	}

	public XulView xulGetFocus() {
		return _xulRenderContext == null ? null : _xulRenderContext.getLayout().getFocus();
	}

	public String xulGetCurPageId() {
		return _presenter.xulGetCurPageId();
	}

	public void xulLoadLayoutFile(String file) {
		_presenter.xulLoadLayoutFile(file);
	}

	public View initRenderContextView(View renderView) {
		return renderView;
	}

	public void xulAddActionFilter(XulActionFilter f) {
		_actionFilters.add(f);
	}

	public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
		for (XulActionFilter f : new ArrayList<XulActionFilter>(_actionFilters)) {
			if (f.accept(view, action, type, command, userdata)) {
				return;
			}
		}
	}

	public IXulExternalView xulCreateExternalView(String cls, int x, int y, int w, int h, XulView view) {
		return null;
	}

	/**
	 * Null: the worker then asks the application.
	 */
	public InputStream xulGetAppData(XulWorker.DownloadItem item, String path) {
		return null;
	}

	public InputStream xulGetAssets(XulWorker.DownloadItem item, String path) {
		return null;
	}

	public String xulResolvePath(XulWorker.DownloadItem item, String path) {
		return null;
	}

	public boolean xulOnBackPressed() {
		return false;
	}

	public boolean xulOnDispatchKeyEvent(KeyEvent e) {
		return _xulRenderContext != null && _xulRenderContext.onKeyEvent(e);
	}

	public boolean xulOnDispatchTouchEvent(MotionEvent e) {
		return _xulRenderContext != null && _xulRenderContext.onMotionEvent(e);
	}

	protected void xulOnFocusChanged(XulView oldFocus, XulView newFocus) {
	}

	/**
	 * Takes the presenter's new render context, and attaches itself to it for layout scripts. From here
	 * until destroy the behavior gets the messages of its @XulSubscriber methods.
	 */
	public void xulOnRenderCreated() {
		XulMessageCenter.getDefault().register(this);
		_xulRenderContext = _presenter.xulGetRenderContext();
		if (_xulRenderContext != null) {
			_xulRenderContext.setBehavior(this);
		}
	}

	public void xulOnRenderIsReady() {
	}

	public void xulOnRenderEvent(int eventId, int p1, int p2, Object data) {
		if (eventId == XulRenderContext.EVENT_FOCUS_CHANGED && data instanceof XulView[]) {
			XulView[] views = (XulView[]) data;
			xulOnFocusChanged(views[0], views[1]);
		}
	}

	public void xulOnStart() {
	}

	public void xulOnResume() {
	}

	public void xulOnPause() {
	}

	public void xulOnStop() {
	}

	public void xulOnRestart() {
	}

	public void xulOnDestroy() {
		XulMessageCenter.getDefault().unregister(this);
		if (_dataService != null) {
			_dataService.cancelClause();
		}
	}

	public interface XulActionFilter {
		boolean accept(XulView view, String action, String type, String command, Object userdata);
	}
}
