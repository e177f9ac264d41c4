package cn.pribetra.app.container;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.pribetra.app.R;

import java.util.List;

/**
 * LinearLayout“竖向每行 N 列等宽”的网格辅助。
 *
 * 作用：给固定列数的卡片列表复用同一段
 * “按列数切行 → 每行一个 horizontal LinearLayout → 不满一行用透明占位凑列宽”的模板，
 * 以及对已有网格统一行/列间距。
 *
 * fill 仅做 addView；所有业务语义（筛选/子项样式）由调用方在
 * addView 前自行处理。
 */
public final class TypeGridRows {

	private TypeGridRows() {}

	/**
	 * 在现有 LinearLayout（typically vertical）中按 columnCount 追加行。
	 *
	 * @param context     用于创建行/占位 View 及读取间距尺寸
	 * @param parent      目标容器（vertical LinearLayout），本方法只 addView，不清理原有子项
	 * @param views       要按序填入的子 view 集合
	 * @param columnCount 每行列数（如 2/3）
	 */
	public static void fill(Context context, LinearLayout parent, List<View> views, int columnCount) {
		// A columnCount of 0 would divide by zero below, so non-positive counts are rejected.
		if (context == null || parent == null || views == null || columnCount <= 0) return;
		int gapPx = gapPx(context);
		// Ceiling division: 5 views in 3 columns give 2 rows, the second holding 2 cards and 1
		// placeholder.
		int rows = (views.size() + columnCount - 1) / columnCount;
		for (int r = 0; r < rows; r++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// -1/-2 are MATCH_PARENT/WRAP_CONTENT: each row spans the parent and is as tall as its
			// tallest card.
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
			rowLp.topMargin = (r == 0) ? 0 : gapPx;
			row.setLayoutParams(rowLp);
			for (int c = 0; c < columnCount; c++) {
				int idx = r * columnCount + c;
				boolean isLastCol = (c == columnCount - 1);
				View v;
				LinearLayout.LayoutParams lp;
				if (idx < views.size()) {
					v = views.get(idx);
					// Zero width with weight 1 splits the row equally across all columns
					// regardless of content. Each view's existing params are replaced, and it must
					// not already have a parent, or addView throws.
					lp = new LinearLayout.LayoutParams(0, -2, 1f);
					if (!isLastCol) lp.rightMargin = gapPx;
				} else {
					// 占位 View：保持列宽，使最后一行卡片也等宽摆放
					v = new View(context);
					// 1px tall so it adds no height but still takes an equal share of width.
					lp = new LinearLayout.LayoutParams(0, 1, 1f);
					if (!isLastCol) lp.rightMargin = gapPx;
				}
				v.setLayoutParams(lp);
				row.addView(v);
			}
			parent.addView(row);
		}
	}

	/**
	 * 给现有 vertical LinearLayout 里的多行 {@code HORIZONTAL} 子 LinearLayout 统一设置列间间距：
	 * 所有 weight 子 View 的 {@code rightMargin} 设为规范间距（{@code gap_card_gap}），
	 * **每行最后一个可见的 weight 子 View `rightMargin=0`** —— 视觉上和 {@link #fill} 产的布局一样：
	 * 行内最右那张卡紧贴容器右边。
	 *
	 * 适用对象：调用方已把卡片在 XML 里手写成固定网格，而不是走 {@link #fill} 程序化构建。
	 *
	 * 行间垂直间距请用 {@link #applyStandardRowGap}。
	 */
	public static void applyStandardColumnGap(Context context, LinearLayout grid) {
		if (context == null || grid == null) return;
		int gapPx = gapPx(context);
		int rowCount = 0;
		int touched = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			if (!(child instanceof LinearLayout)) continue;
			LinearLayout row = (LinearLayout) child;
			if (row.getOrientation() != LinearLayout.HORIZONTAL) continue;
			rowCount++;
			// Only visible weighted children count, so a trailing GONE card does not keep the last
			// visible card off the right edge. It stays -1 when none is visible, and then every
			// weighted child gets the gap.
			int lastWeightIdx = -1;
			for (int j = 0; j < row.getChildCount(); j++) {
				View c = row.getChildAt(j);
				ViewGroup.LayoutParams lp = c.getLayoutParams();
				if (!(lp instanceof LinearLayout.LayoutParams)) continue;
				if (((LinearLayout.LayoutParams) lp).weight <= 0f) continue;
				if (c.getVisibility() != View.VISIBLE) continue;
				lastWeightIdx = j;
			}
			// Hidden weighted children still get margins. Only changed params are set again, which
			// avoids needless relayouts.
			for (int j = 0; j < row.getChildCount(); j++) {
				View c = row.getChildAt(j);
				ViewGroup.LayoutParams lp = c.getLayoutParams();
				if (!(lp instanceof LinearLayout.LayoutParams)) continue;
				LinearLayout.LayoutParams lll = (LinearLayout.LayoutParams) lp;
				if (lll.weight <= 0f) continue;
				int rightMargin = (j == lastWeightIdx) ? 0 : gapPx;
				if (lll.rightMargin != rightMargin) {
					lll.rightMargin = rightMargin;
					c.setLayoutParams(lll);
					touched++;
				}
			}
		}
		Log.i("TypeGridRows", "applyStandardColumnGap rows=" + rowCount + " touched=" + touched + " gapPx=" + gapPx);
	}

	/**
	 * 给 vertical LinearLayout 里的**直接子 LinearLayout**（网格的每一行）统一设置上下间距：
	 * 第一行 {@code topMargin=0}，后续行 {@code topMargin=gap_card_gap}，
	 * **{@code bottomMargin} 始终为 0**。
	 *
	 * 静默跳过非 LinearLayout 子项（如 TextView、剩余占位）。
	 */
	public static void applyStandardRowGap(Context context, LinearLayout grid) {
		if (context == null || grid == null) return;
		int gapPx = gapPx(context);
		int rowIdx = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			// Any LinearLayout child counts as a row, whatever its orientation. rowIdx counts only
			// rows, so leading non-row children do not take the zero top margin.
			if (!(child instanceof LinearLayout)) continue;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (!(lp instanceof LinearLayout.LayoutParams)) continue;
			LinearLayout.LayoutParams lll = (LinearLayout.LayoutParams) lp;
			int top = (rowIdx == 0) ? 0 : gapPx;
			int bottom = 0;
			if (lll.topMargin != top || lll.bottomMargin != bottom) {
				lll.topMargin = top;
				lll.bottomMargin = bottom;
				child.setLayoutParams(lll);
			}
			rowIdx++;
		}
		Log.i("TypeGridRows", "applyStandardRowGap rows=" + rowIdx + " gapPx=" + gapPx);
	}

	/** 统一从 dimen 取 gap_card_gap */
	private static int gapPx(Context context) {
		// Rounded to whole pixels, so every gap in a grid is the same size.
		return context.getResources().getDimensionPixelSize(R.dimen.gap_card_gap);
	}
}
