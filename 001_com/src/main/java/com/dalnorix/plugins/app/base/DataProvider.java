/*
 * Base data provider that sends each XUL data clause to a hook chosen by its verb; every hook
 * shown returns null, so a subclass overrides the verbs it supports. Static helpers post tagged
 * messages through XulMessageCenter and check HTTP responses. A failed check writes an error code
 * from FetchDataStatus into the clause.
 */
package com.dalnorix.plugins.app.base;

import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataProvider;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

import java.io.InputStream;

public class DataProvider extends XulDataProvider {
    protected final String TAG = getClass().getSimpleName();
    public static String DK_ACTION = "action";
    public static String DK_DATA_ID = "data-id";
    public static String DK_TYPE = "type";
    public static String DK_MEDIA_ID = "media-id";
    public static String DKV_ACT_AUTH_PLAY = "@act-auth-play";
    public static String DK_RESOLUTION = "resolution";
    public static String DK_LIVE_OFFSET = "live-offset";
    public static String DK_PLAYBILL_RANGE = "playbill-range";
    public static final String DKV_LOGIN_BY_TOKEN = "@action_login_by_token";
    public static final String DKV_LOGIN_BY_ACCOUNT = "@action_login_by_account";
    public static final String DKV_REFRESH_TOKEN = "@action_refresh_token";
    public static final String DKV_LOGOUT = "@action_logout";
    public static final String DKV_GET_QR_CODE = "@action_get_qr_code";

    public static void register() {
    }

    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation op = null;
        // For example, verb 16 goes to execInvokeClause with clauseInfo.getFunc(). A verb not
        // listed, such as 3, matches no case and leaves op null.
        int dataOperation = clauseInfo.getVerb();
        // verb values: 1 query, 2 delete, 4 update, 8 insert, 16 invoke
        switch (dataOperation) {
        // Invoke is the only branch that also passes the function name taken from the clause.
        case 16:
            op = execInvokeClause(ctx, clauseInfo.getFunc(), clauseInfo);
            break;
        case 1:
            op = execQueryClause(ctx, clauseInfo);
            break;
        case 8:
            op = execInsertClause(ctx, clauseInfo);
            break;
        case 4:
            op = execUpdateClause(ctx, clauseInfo);
            break;
        case 2:
            op = execDeleteClause(ctx, clauseInfo);
            break;
        }

        return op;
    }

    /**
     * Default hook: it returns null, which is the same result execClause gives for a verb with no
     * case.
     */
    public XulDataOperation execInvokeClause(XulDataServiceContext ctx, String func, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    public XulDataOperation execInsertClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    public XulDataOperation execDeleteClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    public XulDataOperation execUpdateClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /**
     * Posts a message tagged with what and carrying no data; the overload below also attaches obj.
     */
    protected static void notifyEvent(int what) {
        XulMessageCenter.buildMessage().setTag(what).post();
    }

    protected static void notifyEvent(int what, Object obj) {
        XulMessageCenter.buildMessage().setTag(what).setData(obj).post();
    }

    /**
     * The failure codes are negative, so they cannot equal an HTTP status; SUCCESS equals the 200
     * that checkResponseState requires.
     */
    public static class FetchDataStatus {
        public static int ERROR_HTTP_CODE = -1;
        public static int NULL_RESPONSE_DATA = -2;
        public static int PARSE_DATA_EXCEPTION = -3;
        public static int SUCCESS = 200;
    }

    /**
     * The code is checked before the data. Code 500 with data sets -1 and returns false, while
     * code 200 with null data sets -2. Only when both checks pass does it return true, and then
     * the clause is left untouched.
     */
    protected static boolean checkResponseState(int code, InputStream data, XulDataService.Clause clause) {
        if (code != 200) {
            clause.setError(FetchDataStatus.ERROR_HTTP_CODE, "http code is not 200 !!!");
            return false;
        }
        if (data == null) {
            clause.setError(FetchDataStatus.NULL_RESPONSE_DATA, "response data is null");
            return false;
        }
        return true;
    }

    /**
     * A null response is reported as NULL_RESPONSE_DATA, not as an HTTP error; otherwise the
     * response's code and data go to the overload above.
     */
    protected static boolean checkResponseState(XulHttpResponse response, XulDataService.Clause clause) {
        if (response == null) {
            clause.setError(FetchDataStatus.NULL_RESPONSE_DATA, "response is null.");
            return false;
        }
        return checkResponseState(response.code, response.data, clause);
    }
}
