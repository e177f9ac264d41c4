/*
 * Identifies a URL-based resource for Glide caching, built from either a String or a URL plus
 * request Headers. Equality and the hash combine the original string form with the headers. toUrl
 * lazily percent-encodes that string, keeping the listed reserved characters, then parses it and
 * caches both results. These caches are filled on first use without locking.
 */
package app.data;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.Headers;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import com.bumptech.glide.util.Preconditions;

public class UrlCacheKey implements Key
{
    private final Headers headers;

    @Nullable
    private final URL url;

    @Nullable
    private final String stringUrl;

    @Nullable
    private String cachedStringUrl;

    @Nullable
    private URL cachedUrl;

    @Nullable
    private volatile byte[] cachedBytes;

    private int cachedHash;

    public UrlCacheKey(String url)
    {
        this(url, Headers.DEFAULT);
    }

    public UrlCacheKey(String url, Headers headers)
    {
        this.url = null;
        // Exactly one of url and stringUrl is set; getStringUrl and buildSafeString rely on this
        // to pick their source.
        this.stringUrl = Preconditions.checkNotEmpty(url);
        this.headers = Preconditions.checkNotNull(headers);
    }

    public UrlCacheKey(URL url)
    {
        this(url, Headers.DEFAULT);
    }

    public UrlCacheKey(URL url, Headers headers)
    {
        this.url = Preconditions.checkNotNull(url);
        this.stringUrl = null;
        this.headers = Preconditions.checkNotNull(headers);
    }

    private String buildSafeString()
    {
        // An empty cached value counts as unset, so encoding runs on the first call; characters in
        // the allowed list stay as they are and all others are percent-encoded.
        if (TextUtils.isEmpty(cachedStringUrl))
        {
            String result = stringUrl;

            cachedStringUrl = Uri.encode
            ((
               TextUtils.isEmpty(result) ?
               Preconditions.checkNotNull(url).toString() :
               result
            ),
                "@#&=*+-_.,:!?()/~'%;$"
            );
        }

        return cachedStringUrl;
    }

    private URL buildUrl() throws MalformedURLException
    {
        if (cachedUrl == null)
        {
            cachedUrl = new URL(buildSafeString());
        }

        return cachedUrl;
    }

    private byte[] getUtf8Bytes()
    {
        if (cachedBytes == null)
        {
            cachedBytes = getStringUrl().getBytes(Key.CHARSET);
        }

        return cachedBytes;
    }

    public String getStringUrl()
    {
        String result = stringUrl;

        return
        (
          result != null ?
          result :
          (

             Preconditions.checkNotNull(url)

             .toString()
          )
        );
    }

    public Map<String, String> getHeaders()
    {
        return headers.getHeaders();
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof UrlCacheKey)
        {
            UrlCacheKey key = (UrlCacheKey) object;

            result =

            (

                getStringUrl().equals(key.getStringUrl())

                &&

                headers.equals(key.headers)
            );
        }

        return result;
    }

    public URL toUrl() throws MalformedURLException
    {
        return buildUrl();
    }

    @Override
    public int hashCode()
    {
        // Zero marks the hash as not yet computed, so a key whose real combined hash is zero
        // recomputes it on each call.
        if (cachedHash == 0)
        {
            cachedHash = getStringUrl().hashCode();

            cachedHash = 31 * cachedHash + headers.hashCode();
        }

        return cachedHash;
    }

    @Override
    public String toString()
    {
        return getStringUrl();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        // Only the UTF-8 bytes of the string form feed the digest, so two keys that differ only in
        // headers produce the same disk cache entry.
        messageDigest.update(getUtf8Bytes());
    }
}
