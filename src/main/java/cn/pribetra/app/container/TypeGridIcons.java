/*
 * Maps grid-tile titles to drawable ids for three scenes. byKeyword returns the icon of the first
 * rule in RULES, for that scene, whose keyword appears in the space-stripped title. When no
 * keyword matches, hashIndex picks a stable slot in the scene's pool from pool(). pick resolves a
 * single title this way. assign resolves a whole page in two passes that share a used[] array, so
 * keyword hits claim their icons before the other titles probe for free slots.
 */
package cn.pribetra.app.container;

import android.util.Log;

import cn.pribetra.app.R;

import java.util.List;

/**
 * 题库多类型网格的图标。
 *
 * 每个 tile 按它的【文字字面义】挑最贴切的插画。
 *
 * 规则：
 *   1. 先按标题里的关键词命中（有序表，具体词在前，泛指词在后）；
 *   2. 没命中的按【标题 hash】从同类【候选池】里取值 —— 同一个标题永远同一个图，
 *      列表滚动/刷新不跳变；{@link #assign} 还保证同页 tile 尽量不重复。
 */
public final class TypeGridIcons {

	/** 场景 */
	public static final String SCENE_QBANK = "qbank";
	/**
	 * Scenes are matched with equals against rule[0] and inside pool(). Any other value gets no
	 * keyword hits and falls back to the question-bank pool.
	 */
	public static final String SCENE_VIDEO = "video";
	public static final String SCENE_PICTURE = "picture";

	private TypeGridIcons() {}

	// ---- 候选池（按场景）----
	private static final int[] POOL_QBANK = {
		R.drawable.ic_qbtype_chapter,    // 章节/同步
		R.drawable.ic_qbtype_zhen,       // 真题
		R.drawable.ic_qbtype_mock,       // 模拟/模考
		R.drawable.ic_qbtype_yati,       // 押题
		R.drawable.ic_qbtype_yuce,       // 预测
		R.drawable.ic_qbtype_daily,      // 每日/通关
		R.drawable.ic_qbtype_dati,       // 大题/案例
		R.drawable.ic_qbtype_jianda,     // 简答/点题
		R.drawable.ic_qbtype_bishua,     // 必刷
		R.drawable.ic_qbtype_modi,       // 摸底/入学
		R.drawable.ic_qbtype_module,     // 模块/专项
		R.drawable.ic_qbtype_default     // 兜底
	};

	/**
	 * Array order is part of the mapping, because hashIndex and the probe in assign work on
	 * positions. Reordering, inserting or removing entries changes the icon shown for unmatched
	 * titles.
	 */
	private static final int[] POOL_VIDEO = {
		R.drawable.ic_vidtype_lecture,   // 精讲
		R.drawable.ic_vidtype_replay,    // 往期回放
		R.drawable.ic_vidtype_daily,      // 每日一讲
		R.drawable.ic_vidtype_interview, // 面试
		R.drawable.ic_vidtype_case,      // 案例
		R.drawable.ic_vidtype_aptitude,  // 职测能力
		R.drawable.ic_vidtype_book,      // 专业/教材/讲义
		R.drawable.ic_vidtype_foundation,// 基础/入门
		R.drawable.ic_vidtype_law,       // 法规/政策
		R.drawable.ic_vidtype_medical,   // 医护/临床/解剖/医药
		R.drawable.ic_vidtype_lightbulb, // 秒懂/趣学/动画
		R.drawable.ic_vidtype_mnemonic,  // 速记/口诀
		R.drawable.ic_vidtype_mindmap,    // 思维导图/框架
		R.drawable.ic_vidtype_supervise, // 督学/跟学
		R.drawable.ic_vidtype_practice,  // 实操/实训
		R.drawable.ic_vidtype_default     // 兜底
	};

	/**
	 * Several drawables here are shared with the video pool, but indexOf returns their position in
	 * this array, so they sit in different slots than in POOL_VIDEO.
	 */
	private static final int[] POOL_PICTURE = {
		R.drawable.ic_pictype_heal_v1,     // 解压/放松
		R.drawable.ic_pictype_drama_v1,    // 追剧/影视
		R.drawable.ic_pictype_quiz_v1,     // 刷题/通关
		R.drawable.ic_pictype_comic_v1,    // 漫画/岗位/公基
		R.drawable.ic_pictype_bulb_v1,     // 秒懂/趣学
		R.drawable.ic_pictype_cube,        // 3D/立体
		R.drawable.ic_pictype_relax,       // 放松
		R.drawable.ic_pictype_formula,     // 公式/万能/定理
		R.drawable.ic_pictype_pattern,     // 规律/命题/趋势
		R.drawable.ic_pictype_pitfall,     // 易错/避坑/陷阱
		R.drawable.ic_pictype_checklist,   // 清单/必考/考点
		R.drawable.ic_pictype_notes,        // 笔记/学霸/摘要
		R.drawable.ic_vidtype_mindmap,    // 思维导图/框架
		R.drawable.ic_vidtype_mnemonic,   // 速记/口诀
		R.drawable.ic_vidtype_book,       // 专业教材/知识内容
		R.drawable.ic_vidtype_daily,    // 每日一讲/打卡
		R.drawable.ic_vidtype_replay,     // 往期回放/重播
		R.drawable.ic_vidtype_supervise,  // 督学/监督
		R.drawable.ic_pictype_default     // 兜底
	};

