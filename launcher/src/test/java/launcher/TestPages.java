/*
 * Registers three test pages, each as a behavior factory plus a page entry tying the page id to
 * one layout file, and opens them through the base plugin with a string extra. The factories build
 * behaviors on demand with the plugin named "base", so register must run before a page opens and
 * that plugin must be loaded by then. The detail and portal subclasses record each hook they
 * receive as a string in EVENTS for tests to read back.
 */
package launcher;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.custom.base.CustomViewHelper;
import com.dalnorix.plugin.base.detail.BaseDetailBehavior;
import com.dalnorix.plugin.base.portal.BasePortalBehavior;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pages of the base plugin's detail and portal behaviors as their subclasses (detail and portal plugins,
 * which the repo does not have) would use them, and a page of the core renders. Layouts:
 * plugin/testpages/xul_test_pages.xml (test resources). What the subclass hooks receive goes to EVENTS.
 */
final class TestPages {
	static final String FILE = "file:///.assets/plugin/testpages/xul_test_pages.xml";
	static final String DETAIL = "page_test_detail";
	static final String PORTAL = "page_test_portal";
	static final String RENDERS = "page_test_renders";
	/**
	 * Copy-on-write, so hook calls and a test reading the list can run on different threads;
	 * nothing here clears it, so entries from earlier opens stay.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	private TestPages() {
	}

	/** Registers the three pages with their behaviors, owned by the base plugin, as a plugin's constructor does. */
	static void register() {
		behavior(DETAIL, DetailPage.class);
		behavior(PORTAL, PortalPage.class);
		behavior(RENDERS, RendersPage.class);
	}

	private static void behavior(String pageId, Class<? extends XulUiBehavior> cls) {
		// The factory key is the behavior class name, the same name addUiPage links the page to
		// below; the two must match.
		XulBehaviorManager.registerBehavior(cls.getName(), new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				// The base plugin is looked up each time a behavior is created, not at
				// registration.
				BasePlugin base = (BasePlugin) XulPluginManager.findPluginByName("base");
				if (cls == DetailPage.class) {
					return new DetailPage(presenter, base);
				}
				// Any class other than DetailPage and PortalPage gets a RendersPage.
				return cls == PortalPage.class ? new PortalPage(presenter, base) : new RendersPage(presenter, base);
			}

			@Override
			public Class getBehaviorClass() {
				return cls;
			}
		});
		UiManager.addUiPage(pageId, FILE, cls.getName());
	}

	/** Opens a page through the base plugin with the intent's extra as its launch data, as a plugin opens its pages. */
	static void open(String pageId, String extra) {
		PluginIntent<String> intent = new PluginIntent<>();
		intent.setPageId(pageId);
		intent.setExtra(extra);
		((BasePlugin) XulPluginManager.findPluginByName("base")).openPage(intent);
	}

	static final class DetailPage extends BaseDetailBehavior {
		DetailPage(XulPresenter presenter, BasePlugin plugin) {
			super(presenter, plugin);
		}

		/**
		 * Both hooks return true unconditionally, so whatever the base class gates on them always
		 * runs.
		 */
		@Override
		protected boolean loadRecommend() {
			return true;
		}

		@Override
		protected boolean loadFavorite() {
			return true;
		}

		@Override
		protected void onGetMediaInfo(XulDataNode mediaInfo) {
			// Recorded before rebinding, so EVENTS shows "media" each time media info arrives.
			EVENTS.add("media");
			_xulRenderContext.refreshBinding("media", mediaInfo);
		}

		@Override
		protected void onGetRecommendInfo(XulDataNode recommendInfo) {
			_xulRenderContext.refreshBinding("recommend", recommendInfo);
		}

		@Override
		protected void mediaCollected(boolean isCollected) {
			// Records "collected true" or "collected false".
			EVENTS.add("collected " + isCollected);
		}

		@Override
		protected void mediaAuthorization(boolean isAuth) {
			EVENTS.add("authorized " + isAuth);
			// The layout must hold a view with id "state"; it shows "play" when authorized and
			// "buy" otherwise.
			findViewById("state").setAttr("text", isAuth ? "play" : "buy");
		}

		@Override
		public String getPageId() {
			return DETAIL;
		}
	}

	static final class PortalPage extends BasePortalBehavior {
		PortalPage(XulPresenter presenter, BasePlugin plugin) {
			super(presenter, plugin);
		}

		@Override
		public String getPageId() {
			return PORTAL;
		}

		@Override
		public void onParsed(String targetId, XulDataNode data) {
			// Every call is recorded first. A node named "layout" for an area target becomes a
			// custom view inside it; anything else, null data or a non-area target included,
			// refreshes the binding named after the target id, so a node "items" for "banner"
			// refreshes binding "banner".
			EVENTS.add("parsed " + targetId);
			XulView target = findViewById(targetId);
			if (target instanceof XulArea && data != null && "layout".equals(data.getName())) {
				CustomViewHelper.applyCustomView(_xulRenderContext, data, (XulArea) target);
			} else {
				_xulRenderContext.refreshBinding(targetId, data);
			}
		}

		@Override
		public void onError(int code) {
			EVENTS.add("error " + code);
		}

		@Override
		public void onCompleted() {
			EVENTS.add("completed");
		}

		@Override
		public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
			// portal_click goes to handleClick and stops there; every other action falls through
			// to the base behavior.
			if ("portal_click".equals(command)) {
				handleClick(view);
				return;
			}
			super.xulDoAction(view, action, type, command, userdata);
		}
	}

	/**
	 * Adds nothing to PluginBaseBehavior, so this page shows what the core renders alone.
	 */
	static final class RendersPage extends PluginBaseBehavior {
		RendersPage(XulPresenter presenter, BasePlugin plugin) {
			super(presenter, plugin);
		}
	}
}
