/*
 * Shows a list of scene tiles built from SceneConfig entries, resolving each tile's icon, name,
 * subtitle, VIP badge and card look at bind time. A resource from iconResMap, keyed by sceneCode,
 * overrides the config's own icon. A remote URL is used only when no resource results. Otherwise
 * the resource goes through IconStyleApplier, with plain tinting as the fallback. The setters only
 * change fields that the next getView reads, so callers must refresh the list for changes to show.
 * Recycled row views carry a tag-held holder that also remembers the card's original background
 * and elevation.
 */
package cn.pribetra.app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.container.icon.IconResolver;
import cn.pribetra.app.container.icon.IconStyle;
import cn.pribetra.app.container.icon.IconStyleApplier;
import cn.pribetra.app.container.layout.LayoutApplier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SceneAdapter extends BaseAdapter {

    private final Context context;
    private final List<SceneConfig> configs;
    private float textSize = 0;
    /**
     * Defaults to on. When off, getView removes the card's background and elevation.
     */
    private boolean cardEffectsEnabled = true;
    // 场景码 → iconRes 映射
    private Map<String, Integer> iconResMap;
    // 图标外观样式，传给 IconStyleApplier
    private IconStyle iconStyle;
    // 场景码 → 远程图标 URL 映射
    private Map<String, String> iconUrlMap;

    public interface OnSceneClickListener {
        void onSceneClick(int position, String sceneTitle);
    }

    private OnSceneClickListener clickListener;

    public SceneAdapter(Context context, List<SceneConfig> configs) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.configs = configs != null ? configs : Collections.emptyList();
    }

    public void setCardEffectsEnabled(boolean enabled) {
        this.cardEffectsEnabled = enabled;
    }

    public void setIconResMap(Map<String, Integer> iconResMap) {
        this.iconResMap = iconResMap;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setIconUrlMap(Map<String, String> iconUrlMap) {
        this.iconUrlMap = iconUrlMap;
    }

    /** 设置名称的运行期字号(sp)；≤0 则不修改 */
    public void setTextSize(float textSp) {
        this.textSize = textSp;
    }

    @Override
    public int getCount() {
        return configs.size();
    }

    @Override
    public Object getItem(int position) {
        return configs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SceneViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene, parent, false);
            holder = new SceneViewHolder();
            holder.iconView = convertView.findViewById(R.id.iv_scene_icon);
            // Captured before any bind alters the tint, so rows can return to the layout's tint
            // after a remote or colored icon cleared it.
            holder.defaultTint = holder.iconView.getImageTintList();
            holder.nameView = convertView.findViewById(R.id.tv_scene_name);
            holder.descView = convertView.findViewById(R.id.tv_scene_desc);
            holder.vipBadgeView = convertView.findViewById(R.id.tv_vip_badge);

            // cell_card 可能不存在；存在时记录其原背景与阴影，便于切换卡片效果时恢复。
            View cellCardView = convertView.findViewById(R.id.cell_card);
            holder.cardView = cellCardView;
            if (cellCardView != null) {
                holder.cardBackground = cellCardView.getBackground();
                holder.cardElevation = cellCardView.getElevation();
            }
            convertView.setTag(holder);
        } else {
            holder = (SceneViewHolder) convertView.getTag();
        }

        // Reapplied on every bind, because a recycled view may have been styled under the other
        // setting.
        if (holder.cardView != null) {
            holder.cardView.setBackground(cardEffectsEnabled ? holder.cardBackground : null);
            holder.cardView.setElevation(cardEffectsEnabled ? holder.cardElevation : 0);
        }

        SceneConfig config = configs.get(position);
        // Starts from the config's icon. A non-null iconResMap entry replaces it, and an entry of
        // 0 means no resource.
        int resolvedIconRes = config.iconRes;
        if (iconResMap != null) {
            Integer mapped = iconResMap.get(config.sceneCode);
            if (mapped != null) {
                resolvedIconRes = mapped;
            }
        }
        // 配置自带的 iconUrl 优先于 iconUrlMap
        String resolvedIconUrl = config.iconUrl != null && !config.iconUrl.isEmpty()
                ? config.iconUrl
                : (iconUrlMap == null ? null : iconUrlMap.get(config.sceneCode));
        boolean remoteApplied = false;
        // The URL is used only when no resource results. The tint is cleared first so the remote
        // image is not recolored.
        if (resolvedIconRes == 0 && resolvedIconUrl != null && !resolvedIconUrl.isEmpty()) {
            holder.iconView.setImageTintList(null);
            IconResolver.apply(holder.iconView, null, resolvedIconUrl, null);
            remoteApplied = true;
        }
        if (remoteApplied) {
            // remote icon applied
        } else if (resolvedIconRes != 0) {
            // A return value of 1 means IconStyleApplier has drawn the icon. Any other value falls
            // back to setting the resource here.
            int style = IconStyleApplier.apply(holder.iconView, resolvedIconRes, iconStyle);
            if (style == 1) {
                // handled by IconStyleApplier
            } else {
                // 彩色 entry 图标不着色，其余使用默认 tint
                boolean colored = IconRegistry.isColoredEntryIcon(resolvedIconRes);
                holder.iconView.setImageTintList(colored ? null : holder.defaultTint);
                holder.iconView.setImageResource(resolvedIconRes);
            }
        } else {
            // With neither a resource nor a URL, both the image and the tint are cleared so a
            // recycled view shows no stale icon.
            holder.iconView.setImageTintList(null);
            holder.iconView.setImageDrawable(null);
        }
        holder.nameView.setText(config.title(context));
        if (textSize > 0) {
            holder.nameView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        String subtitle = config.subtitle(context);
        holder.descView.setText(subtitle);
        // 副标题为空时隐藏该行
        holder.descView.setVisibility(subtitle != null && !subtitle.trim().isEmpty() ? View.VISIBLE : View.GONE);
        // Tile and grid layout rules are reapplied on each bind, to the icon and to the cell
        // within its parent.
        LayoutApplier.applyTileTo(holder.iconView);
        LayoutApplier.applyGridItemTo(parent, convertView);
        // The badge view is optional in the layout. When present, it follows config.vip.
        if (holder.vipBadgeView != null) {
            holder.vipBadgeView.setVisibility(config.vip ? View.VISIBLE : View.GONE);
        }
        // The listener is replaced on each bind so that the captured position and config match the
        // current row.
        convertView.setOnClickListener(v -> onSceneClicked(position, config, v));

        return convertView;
    }

    /**
     * Reports the position and the title resolved through config.title(context), not the scene
     * code.
     */
    private void onSceneClicked(int position, SceneConfig config, View view) {
        if (clickListener != null) {
            clickListener.onSceneClick(position, config.title(context));
        }
    }

    public void setOnSceneClickListener(OnSceneClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Per-row cache stored as the view tag, filled once at inflation and reused when the view is
     * recycled.
     */
    static class SceneViewHolder {
        ImageView iconView;
        ColorStateList defaultTint;
        TextView nameView;
        TextView descView;
        TextView vipBadgeView;
        // 记录 cell_card 原背景与阴影，关闭卡片效果后还能恢复。
        View cardView;
        Drawable cardBackground;
        float cardElevation;
    }
}
