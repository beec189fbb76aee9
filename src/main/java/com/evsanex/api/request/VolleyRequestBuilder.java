/*
 * Gathers the settings of one API call through chained setters; build then turns them into a
 * Volley request whose XML answer XStream parses into the class given to the constructor. The
 * inner request reads the builder's body, listener and offline flag when Volley calls it, so those
 * values are shared with the builder rather than copied. Parse failures become ParseError
 * responses, and successful responses carry the cache entry taken from the response headers.
 */
package com.evsanex.api.request;

import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evsanex.CacheManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

/**
 * Builds the Volley request of an API call: the XML answer is parsed by XStream into the response
 * class. The cache key is the url, the revision of a revised request and a suffix for the cache
 * mode, as ComposedCache and HLDiskBasedCache read it.
 */
public class VolleyRequestBuilder<T extends Parcelable> {

    /**
     * Separates the url from the revision part of the cache key; a request that is not revised
     * still ends with the separator, with nothing after it.
     */
    private static final String KEY_SEPARATOR = "{*+-_-+*}";

    private final String url;
    private final Class<T> clazz;
    private int method = Request.Method.GET;
    private String body;
    private Response.Listener<T> listener;
    private Response.ErrorListener errorListener;
    private boolean useCache = true;
    private boolean useCacheOnlyForOffline;
    private boolean revisedRequest;

    public VolleyRequestBuilder(String url, Class<T> clazz) {
        this.url = url;
        this.clazz = clazz;
    }

    public VolleyRequestBuilder<T> method(int method) {
        this.method = method;
        return this;
    }

    public VolleyRequestBuilder<T> body(String body) {
        this.body = body;
        return this;
    }

    public VolleyRequestBuilder<T> listener(Response.Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    public VolleyRequestBuilder<T> errorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public VolleyRequestBuilder<T> useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public VolleyRequestBuilder<T> useCacheOnlyForOffline(boolean useCacheOnlyForOffline) {
        this.useCacheOnlyForOffline = useCacheOnlyForOffline;
        return this;
    }

    public VolleyRequestBuilder<T> revisedRequest(boolean revisedRequest) {
        this.revisedRequest = revisedRequest;
        return this;
    }

    public Request<T> build() {
        // If CacheManager returns 7 for url u, the key is u followed by the separator and then 7;
        // without revisedRequest the key ends right after the separator.
        String key = url + KEY_SEPARATOR + (revisedRequest ? CacheManager.getRevisionForUrl(url) : "");
        // The offline-only flag takes precedence over useCache(false): with both set, only
        // _only_for_offline is appended, so the two suffixes never combine.
        if (useCacheOnlyForOffline) {
            key += "_only_for_offline";
        } else if (!useCache) {
            key += "_force_inet";
        }
        return new XmlRequest(key);
    }

    private class XmlRequest extends Request<T> {

        private final String cacheKey;

        XmlRequest(String cacheKey) {
            // Volley receives method, url and errorListener here, when build runs; body, listener
            // and the offline flag are read from the builder later.
            super(method, url, errorListener);
            this.cacheKey = cacheKey;
        }

        @Override
        public String getCacheKey() {
            return cacheKey;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Encoded with the platform's default charset; a null body means the request is sent
            // with no body.
            return body == null ? null : body.getBytes();
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the Content-Type header and falls back to UTF-8 when the
                // header names none.
                String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // A new XStream is made for each response. If the root element maps to another
                // type, clazz.cast throws ClassCastException, and the catch below turns it into a
                // ParseError.
                T result = clazz.cast(createXStream().fromXML(xml));
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                if (entry != null && useCacheOnlyForOffline) {
                    // only read while offline, so it stays valid
                    entry.ttl = Long.MAX_VALUE;
                    entry.softTtl = Long.MAX_VALUE;
                }
                return Response.success(result, entry);
            } catch (UnsupportedEncodingException | RuntimeException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            listener.onResponse(response);
        }

        private XStream createXStream() {
            XStream xstream = new XStream(new PureJavaReflectionProvider());
            // Starts with no types allowed, then allows null, primitives, any Collection and
            // classes under com.evsanex, so XStream rejects XML that names any other class.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypeHierarchy(Collection.class);
            xstream.allowTypesByWildcard(new String[]{"com.evsanex.**"});
            xstream.processAnnotations(clazz);
            // Elements with no matching field are skipped instead of failing the parse.
            xstream.ignoreUnknownElements();
            return xstream;
        }
    }
}
