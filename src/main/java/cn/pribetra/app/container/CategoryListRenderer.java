package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类标签行：把分类（如科目）画成一行可换行的标签，selected 高亮，点击回调分类与下标。
 * 标签样式同 {@link ChainRowViews#chips}。
 */
public final class CategoryListRenderer {

    private CategoryListRenderer() { }

    public interface OnCategoryClick { void onCategory(Item item, int index); }

    public static final class Item {
        public final String id;
        public final String name;
        public final String icon;

        public Item(String id, String name, String icon) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
        }
    }

    /** 清空 container 后画标签行；没有 Activity 时不画。 */
    public static void render(Context context, ViewGroup container, final List<Item> items, int selected,
                              final OnCategoryClick click) {
        Activity act = activityOf(context);
        if (act == null || container == null) return;
        container.removeAllViews();
        if (items == null || items.isEmpty()) return;
        List<String> names = new ArrayList<>();
        for (Item it : items) names.add(it == null ? "" : it.name);
        container.addView(ChainRowViews.chips(act, names, selected, new ChainRowViews.OnChip() {
            @Override public void onChip(int index) {
                if (click != null && index >= 0 && index < items.size()) click.onCategory(items.get(index), index);
            }
        }));
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
