/*
 * Builds cache file names for URLs from CacheUtils.nameForUrl plus the URL's short extension, when
 * there is one.
 */
package app.videocache;

import android.text.TextUtils;

import com.danikula.videocache.file.FileNameGenerator;

import app.cacheutil.CacheUtils;

public class UrlFileNameGenerator implements FileNameGenerator {

    // 取最后一个 '/' 之后、不超过 4 个字符的扩展名，否则为空
    private String fileExtension(String url) {
        String extension = "";
        int dotIndex = url.lastIndexOf('.');
        int directoryIndex = url.lastIndexOf('/');
        // Adding 2 + 4 to the dot index caps the suffix at four characters: "a/v.mp4" keeps "mp4",
        // while "a/v.mp4?t=1" has seven characters after the dot and yields no extension.
        if (dotIndex != -1 && dotIndex > directoryIndex && dotIndex + 2 + 4 > url.length()) {
            extension = url.substring(dotIndex + 1, url.length());
        }
        return extension;
    }

    @Override
    public String generate(String url) {
        String extension = fileExtension(url);
        String name = CacheUtils.nameForUrl(url);
        return !TextUtils.isEmpty(extension) ?
                name + '.' + extension :
                name;
    }
}
