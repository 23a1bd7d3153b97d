/*
 * Helpers for building and reading XulDataNode trees in the data layer: they pick the first
 * non-empty string, add children, images and tags only when their values are non-empty, encode
 * category ids as small JSON strings and decode category and data ids back into objects.
 * PlayBillSplitter regroups a channel's playlist items into per-date nodes and rewrites each
 * item's playback time as a time-range text. Storing the date groups and taking the current date
 * are left to subclass hooks.
 */
package com.dalnorix.evs.utils;

import android.text.TextUtils;
import android.util.JsonReader;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.StringReader;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 数据层通用工具类
 */
public class DataModelUtils {
    private static final String TAG = DataModelUtils.class.getSimpleName();

    /**
     * 从列表中选择一个不为空的字符串
     *
     * @param strs 字符串列表
     * @return 首个不为空的字符串
     */
    public static String selectFirstNotEmptyString(String... strs) {
        // Returns null when every argument is empty or none is given; Java picks the fixed-arity
        // overloads for two to four arguments, so this loop only runs for one or five or more.
        for (String str : strs) {
            if (!TextUtils.isEmpty(str)) {
                return str;
            }
        }
        return null;
    }

    public static String selectFirstNotEmptyString(String str1, String str2) {
        // str2 comes back whenever str1 is empty, even if str2 is empty too, so ("", "") gives ""
        // where the varargs version would give null.
        return !TextUtils.isEmpty(str1) ? str1 : str2;
    }

    public static String selectFirstNotEmptyString(String str1, String str2, String str3) {
        String result = selectFirstNotEmptyString(str1, str2);
        // The last argument is returned as-is once the earlier ones are empty, keeping the same
        // rule as the two-argument form.
        return !TextUtils.isEmpty(result) ? result : str3;
    }

    public static String selectFirstNotEmptyString(String str1, String str2, String str3, String str4) {
        String result = selectFirstNotEmptyString(str1, str2, str3);
        return !TextUtils.isEmpty(result) ? result : str4;
    }

    public static void imageListAddItem(XulDataNode imageList, String url, String imageType) {
        // An empty url adds nothing, so the image list never gets a blank image child.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        XulDataNode img = imageList.appendChild("image", url);
        img.setAttribute("type", imageType);
    }

