package launcher;

import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

/** Signs in on the user centre page that a first start opens: account and password typed, then "Sign in". */
final class SignIn {
    private SignIn() {
    }

    static void as(Host host, String account, String password) {
        XulRenderContext page = host.waitForPage("user_center", 30000);
        if (page == null) {
            throw new AssertionError("no sign-in page");
        }
        type(page, "account_user", account);
        type(page, "account_pwd", password);
        host.click("btn_login");
    }

    private static void type(XulRenderContext page, String id, String text) {
        XulView view = page.findItemById(id);
        view.getExternalView().setAttr("text", text);
    }
}