	// 关键词规则（具体词在前、泛指词在后）：{ scene, iconRes, keyword... }
	private static final Object[][] RULES = {
		// ===== 题库 =====
		{ SCENE_QBANK, R.drawable.ic_qbtype_chapter,   "章节", "同步" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_zhen,      "真题", "全真" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_mock,      "模拟", "模考", "模拟试卷" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_yati,      "押题", "绝密" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_yuce,      "预测", "金卷" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_modi,      "摸底", "入学" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_module,    "模块", "专项", "练习" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_jianda,    "简答", "点题" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_dati,      "大题", "案例", "综应" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_bishua,    "必刷", "更多", "刷题" },
		{ SCENE_QBANK, R.drawable.ic_qbtype_daily,     "每日", "冲刺", "强化", "通关" },

		// ===== 视频 =====
		{ SCENE_VIDEO, R.drawable.ic_vidtype_interview, "面试", "答辩", "结构化" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_case,      "案例", "病案", "分析", "病例" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_replay,    "回放", "往期", "重播", "录播" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_daily,   "每日", "一讲", "打卡" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_aptitude, "职测", "能力", "测评", "测验" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_law,     "法规", "法条", "政策", "卫生法" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_medical, "医", "药", "护理", "临床", "疾病", "解剖", "诊断" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_foundation, "基础", "入门", "理论", "公共" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_mnemonic,   "速记", "口诀", "记忆", "背诵" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_mindmap,  "思维导图", "导图", "框架" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_lightbulb, "趣学", "秒懂", "动画", "图解" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_supervise, "督学", "监督", "跟学" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_practice,  "实操", "技能", "操作", "实训" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_book,     "专业", "教材", "讲义", "知识" },
		{ SCENE_VIDEO, R.drawable.ic_vidtype_lecture,  "精讲", "名师", "课程", "直播", "串讲" },

		// ===== 图片 =====
		{ SCENE_PICTURE, R.drawable.ic_pictype_heal_v1,     "治愈", "解压", "放松" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_comic_v1,    "漫剧", "漫画", "岗位", "公基", "临床", "医基", "职测", "综应" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_drama_v1,   "追剧", "影视", "剧场" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_quiz_v1,    "背题", "通关", "刷题" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_bulb_v1,    "秒懂", "趣学", "动画", "图解" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_cube,       "3D", "3d", "立体" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_formula,    "公式", "万能", "定理" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_pattern,    "规律", "命题", "趋势" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_pitfall,    "易错", "避坑", "陷阱", "错题" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_checklist,  "清单", "必考", "考点" },
		{ SCENE_PICTURE, R.drawable.ic_pictype_notes,      "笔记", "学霸", "摘要", "干货" },
		// 复用视频侧的图标
		{ SCENE_PICTURE, R.drawable.ic_vidtype_mnemonic,   "速记", "口诀", "记忆", "背诵" },
		{ SCENE_PICTURE, R.drawable.ic_vidtype_mindmap,    "思维导图", "导图", "框架" },
		{ SCENE_PICTURE, R.drawable.ic_vidtype_book,       "专业", "教材", "讲义", "知识", "内容" },
		{ SCENE_PICTURE, R.drawable.ic_vidtype_daily,      "每日", "一讲", "打卡" },
		{ SCENE_PICTURE, R.drawable.ic_vidtype_replay,     "回放", "往期", "重播" },
		{ SCENE_PICTURE, R.drawable.ic_vidtype_supervise,  "督学", "监督" },
	};

	// ==================== 查图 ====================