    public static void dataNodeAddNotEmptyChild(XulDataNode node, String key, String val) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
            return;
        }
        node.appendChild(key, val);
    }

    public static void addNotEmptyTag(XulDataNode tags, String tagId, String type, String tagVal) {
        // An empty tag value skips the whole tag; id and type attributes are only set when they
        // are non-empty.
        if (TextUtils.isEmpty(tagVal)) {
            return;
        }
        XulDataNode tag = tags.appendChild("tag", tagVal);
        if (!TextUtils.isEmpty(tagId)) {
            tag.setAttribute("id", tagId);
        }
        if (!TextUtils.isEmpty(type)) {
            tag.setAttribute("type", type);
        }
    }

    public static String buildCategoryId(String assetId) {
        return buildCategoryId(assetId, "");
    }

    public static String buildCategoryId(String assetId, String categoryId) {
        return buildCategoryId(assetId, categoryId, CategoryId.VOD);
    }

    public static String buildCategoryId(String assetId, String categoryId, String categoryType) {
        // Example: buildCategoryId("42") gives {"A":"42","C":"", "T":"vod"}; values go in through
        // String.format as-is, and the key order A, C, T is the order parseCategoryId reads back.
        return String.format("{\"A\":\"%s\",\"C\":\"%s\", \"T\":\"%s\"}", assetId, categoryId, categoryType);
    }

    /**
     * Shared result for empty or unreadable ids; its assetId is empty, so isValid is false.
     */
    private static final CategoryId emptyCategoryId = new CategoryId("", "", "");

    public static CategoryId parseCategoryId(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) {
            return emptyCategoryId;
        }

        try {
            // The first three values are read by position and their key names are ignored, so the
            // text must keep the A, C, T order; a missing pair, an object value or a fourth key
            // makes a reader call throw, and that is caught below.
            JsonReader reader = new JsonReader(new StringReader(categoryId));
            reader.beginObject();
            reader.nextName();
            String assetId = reader.nextString();
            reader.nextName();
            String category = reader.nextString();
            reader.nextName();
            String type = reader.nextString();
            reader.endObject();
            return new CategoryId(assetId, category, type);
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        return emptyCategoryId;
    }

    public static String categoryType2Id(String categoryType) {
        // vod maps to "0", live to "1" and playback to "2"; any other type, null included, falls
        // back to "1", the same as live.
        if (CategoryId.VOD.equals(categoryType)) {
            return "0";
        }

        if (CategoryId.LIVE.equals(categoryType)) {
            return "1";
        }

        if (CategoryId.PLAYBACK.equals(categoryType)) {
            return "2";
        }

        return "1";
    }

    /**
     * Shared result for empty or unparsable data ids.
     */
    private static final DataId emptyDataId = new DataId("", "", "");

    public static DataId parseDataId(String dataId) {
        if (TextUtils.isEmpty(dataId)) {
            return emptyDataId;
        }

        try {
            // optString gives "" for a missing key, so {"F":"x"} becomes DataId("x", "", ""); only
            // text that is not a JSON object reaches the catch.
            JSONObject json = new JSONObject(dataId);
            String fVal = json.optString("F");
            String sVal = json.optString("S");
            String tVal = json.optString("T");
            return new DataId(fVal, sVal, tVal);
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        return emptyDataId;
    }

    /**
     * Decoded form of a category id string; toString encodes it again with buildCategoryId, so
     * parseCategoryId can read it back.
     */
    public static class CategoryId {
        public static final String VOD = "vod";
        public static final String LIVE = "live";
        public static final String PLAYBACK = "playback";

        public String categoryId;
        public String assetId;
        public String categoryType;

        public CategoryId(String assetId, String categoryId, String categoryType) {
            this.assetId = assetId;
            this.categoryId = categoryId;
            this.categoryType = categoryType;
        }

        /**
         * Only assetId is checked; the category id and type may be empty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(assetId);
        }

        @Override
        public String toString() {
            return DataModelUtils.buildCategoryId(assetId, categoryId, categoryType);
        }
    }

    /**
     * Subclasses keep the date groups keyed by date string through addDateInfo and getDateInfo and
     * receive the chosen date through setCurrentDate; the extra info passed to split is kept in
     * mExtInfo for those hooks.
     */
    abstract public static class PlayBillSplitter<T> {
        private static XulDataNode getNext(XulDataNode playlistItem, boolean reverse) {
            return reverse ? playlistItem.getPrev() : playlistItem.getNext();
        }

        public PlayBillSplitter(String dateFormat, String timeFormat) {
            mDateFormat = new SimpleDateFormat(dateFormat);
            mTimeFormat = new SimpleDateFormat(timeFormat);
            mDateFormat.setTimeZone(XulTime.getTimeZone());
            mTimeFormat.setTimeZone(XulTime.getTimeZone());
        }

        public void split(XulDataNode xulDataNode, T info) {
            split(xulDataNode, info, false);
        }

        /**
         * Each item with a playback/time child is moved out of the playlist into the sub_items of
         * its date group, and its playback value becomes the time-range text. The current date is
         * today's date when a group for today is created in this call, and otherwise the date of
         * the first item visited.
         */
        public void split(XulDataNode xulDataNode, T info, boolean reverse) {
            mExtInfo = info;
            long currentDateTime = XulTime.currentTimeMillis();
            XulDataNode playlistItem;
            // Reverse starts from the last child of playlist and walks backwards; without a
            // playlist node nothing is split and setCurrentDate gets null.
            if (reverse) {
                XulDataNode playlist = xulDataNode.getChildNode("playlist");
                if (playlist != null) {
                    playlistItem = playlist.getLastChild();
                } else {
                    playlistItem = null;
                }
            } else {
                playlistItem = xulDataNode.getChildNode("playlist", "item");
            }
            String currentDate = null;
            String firstDate = null;
            while (playlistItem != null) {
                XulDataNode playback = playlistItem.getChildNode("playback", "time");
                // Items without time info stay where they are and are only logged.
                if (playback == null) {
                    playlistItem = getNext(playlistItem, reverse);
                    XulLog.e(TAG, "invalid playback item(no time info)");
                    continue;
                }
                long begin = XulUtils.tryParseLong(playback.getAttributeValue("begin"));
                long end = XulUtils.tryParseLong(playback.getAttributeValue("end"));
                // begin and end are in seconds, so they are scaled to milliseconds for Date.
                mTmpDate.setTime(begin * 1000);
                String itemDate = mDateFormat.format(mTmpDate);
                if (firstDate == null) {
                    firstDate = itemDate;
                }
                XulDataNode dateInfoNode = getDateInfo(itemDate);
                XulDataNode subItems;
                // A date seen for the first time gets a new group with name, id and sub_items;
                // currentDate is only set here, so a group that getDateInfo already knows does not
                // mark today.
                if (dateInfoNode == null) {
                    dateInfoNode = XulDataNode.obtainDataNode("item");
                    subItems = dateInfoNode.appendChild("sub_items");
                    String name;
                    if (XulTime.isSameDate(begin * 1000, currentDateTime)) {
                        name = formatDateInfo(mTmpDate, itemDate, true);
                        currentDate = itemDate;
                    } else {
                        name = formatDateInfo(mTmpDate, itemDate, false);
                    }
                    dateInfoNode.appendChild("name", name);
                    dateInfoNode.appendChild("id", itemDate);
                    addDateInfo(itemDate, dateInfoNode);
                } else {
                    subItems = dateInfoNode.getChildNode("sub_items");
                }
                StringBuffer sbTimeInfo = formatTimeInfo(begin, end, new StringBuffer());
                // The sibling is read before removal so the walk goes on along the original chain.
                XulDataNode nextNode = getNext(playlistItem, reverse);

                playlistItem.getParent().removeChild(playlistItem);

                playback.setValue(sbTimeInfo.toString());
                if (reverse) {
                    // Walking backwards while prepending keeps sub_items in the same order as the
                    // playlist.
                    subItems.prependChild(playlistItem);
                } else {
                    subItems.appendChild(playlistItem);
                }
                playlistItem = nextNode;
            }
            if (currentDate == null) {
                currentDate = firstDate;
            }
            setCurrentDate(currentDate);
        }

        /**
         * Appends "begin - end" using the time format, so with HH:mm an item from 20:00 to 21:30
         * gives "20:00 - 21:30"; it overwrites mTmpDate.
         */
        protected StringBuffer formatTimeInfo(long begin, long end, StringBuffer sbTimePoint) {
            mTmpDate.setTime(begin * 1000);
            mTimeFormat.format(mTmpDate, sbTimePoint, new FieldPosition(0));
            mTmpDate.setTime(end * 1000);
            sbTimePoint.append(" - ");
            mTimeFormat.format(mTmpDate, sbTimePoint, new FieldPosition(0));
            return sbTimePoint;
        }

        /**
         * Today's group is named by the localized global_today text; other groups use the date
         * string itself.
         */
        protected String formatDateInfo(Date date, String dateStr, boolean isToday) {
            return isToday ? LanguageHelper.getText("global_today") : dateStr;
        }

        protected T mExtInfo;
        /**
         * Reused for every conversion; split passes it to formatDateInfo before formatTimeInfo
         * overwrites it.
         */
        protected Date mTmpDate = new Date();
        protected SimpleDateFormat mDateFormat;
        protected SimpleDateFormat mTimeFormat;

        abstract protected void addDateInfo(String key, XulDataNode value);

        abstract protected XulDataNode getDateInfo(String key);

        abstract protected void setCurrentDate(String currentDate);
    }
}
