/*
 * Builds a custom UI inside an existing XulArea from a layout data tree. The container is wrapped
 * as an absolute-layout root, and each child node is turned into a custom view by the factory,
 * recursing into areas. The page then rebinds data and re-renders the container; this must follow
 * creation so the new views get bindings and are drawn.
 */
package com.dalnorix.evs.custom.base;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;

/**
 * @desc
 * 自定义视图应用帮助类
 */
public class CustomViewHelper {

	private CustomViewHelper() {

	}

	public static void applyCustomView(XulRenderContext xulRenderContext, XulDataNode pageLayoutData, XulArea container) {
		XulArea areaCustomRoot = container;
		CustomArea root = XulCustomViewFactory.createCustomUiRoot(areaCustomRoot);
		//解析UI配置，创建UI
		createChildren(xulRenderContext, root, pageLayoutData);

		//重新绑定数据
		areaCustomRoot.getOwnerPage().rebindView(areaCustomRoot, xulRenderContext.getDefaultActionCallback());
		//强制刷新渲染
		areaCustomRoot.resetRender();
	}


	private static void createChildren(XulRenderContext xulRenderContext, CustomArea parent, XulDataNode uiDataNode) {
		XulDataNode dataNode = uiDataNode.getFirstChild();
		while (dataNode != null) {
			CustomView cv = XulCustomViewFactory.createView(xulRenderContext, parent, dataNode);
			//递归创建
			if (cv instanceof CustomArea) {
				createChildren(xulRenderContext, (CustomArea) cv, dataNode);
			}
			// Nodes the factory cannot build yield null and are skipped along with their subtrees;
			// onCreated runs only after a view's own children are built.
			if (cv != null) {
				cv.onCreated();
			}
			dataNode = dataNode.getNext();
		}
	}
}
