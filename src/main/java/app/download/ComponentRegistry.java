/*
 * Keeps two per-instance lookup tables: free-form attachments keyed by string, and event handlers
 * keyed by group id. It also builds a static list of converter and processor types when the class
 * loads. Attachments are written only through putAttachment, which returns the same registry so
 * calls can be chained. Reads of either map go straight to the underlying HashMap.
 */
package app.download;

import com.arialyy.aria.core.inf.IEventHandler;
import com.arialyy.aria.core.processor.IBandWidthUrlConverter;
import com.arialyy.aria.core.processor.IFtpUploadInterceptor;
import com.arialyy.aria.core.processor.IHttpFileLenAdapter;
import com.arialyy.aria.core.processor.IKeyUrlConverter;
import com.arialyy.aria.core.processor.ILiveTsUrlConverter;
import com.arialyy.aria.core.processor.ITsMergeHandler;
import com.arialyy.aria.core.processor.IVodTsUrlConverter;

import app.processor.UrlConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentRegistry {

    private static List<Class> CONVERTER_CLASSES = new ArrayList<>();

    static {
        // The list is filled once, in this order, when the class is first loaded.
        CONVERTER_CLASSES.add(UrlConverter.class);
        CONVERTER_CLASSES.add(IBandWidthUrlConverter.class);
        CONVERTER_CLASSES.add(IFtpUploadInterceptor.class);
        CONVERTER_CLASSES.add(IHttpFileLenAdapter.class);
        CONVERTER_CLASSES.add(ILiveTsUrlConverter.class);
        CONVERTER_CLASSES.add(ITsMergeHandler.class);
        CONVERTER_CLASSES.add(IVodTsUrlConverter.class);
        CONVERTER_CLASSES.add(IKeyUrlConverter.class);
    }

    private Map<String, Object> attachments = new HashMap<>();
    private Map<String, IEventHandler> eventHandlers = new HashMap<>();

    /**
     * 获取事件处理器
     */
    public IEventHandler getEventHandler(String groupId) {
        // Returns null when no handler is stored for groupId. Because this is a HashMap, a null
        // groupId is a valid key.
        return eventHandlers.get(groupId);
    }

    public Object getAttachment(String key) {
        // Returns null both for an unknown key and for a key that was stored with a null value.
        return attachments.get(key);
    }
    /**
     * 设置附加设置
     */
    public ComponentRegistry putAttachment(String key, Object value) {
        // A repeated key overwrites the earlier value. Returning this allows chaining, e.g.
        // registry.putAttachment("a", x).putAttachment("b", y).
        attachments.put(key, value);
        return this;
    }
}
