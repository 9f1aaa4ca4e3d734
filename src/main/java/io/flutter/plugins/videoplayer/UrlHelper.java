package io.flutter.plugins.videoplayer;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlHelper {

    static String headerParamPrefix = "header";

    /**
     * Parameters named "header…" become headers with the prefix removed. For example,
     * "?headerAuthorization=a%20b" gives Authorization = "a b". Only names followed by "=" are
     * kept; the value runs from the first "=" to the next "&" and is decoded once.
     */
    public static Map<String, String> headersForUri(Uri uri) {
        Map<String, String> headers = new HashMap<>();

        if (uri.getEncodedQuery() != null) {
            String[] queryParameters = uri.getEncodedQuery().split("&");
            for (String param : queryParameters) {
                String[] paramPair = param.split("=", 2);
                String name = Uri.decode(paramPair[0]);
                if (paramPair.length == 2 && name.startsWith(headerParamPrefix)) {
                    headers.put(name.substring(headerParamPrefix.length()), decodeParameter(paramPair[1]));
                }
            }
        }

        return headers;
    }

    /**
     * Map.forEach needs API 24. Values are decoded and then re-encoded by appendQueryParameter,
     * and their order follows the HashMap.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Uri stripUrlFromHeaderQueryParameters(Uri url) {
        Uri.Builder builder = url.buildUpon().clearQuery();
        queryParametersFor(url).entrySet().forEach((e) -> builder.appendQueryParameter(e.getKey(), e.getValue()));
        return builder.build();
    }

    public static Map<String, String> queryParametersFor(Uri uri) {
        Map<String, String> params = new HashMap<>();

        if (uri.getEncodedQuery() != null) {
            String[] queryParameters = uri.getEncodedQuery().split("&");
            for (String param : queryParameters) {
                String[] paramPair = param.split("=", 2);
                String name = Uri.decode(paramPair[0]);
                // This is the complement of headersForUri: only names without the "header" prefix
                // are kept. A name with no "=" keeps an empty value.
                if (!name.isEmpty() && !name.startsWith(headerParamPrefix)) {
                    params.put(name, paramPair.length == 2 ? decodeParameter(paramPair[1]) : "");
                }
            }
        }

        return params;
    }

    private static String decodeParameter(String parameter) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return URLDecoder.decode(parameter, StandardCharsets.UTF_8.toString());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
