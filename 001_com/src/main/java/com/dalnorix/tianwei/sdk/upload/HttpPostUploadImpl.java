/*
 * Turns an UploadInfo's BaseInfo into form fields by reflection and posts them, with the zip
 * stream, to Logger.reportUrl through HttpClient. It then maps the HTTP result and the JSON reply
 * to BaseUploadImpl status values: 1 for success, 2 for a failure that UploadService may retry,
 * and 4 to abandon.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.http.HttpClient;
import com.dalnorix.tianwei.sdk.http.HttpResult;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostUploadImpl extends BaseUploadImpl{
    @Override
    public int doUpload(UploadInfo info) {
        // A null info or a null info.info returns 4 (STATUS_UPLOAD_ABANDON), so the caller drops
        // the item without retrying.
        if(info != null){
            BaseInfo logInfo = info.info;
            if(logInfo != null){
                Map<String, String> params = new HashMap<String, String>();
                try {
                    Class logInfoClass = logInfo.getClass();
                    // Walks from the runtime class up to Object, so subclass fields are read
                    // first; when a superclass declares a String field with the same name, put
                    // replaces the value, so the superclass value is the one sent.
                    while (logInfoClass != Object.class) {   //循环取得该映射对象的字段信息，直到它的所有父类的字段信息都被取出为止
                        //根据class对象得到一个数组，该数组中包含有该class对象所对应类的属性（包含protected、private、public等修饰的属性，但不包含继承而来的属性）,无视权限
                        final Field[] declaredFields = logInfoClass.getDeclaredFields();
                        //循环遍历所有字段
                        for (int i = 0; declaredFields != null && i < declaredFields.length; i++) {
                            Field field = declaredFields[i];
                            field.setAccessible(true);   //设置这些字段可以访问，防止字段有私有类型
                            // Exact type match: only fields declared as String qualify, and other
                            // types such as CharSequence or Integer are skipped; null String
                            // values go into the map but buildRequestData leaves them out.
                            if(field.getGenericType().toString().equals("class java.lang.String") ){  //只取出String类型的参数用于写入表单字段中
                                params.put(field.getName(), (String)field.get(logInfo));
                            }
                        }
                        logInfoClass = logInfoClass.getSuperclass();
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                HttpResult httpResult = HttpClient.getInstance().postForm(
                        Logger.reportUrl, info.fileKey, info.fileName,
                        info.byteArrayOutputStream, params);

                //服务端返回结果处理
                int status = 2;
                // A null result or code maps to 4, so no retry is attempted.
                if(httpResult != null && httpResult.code != null) {
                    if (httpResult.code == HttpResult.Result.SUCCESS) {
                        try {
                            // A success needs a JSON object body whose "status" is "success":
                            // {"status":"success"} gives 1, {"status":"error"} gives 2, and a body
                            // that is not JSON gives 4, so it is not retried.
                            JSONObject responseJsonObject = new JSONObject(httpResult.data);
                            String statusStr = responseJsonObject.optString("status", "");
                            if ("success".equals(statusStr)) {
                                status = 1;
                            } else {
                                status = 2;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            status = 4;
                        }
                    } else {
                        // A non-200 response or a network error gives 2, which UploadService
                        // treats as a retryable failure.
                        status = 2;
                    }
                }else{
                    status = 4;
                }
                return status;
            }else{
                return 4;
            }
        }else{
            return 4;
        }
    }
}
