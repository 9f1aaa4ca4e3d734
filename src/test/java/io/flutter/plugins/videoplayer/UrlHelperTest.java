/*
 * Robolectric tests of UrlHelper, which splits a URI's query into HTTP headers (parameters
 * prefixed "header", with that prefix dropped) and the remaining query parameters. Each test
 * builds the expected maps by hand and compares them with headersForUri and queryParametersFor on
 * the same URI. It then reads the URI returned by stripUrlFromHeaderQueryParameters, where only
 * the non-header parameters remain.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHelperTest {
    /**
     * The bare flag has no "=", so it is expected to map to an empty string, and each %20 must
     * come back as a space.
     */
    private final Uri url = Uri.parse(
            "https://videos.example/clip.mp4?headerAuthorization=Bearer%20t&id=7&headerX-Trace=7f&q=two%20words&flag");

    @Test
    public void splitsHeadersFromQueryParameters() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer t");
        headers.put("X-Trace", "7f");
        assertEquals(headers, UrlHelper.headersForUri(url));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", "7");
        parameters.put("q", "two words");
        parameters.put("flag", "");
        assertEquals(parameters, UrlHelper.queryParametersFor(url));

        Uri stripped = UrlHelper.stripUrlFromHeaderQueryParameters(url);
        // Clearing the query checks the base URI without depending on the order of the kept
        // parameters.
        assertEquals("https://videos.example/clip.mp4", stripped.buildUpon().clearQuery().build().toString());
        assertEquals(parameters.keySet(), stripped.getQueryParameterNames());
        assertEquals("two words", stripped.getQueryParameter("q"));
    }

    @Test
    public void decodesEachValueOnceAndKeepsEveryParameter() {
        // Encoded +, = and & and a raw "=" inside values show that each value is decoded exactly
        // once and split only at its first "=".
        Uri signed = Uri.parse("https://videos.example/clip.mp4"
                + "?headerAuthorization=Bearer%20a%2Bb%3D&headerX-Token=abc==&sig=x%26y%3Dz%25&exp=&range=0=100");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer a+b=");
        headers.put("X-Token", "abc==");
        assertEquals(headers, UrlHelper.headersForUri(signed));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("sig", "x&y=z%");
        parameters.put("exp", "");
        parameters.put("range", "0=100");
        assertEquals(parameters, UrlHelper.queryParametersFor(signed));
        assertEquals("x&y=z%", UrlHelper.stripUrlFromHeaderQueryParameters(signed).getQueryParameter("sig"));
    }
}