	/**
	 * 按单个标题就地解析（取值在候选池内，但不管同页撞值）。
	 * 列表场景请用 {@link #assign}——tile 多时，各自独立取值容易撞同一枚图。
	 */
	public static int pick(String scene, String title) {
		// Zero means no keyword matched, which relies on drawable ids being non-zero.
		int byWord = byKeyword(scene, title);
		if (byWord != 0) return byWord;
		int[] pool = pool(scene);
		// hashIndex keeps the index within the pool, but two different titles can still get the
		// same icon.
		return pool[hashIndex(title, pool.length)];
	}

	/**
	 * 为一页 tile 整体分配图标，尽量保证【同页各不相同】。
	 * <p>
	 * 先把关键词命中的标题占住自己的图；其余的在剩下的池里线性探测空位，池用完时才会重复。
	 * 多次进入同一页结果一致（探测是确定的），所以列表不抖。
	 */
	public static int[] assign(String scene, List<String> titles) {
		// A null list is treated as empty and yields a zero-length array.
		int n = (titles == null) ? 0 : titles.size();
		int[] out = new int[n];
		if (titles == null || titles.isEmpty()) return out;
		int[] pool = pool(scene);
		// used[] marks pool slots already taken on this page. Both passes share it, which keeps
		// icons distinct until the pool runs out.
		boolean[] used = new boolean[pool.length];
		// 第一遍：关键词命中的先占
		for (int i = 0; i < titles.size(); i++) {
			int byWord = byKeyword(scene, titles.get(i));
			if (byWord == 0) continue;
			int p = indexOf(pool, byWord);
			// A second title hitting an already claimed icon stays 0 here and probes in the second
			// pass. For example, in the question-bank scene "真题A" takes slot 1, and "真题B" later
			// starts at 1 and moves to slot 2 if that slot is free.
			if (p < 0 || used[p]) continue;
			used[p] = true;
			out[i] = pool[p];
		}
		// 第二遍：没占到的从关键词位或 hash 起线性探测空位
		for (int i = 0; i < titles.size(); i++) {
			// Entries set in the first pass are non-zero, so 0 marks a title that is still
			// unassigned.
			if (out[i] != 0) continue;
			String title = titles.get(i);
			int byWord = byKeyword(scene, title);
			// Math.max turns a -1 from indexOf into 0, so start is always a valid index.
			int start = byWord != 0
					? Math.max(indexOf(pool, byWord), 0)
					: hashIndex(title, pool.length);
			int slot = start;
			// The probe wraps modulo the pool length and checks each slot once. If every slot is
			// used, slot stays at start and that icon repeats.
			for (int step = 0; step < pool.length; step++) {
				int p = (start + step) % pool.length;
				if (!used[p]) { slot = p; break; }
			}
			used[slot] = true;
			out[i] = pool[slot];
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "" : ",").append("0x").append(Integer.toHexString(out[i]));
		}
		Log.i("TypeGridIcons", "scene=" + scene + " n=" + n + " icons=" + sb);
		return out;
	}

	/** 纯关键词命中（命中返回 iconRes，否则 0） */
	private static int byKeyword(String scene, String title) {
		if (title == null || title.isEmpty()) return 0;
		// Both ASCII spaces and the ideographic space U+3000 are removed, so a keyword broken up
		// by spacing still matches.
		String t = title.replace(" ", "").replace("\u3000", "").trim();
		if (t.isEmpty()) return 0;
		// Rules are tried top to bottom and the first hit wins. In the question-bank scene, "真题案例"
		// therefore gets the real-exam icon rather than the case icon listed later. scene must be
		// non-null because equals is called on it.
		for (Object[] rule : RULES) {
			if (!scene.equals(rule[0])) continue;
			int icon = (Integer) rule[1];
			for (int i = 2; i < rule.length; i++) {
				if (t.contains((String) rule[i])) return icon;
			}
		}
		return 0;
	}

	private static int hashIndex(String title, int len) {
		if (len <= 0) return 0;
		if (title == null || title.isEmpty()) return 0;
		// Masking the sign bit makes a negative hashCode non-negative before the modulo. For
		// example, -7 becomes 2147483641, which gives slot 1 in a 12-entry pool. String.hashCode
		// is defined by Java, so a title keeps its slot across runs.
		return (title.hashCode() & 0x7fffffff) % len;
	}

	private static int indexOf(int[] arr, int v) {
		// Zero stands for no icon, so it is reported as not found without scanning.
		if (v == 0) return -1;
		for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i;
		return -1;
	}

	/**
	 * Any scene other than video or picture, including null, uses the question-bank pool.
	 */
	private static int[] pool(String scene) {
		if (SCENE_VIDEO.equals(scene)) return POOL_VIDEO;
		if (SCENE_PICTURE.equals(scene)) return POOL_PICTURE;
		return POOL_QBANK;
	}
}
