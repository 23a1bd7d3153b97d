/*
 * Shows short messages in one shared Toast whose view is a LinearLayout holding a single
 * XulToastView. The first showToast call creates and places the toast. Later calls put the new
 * message on the same layout and show it again, showing an unchanged message again only if time
 * has passed since the last call.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;

/**
 * disc: 自定义提示框<br>
 * 使用Toast.setGravity(gravity, xOffset, yOffset);setView(view);<br>
 * 实用方法： <br>
 * XulToast.showToast(getApplicationContext(), "提示消息");<br>
 */
public class XulToast {
    private static XulToastView view;
    private static LinearLayout layout;
    protected static Toast toast = null;
    private static long oneTime = 0, twoTime = 0;
    private static String oldMsg;

    /**
     * 显示自定义提示框
     *
     * @param msg     弹出的提示信息
     */
    public static void showToast(Context context, String msg) {
        if (toast == null) {// 第一次进入
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setView(getLayoutView(context, msg));
            // Centered vertically at full width, then shifted down by 420 scaled by the global Y
            // scalar.
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, XulUtils.roundToInt(XulManager.getGlobalYScalar() * 420));
            toast.show();
            oneTime = System.currentTimeMillis();
        } else {
            twoTime = System.currentTimeMillis();// 第二次和第n次进入
            // msg must not be null on later calls, since equals is called on it.
            if (msg.equals(oldMsg)) {
                if (twoTime - oneTime > 0) {// 时间间隔大于0执行，否则不执行
                    toast.setView(getLayoutView(context, msg));
                    toast.show();
                }
            } else {// 第二次进入的是新消息
                oldMsg = msg;
                toast.setView(getLayoutView(context, msg));
                toast.show();
            }
        }
        // Runs on every path; on the first call twoTime is still 0, so oneTime becomes 0.
        oneTime = twoTime;
    }

    /**
     * 加载View
     *
     * @param msg     打印的信息
     */
    private static View getLayoutView(Context context, String msg) {
        // Built once with the first context; later calls only replace the message on the same
        // view.
        if (layout == null) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            view = new XulToastView(context);
            view.setMsg(msg);
            layout.addView(view);
        } else {
            view.setMsg(msg);
        }
        return layout;
    }
}
