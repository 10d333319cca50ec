/*
 * Helpers for building and reading OkHttp request parameters. The main path is addCommonParams: it
 * fills a map with app, device and locale fields plus a nonce and timestamp, joins the entries
 * into a key-sorted string with buildSortedParams, signs that string and stores the result under
 * sign. toJsonParams and toSignedQuery run that path and then render the map as JSON or as a query
 * string. The other methods convert between request bodies, URLs, query strings and maps, and
 * every method is static with no shared fields.
 */
package com.brivono.palm.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivono.palm.app.App;
import com.brivono.palm.util.DeviceUtil;
import com.brivono.palm.util.ImeiUtil;
import com.brivono.palm.util.SignUtil;
import com.brivono.palm.util.SpUtil;
import com.brivono.palm.util.UmengUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONObject;

public class RequestParamsUtil {
    /**
     * Writes the body into an in-memory buffer and reads it back as UTF-8; a null body gives an
     * empty string, and an IOException gives the literal text did not work.
     */
    public static String decodeBody(RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            } else {
                return "";
            }
        } catch (IOException e) {
            return "did not work";
        }
    }

    /**
     * True only for a POST or PUT whose body declares the media subtype x-www-form-urlencoded; the
     * method comparison is case-sensitive, and parameters such as a charset are ignored.
     */
    public static boolean isFormUrlEncoded(Request request) {
        if (request == null) {
            return false;
        }

        String method = request.method();
        if (!TextUtils.equals(method, "POST") && !TextUtils.equals(method, "PUT")) {
            return false;
        }

        RequestBody source = request.body();
        if (source == null) {
            return false;
        }

        MediaType mediaType = source.contentType();
        if (mediaType == null) {
            return false;
        }

        if (!TextUtils.equals(mediaType.subtype(), "x-www-form-urlencoded")) {
            return false;
        }

        return true;
    }

    /**
     * 排序参数并生成参数字符串
     *
     * @param params   参数
     * @param encodeValue 值是否进行URL编码
     * @param lowKey   key是否是小写
     * @return 排完序的参数字符串
     */
    public static String buildSortedParams(Map<String, String> params, boolean encodeValue, boolean lowKey) {
        try {
            String requestParams = "";
            if (params != null) {
                // First sort the parameters
                List<Map.Entry<String, String>> list = new ArrayList<>(params.entrySet());
                // Keys are ordered by String.compareTo, which compares UTF-16 code units, so
                // upper-case sorts before lower-case: B, a, b. A null key throws here, and the
                // catch below turns that into a null result.
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getKey().compareTo(o2.getKey());
                    }
                });
                // Then build the result string
                StringBuilder content = new StringBuilder();
                for (Map.Entry<String, String> entry : list) {
                    // Empty keys are dropped, while a null value becomes an empty string, so
                    // {a=null} gives a=.
                    if (TextUtils.isEmpty(entry.getKey())) {
                        continue;
                    }
                    String key = entry.getKey();
                    String val = entry.getValue();
                    if (val == null) {
                        val = "";
                    }
                    if (encodeValue) {
                        // URLEncoder uses form encoding, so a space becomes a plus; with
                        // encodeValue on, {b=2, a=x y} yields a=x+y&b=2.
                        val = URLEncoder.encode(val, "utf-8");
                    }
                    // Lower-casing happens after the sort, so the order still follows the original
                    // keys; with lowKey on, {B=1, a=2} yields b=1&a=2.
                    if (lowKey) {
                        content.append((key.toLowerCase() + "=" + val));
                    } else {
                        content.append(key + "=" + val);
                    }
                    content.append("&");
                }
                requestParams = content.toString();
                if (!requestParams.isEmpty()) {
                    // Last "&" should be removed.
                    requestParams = requestParams.substring(0, requestParams.length() - 1);
                }
            }

            return requestParams;
        } catch (Exception e) {
            // Any exception, such as a null key during sorting, yields null instead of a string.
            return null;
        }
    }

    /**
     * 随机字符生成
     */
    private static String generateNonce() {
        // The result is six characters drawn from the 36 lower-case letters and digits, followed
        // by the current time in milliseconds.
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
            int charIndex = random.nextInt(chars.length());
            sb.append(chars.charAt(charIndex));
        }
        return sb.toString() + System.currentTimeMillis();
    }

    public static Map<String, String> addCommonParams(Context context, Map<String, String> inMap) {
        // A non-null input map is filled in place and returned, so the caller's own map gains all
        // the common fields and the sign; only a null input gets a fresh HashMap.
        Map<String, String> outMap = inMap;
        if (inMap == null) {
            outMap = new HashMap<>();
        }

        // Add extra fields
        outMap.put("app_ver_code",
                "" + DeviceUtil.Companion.getAppVersionCode(context));
        outMap.put(
                "app_ver",
                String.valueOf(DeviceUtil.Companion.getVersionName(
                        context)));
        outMap.put("os_ver_code", String.valueOf(Build.VERSION.SDK_INT));
        outMap.put("os_ver", DeviceUtil.Companion.getOsVersion());
        outMap.put("device_id", DeviceUtil.Companion.getDeviceId(context));
        outMap.put("device_name", DeviceUtil.Companion.getManufacturer() + " " +
                DeviceUtil.Companion.getModel());
        outMap.put("oaid", SpUtil.INSTANCE.getString("oaid"));
        outMap.put("android_id", DeviceUtil.Companion.getAndroidId(context));
        outMap.put("nonce", generateNonce());
        outMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));  //秒为单位
        outMap.put("channel", UmengUtil.getChannel(App.context));
        outMap.put("system", "1");
        outMap.put("mac", DeviceUtil.Companion.getMacAddress(context));
        outMap.put("country_code", "cn");
        outMap.put("language", "zh-Hans");
        // The IMEI map is fetched twice; a null entry is stored as null here and shows up as an
        // empty value in the signed string.
        String imei1 = ImeiUtil.getImeiMap(context).get("imei1");
        String imei2 = ImeiUtil.getImeiMap(context).get("imei2");
        outMap.put("imei1", imei1);
        outMap.put("imei2", imei2);

        // Build the signature string
        String sortedParams = buildSortedParams(outMap, false, false);
        String sign = SignUtil.sign(sortedParams);
        outMap.put("sign", sign);

        return outMap;
    }

    public static String toJsonParams(Context context, Map<String, String> params) {
        params = addCommonParams(context, params);
        // The JSON is built from the signed map, so the common fields and the sign are included.
        return new JSONObject(params).toString();
    }

    public static String toSignedQuery(Context context, Map<String, String> params) {
        Map<String, String> mapToSign = addCommonParams(context, params);
        // The query string is not URL-encoded, and its order follows the map's iteration rather
        // than the sorted order used for signing.
        return toQueryString(mapToSign);
    }

    public static Request applyParams(HttpUrl.Builder builder, Request.Builder requestBuilder, Map<String, String> params) {
        // Each entry replaces any existing query parameter of the same name; an empty map leaves
        // both builders untouched and returns null instead of a request.
        if (params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.setQueryParameter(entry.getKey(), entry.getValue());
            }
            requestBuilder.url(builder.build());
            return requestBuilder.build();
        }
        return null;
    }

    /**
     * 将map转换为queryString
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();

        Iterator<String> iterator = params.keySet().iterator();
        String key = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            String value = params.get(key);
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(key).append("=").append(value);
        }

        return queryString.toString();
    }

    /**
     * 将queryString转换为map
     */
    public static Map<String, String> parseQueryString(String queryString) throws IOException {
        Map<String, String> queryParams = new HashMap<>();

        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            // The limit of 2 splits only on the first equals sign, so a=b=c maps a to b=c, and a
            // bare key maps to an empty string. Keys and values are form-decoded, so a plus turns
            // into a space, and a repeated key keeps its last value.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 0) {
                continue;
            }
            if (keyValue.length == 1) {
                queryParams.put(URLDecoder.decode(keyValue[0], "utf-8"), "");
            } else {
                queryParams.put(URLDecoder.decode(keyValue[0], "utf-8"), URLDecoder.decode(keyValue[1], "utf-8"));
            }
        }
        return queryParams;
    }

    /**
     * 将url转换为map
     */
    public static Map<String, String> urlToParamMap(HttpUrl url) {
        Map<String, String> map = new HashMap<>();
        // When a name repeats in the URL, the map keeps only its last value.
        for (int i = 0; i < url.querySize(); ++i) {
            map.put(url.queryParameterName(i), url.queryParameterValue(i));
        }

        return map;
    }
}
