/*
 * Collects static helpers for an Android app: cutting text around marker strings, joining map
 * entries in sorted key order, MD5 and Base64 conversions, turning timestamps into relative date
 * labels, Unicode escape conversion, color and hex-color arithmetic, and view sizing, background
 * and screen-metric lookups. getSortedParams sends each sorted key through appendParam to
 * appendEntry. stampToDate compares calendar days with daysBetween and names weekdays with
 * getWeekOfDate. There are no fields, and each method builds its own formatters and digests, so
 * calls can come in any order.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     *
     * @param allstr 需要查找的字符串
     * @param start 开始文本
     * @param end 结束文本
     * @return 查找到的文本
     */
    public static String JieQu(String allstr, String start, String end) {
        // Both markers must appear somewhere in the text. The end marker is then searched only
        // after the first start marker, so "a[b]c" with "[" and "]" gives "b". An end marker found
        // only before the start yields an empty string.
        if (!allstr.contains(start) || !allstr.contains(end))
            return "";
        int startIndex = allstr.indexOf(start);
        String rest = allstr.substring(startIndex + start.length());
        int endIndex = rest.indexOf(end);
        if (endIndex < 0)
            return "";
        return rest.substring(0, endIndex);
    }

    /**
     * Returns everything after the first occurrence of end, so "k=v" with "=" gives "v". An absent
     * marker gives an empty string.
     */
    public static String JieQuEnd(String allstr, String end) {
        if (!allstr.contains(end))
            return "";
        int endIndex = allstr.indexOf(end);
        return allstr.substring(endIndex + end.length());
    }

    /**
     * Returns everything before the first occurrence of start, so "k=v" with "=" gives "k". An
     * absent marker gives an empty string.
     */
    public static String JieQuStart(String allstr, String start) {
        if (!allstr.contains(start))
            return "";
        return allstr.substring(0, allstr.indexOf(start));
    }

    private static void appendEntry(final StringBuilder sb,final Map<String, Object> params, final String key){
        // Key and value are joined with no separator, and a key missing from the map appends the
        // text "null".
        sb.append(key).append(params.get(key));
    }

    public static void appendParam(StringBuilder sb,
                                   final Map<String, Object> params, final String key) {
        Utils.appendEntry(sb, params, key);
    }

    public static String getSortedParams(final Map<String, Object> source) {

        final StringBuilder sb = new StringBuilder();

        // Keys sort in natural String order, so {b=2, a=1} becomes "a1b2"; an empty map gives an
        // empty string.
        source.keySet().stream().sorted().forEach(s -> appendParam(sb, source, s));
        return sb.toString();

    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // %02x writes each byte as two unsigned hex digits, so (byte) 0xA0 gives "a0" rather than
        // a sign-extended value; the whole string is upper-cased afterward.
        for (byte aByte : bytes) result.append(String.format("%02x", aByte));
        return result.toString().toUpperCase();
    }

    public static String getMD5Str(String str) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            digest = md.digest(str.getBytes("utf-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Signum 1 reads the digest as a positive number, and toString(16) gives lowercase hex
        // without leading zeros. The result can therefore be shorter than the 32 uppercase
        // characters that getMd5Digest always returns.
        return new BigInteger(1, digest).toString(16);
    }

    public static String getMd5Digest(String srcString) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buff = srcString.getBytes(StandardCharsets.UTF_8);
        byte[] digest = md.digest(buff);
        return bytesToHex(digest);
    }

    public static String base64Decode(String encodeStr, String code) {
        // A null or empty charset name falls back to UTF-8, here and in base64Encode.
        if (TextUtils.isEmpty(code)) {
            code = "UTF-8";
        }
        byte[] output = Base64.decode(encodeStr, Base64.DEFAULT);
        String result = "";
        try {
            // An unsupported charset name leaves the result as an empty string.
            result = new String(output, code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String base64Encode(String decodeStr, String code) {
        if (TextUtils.isEmpty(code)) {
            code = "UTF-8";
        }
        String base64code = "";
        try {
            // Base64.DEFAULT wraps long output into lines and ends it with a newline, so the
            // result carries a trailing line break. An unsupported charset returns an empty
            // string.
            base64code = Base64.encodeToString(decodeStr.getBytes(code), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64code;
    }


    /**
     * s is a decimal millisecond timestamp, and the label depends on its calendar-day distance
     * from today. A non-numeric s throws NumberFormatException.
     */
    public static String stampToDate(String s) throws ParseException {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d");

        long lt = new Long(s);
        Date date = new Date(lt);
        String stampDay = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        // Branch order matters. The same day shows only the time, and an earlier calendar year is
        // tested before the yesterday check. So 31 Dec seen on 1 Jan gets the full yyyy-MM-dd
        // HH:mm form rather than the yesterday label.
        if (daysBetween(today, stampDay) == 0)
            res = new SimpleDateFormat("HH:mm").format(new Date(new Long(s)));
        else if (Integer.parseInt(new SimpleDateFormat("yyyy").format(System.currentTimeMillis())) - Integer.parseInt(new SimpleDateFormat("yyyy").format(date)) > 0){
            res = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(new Long(s)));
        }else if (daysBetween(today, stampDay) == 1)
            res = "昨天 " + new SimpleDateFormat("HH:mm").format(new Date(new Long(s)));
        else if (daysBetween(today, stampDay) < 7)
            res = getWeekOfDate(new Date(new Long(s))) + " " + new SimpleDateFormat("HH:mm").format(new Date(new Long(s)));
        else if (daysBetween(today, stampDay) < 365){
            // Within the current calendar year, stamps 7 or more days back get month-day and time
            // here.
            res = new SimpleDateFormat("MM-dd HH:mm").format(new Date(new Long(s)));
        }else
            res = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(new Long(s)));
        return res;
    }


    /**
     * epochSeconds is a Unix time in seconds. The age is bucketed as under 60 s, under an hour,
     * under a day, under 365 days, or older.
     */
    public static String timeFormatting(int epochSeconds) {
        String time = null;

        // Each branch recomputes the current second count, and the divisions are integer. A stamp
        // 150 s old gives 150 / 60 = 2 minutes, and one 7,200 s old gives 2 hours.
        if (new Date().getTime() / 1000 - epochSeconds < 60) {
            time = "刚刚";
        } else if (new Date().getTime() / 1000 - epochSeconds < 60 * 60) {
            time = (new Date().getTime() / 1000 - epochSeconds) / 60 + "分钟前";
        } else if (new Date().getTime() / 1000 - epochSeconds < 60 * 60 * 24) {
            time = (new Date().getTime() / 1000 - epochSeconds) / 60 / 60 + "小时前";
        } else if (new Date().getTime() / 1000 - epochSeconds < 60 * 60 * 24 * 365) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
            // Appending "000" to the decimal seconds equals multiplying by 1,000, giving the
            // millisecond value Date needs.
            long lt = Long.parseLong(epochSeconds + "000");
            Date date = new Date(lt);
            time = simpleDateFormat.format(date);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            long lt = Long.parseLong(epochSeconds + "000");
            Date date = new Date(lt);
            time = simpleDateFormat.format(date);
        }
        return time;
    }

    public static String getWeekOfDate(Date date) {
        String[] weekDaysName = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives index 0 for
        // Sunday through 6 for Saturday, matching the array order.
        int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (intWeek < 0) {
            intWeek = 0;
        }
        return weekDaysName[intWeek];
    }

    /**
     * Returns endDay minus startDay in calendar days, positive when endDay is later. Both strings
     * must be yyyy-MM-dd, or parsing throws ParseException.
     */
    public static long daysBetween(String endDay, String startDay) throws ParseException {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = myFormatter.parse(startDay);
        Date endDate = myFormatter.parse(endDay);
        // Half a day is added before integer division, so a 23- or 25-hour day across a daylight
        // saving change still counts as one: (82,800,000 + 43,200,000) / 86,400,000 = 1.
        return (endDate.getTime() - startDate.getTime() + 43200000) / (24 * 60 * 60 * 1000);
    }


    public static String unicodeEncode(String str) {
        char[] utfBytes = str.toCharArray();
        String unicodeBytes = "";
        for (int i = 0; i < utfBytes.length; i++) {
            // Each UTF-16 char becomes a backslash, the letter u and four lowercase hex digits
            // left-padded with zeros, so "A" gives digits 0041. A supplementary character yields
            // two escapes, one per surrogate.
            String hexB = Integer.toHexString(utfBytes[i]);
            while (hexB.length() < 4) {
                hexB = "0" + hexB;
            }
            unicodeBytes = unicodeBytes + "\\u" + hexB;
        }
        return unicodeBytes;
    }

    public static String unicodeDecode(String str) {
        // The pattern matches a literal backslash, the letter u and exactly four hex digits; group
        // 1 is the whole escape and group 2 the digits.
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            // The matcher keeps scanning the original string while replacements go into the new
            // one. Because replace swaps every copy of that escape at once, later repeats of it
            // replace nothing. Text with no escape is returned unchanged.
            str = str.replace(matcher.group(1), ch + "");
        }
        return str;
    }

    public static int getColorAlpha(float alpha, int color) {
        alpha = Math.max(0, Math.min(1, alpha));
        // Shifts bind tighter than |. Alpha, clamped to 0..1 and truncated to 0..255, fills the
        // top byte, and (color << 8) >>> 8 clears color's own alpha byte and keeps RGB. So 0.5
        // with 0xFF112233 gives 0x7F112233.
        return ((int) (alpha * 255) << 24) | (color << 8) >>> 8;
    }

    public static int getNavigationBarHeight(Context context) {
        return NavBarUtils.getNavigationBarHeight(context);
    }

    public static String getNumberMessage(long num) {
        DecimalFormat df = new DecimalFormat("0%");      //定义百分比格式
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String money = String.valueOf(num);
        // Below 10,000 the plain digits are returned. Otherwise the value is divided by ten
        // thousand, or by one hundred million from 100,000,000 up, and shown with one decimal. So
        // 123,456 gives "12.3" plus the ten-thousands suffix.
        if (num >= 100000000)
            money = decimalFormat.format((double) num / 100000000) + "亿";
        else if (num >= 10000)
            money = decimalFormat.format((double) num / 10000) + "万";
        return money;
    }

    public static void setMargin(View v, int left, int up, int right, int bottom) {
        // Only views whose layout params are MarginLayoutParams are changed; others are left as
        // they are. Values are pixels, and setting the params back makes the view request a new
        // layout.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, up, right, bottom);
            v.setLayoutParams(p);
        }
    }

    public static void setLayoutParams(View v, int width, int height, int mod) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // mod 0 sets both sizes, 1 only width and 2 only height. Any other mod, or non-margin
            // params, changes nothing.
            switch (mod) {
                case 0:
                    p.width = width;
                    p.height = height;
                    v.setLayoutParams(p);
                    break;
                case 1:
                    p.width = width;
                    v.setLayoutParams(p);
                    break;
                case 2:
                    p.height = height;
                    v.setLayoutParams(p);
                    break;
            }
        }
    }

    public static boolean isTablet(Context context) {
        // Either large or xlarge counts as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static Integer getScreenWidth(Context context) {
        // Pixel size comes from the resources' display metrics, boxed into an Integer, as in
        // getScreenHeight.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Integer getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int result = -1;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, so -1 comes back as a
        // not-found value.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int dp2px(Context context, float dpValue) {
        // The float result is truncated toward zero, so 10 dp at density 2.75 gives 27.5 and then
        // 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context
                .getResources().getDisplayMetrics());
    }

    public static int dp2sp(Context context, float spValue) {
        // Converts sp units to pixels using the scaled density, which follows the user's font size
        // setting, and truncates like dp2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context
                .getResources().getDisplayMetrics());
    }

    /**
     * @param v     视图
     * @param orien 渐变方向
     * @param c     渐变颜色
     */
    public static void setViewGradientDrawableBackground(View v, GradientDrawable.Orientation orien, int[] c) {
        // A null view or color array returns without touching the background.
        if (v == null || c == null) return;

        GradientDrawable drawable = new GradientDrawable(orien, c);
        drawable.setOrientation(orien);
        v.setBackground(drawable);
    }

    public static String getTimestamp() {
        // Current local time to the second, in the device's default time zone.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    public static String getHexString(int colorA,boolean withAlpha) {
        // withAlpha keeps all 32 bits as eight hex digits; otherwise the alpha byte is masked off.
        // So 0x80FF0000 gives "#80FF0000" or "#FF0000".
        return String.format(withAlpha ? "#%08X" : "#%06X", (colorA & (withAlpha ? 0xFFFFFFFF : 0xFFFFFF))).toUpperCase();
    }


    /**
     * Works like the three-argument version, plus corner radii. setCornerRadii takes eight values,
     * an x and a y radius for each corner, from top-left clockwise to bottom-left.
     */
    public static void setViewGradientDrawableBackground(View v, GradientDrawable.Orientation orien, int[] c, float[] radius) {
        if (v == null || c == null) return;

        GradientDrawable drawable = new GradientDrawable(orien, c);
        drawable.setOrientation(orien);
        drawable.setCornerRadii(radius);
        v.setBackground(drawable);
    }
}
