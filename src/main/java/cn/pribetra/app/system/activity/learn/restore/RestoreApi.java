/*
 * Static calls to the AI service for restoring an exam paper. uploadPaper sends a file as
 * multipart, turns the returned blocks into client Blocks, picks a title with the isQuestionTitle
 * heuristic, saves any returned PDF, and reports through Cb. restoreAndRender posts the edited
 * paper as JSON and saves the re-rendered PDF into that same paper. Both mark failures with their
 * own error codes, and uploadPaper records progress in paper.state.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.content.Context;
import android.util.Base64;

import cn.pribetra.app.entity.aitools.AiResp;

import network.AiServiceProvider;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class RestoreApi {

    /**
     * Only the first block typed "title" is examined. If it is blank or looks like a real paper
     * title, nothing changes; otherwise it is retyped "stem" and true is returned.
     */
    private static boolean markTitleAsStem(List<RestorePaperState.Block> blocks) {
        for (RestorePaperState.Block b : blocks) {
            if (!"title".equals(b.type)) continue;
            if (b.text == null || b.text.trim().length() == 0) break;
            // 像真正的试卷标题则保留
            if (isQuestionTitle(b.text.trim())) break;
            b.type = "stem";
            return true;
        }
        return false;
    }

    /** 至少得有一段非空文字 */
    private static boolean hasText(List<RestorePaperState.Block> blocks) {
        if (blocks == null) return false;
        for (RestorePaperState.Block b : blocks) {
            if (b.text != null && b.text.trim().length() > 0) return true;
        }
        return false;
    }

    /**
     * 判断一个候选文本像不像「真正的试卷标题」：满足任一排除条件即判为否。
     */
    private static Pattern KEYWORD_PATTERN = Pattern.compile(
        "试卷|考卷|考试|测试|测验|练习|单元|模拟|期中|期末|月考|专题|复习|语文|数学|英语"
            + "|物理|化学|生物|历史|地理|政治|科学|道法|第一单元|第二单元|第三单元|第四单元"
            + "|第五单元|第六单元|第七单元|第八单元");

    /**
     * Rejection checks run in order, and the keyword test comes last. For example, "期末数学试卷" passes
     * (6 chars, no punctuation, contains 期末), while "一、选择题" fails as a numbered heading and "1.
     * 数学试卷" fails as well.
     */
    private static boolean isQuestionTitle(String s) {
        if (s.length() == 0 || s.length() > 24) return false;              // 长度闸口
        if (s.matches(".*[。，？！；、].*")) return false;                  // 含标点
        // Covers ASCII digits, full-width digits and Chinese numerals followed by a list
        // separator.
        if (s.matches("^\\s*[0-9０-９一二三四五六七八九十]+\\s*[.、．)）].*")) return false; // 序号开头
        if (s.matches("^\\s*[A-Za-zＡ-Ｚａ-ｚ]\\s*[.、．)）].*")) return false;        // 字母序号开头
        if (s.matches("^[0-9０-９\\s]+$")) return false;                    // 纯数字角码
        if (s.length() < 3) return false;                                   // 至少 3 个字
        return KEYWORD_PATTERN.matcher(s).find();                          // 必须含关键词
    }

    /**
     * Null input gives an empty list and null items are skipped; a missing type becomes "stem" and
     * missing text becomes "".
     */
    public static List<RestorePaperState.Block> toBlocks(List<AiResp.BlockItem> items) {
        List<RestorePaperState.Block> out = new ArrayList<>();
        if (items == null) return out;
        for (AiResp.BlockItem it : items) {
            if (it == null) continue;
            RestorePaperState.Block b = new RestorePaperState.Block();
            b.type = it.t != null ? it.t : "stem";
            b.text = it.text != null ? it.text : "";
            b.line = it.line;
            out.add(b);
        }
        return out;
    }

    /**
     * Scans only non-blank blocks typed "title", and the first one that passes isQuestionTitle is
     * returned.
     */
    private static String findTitle(List<RestorePaperState.Block> blocks) {
        String first = "";
        for (RestorePaperState.Block b : blocks) {
            if (!"title".equals(b.type) || b.text == null) continue;
            String t = b.text.trim();
            if (t.length() == 0) continue;
            if (first.length() == 0) first = t;
            if (isQuestionTitle(t)) return t;       // 第一个"像试卷标题"的候选胜出
        }
        // 没有"像试卷标题"的候选，宁可空，别编一个
        return isQuestionTitle(first) ? first : "";
    }

    /**
     * On success the same paper object is updated in place and passed to onOk. E-1100 marks an
     * unusable response, E-1101 a decode or save failure, and E-1102 a transport error.
     */
    public static void restoreAndRender(final Context ctx, final RestorePaperState paper,
                                        final Cb cb) {
        // 把当前内容发给服务端，重新排版出 PDF
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                paper.toJson().toString());
        AiServiceProvider.getAiService().restoreRender(body)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(AiResp r) {
                        // A response without pdfBase64 is treated as a failure, because this call
                        // exists to get a PDF back.
                        if (r == null || r.code != 0 || r.data == null || r.data.pdfBase64 == null) {
                            cb.onErr(r != null && r.msg != null ? r.msg : "重排失败", "E-1100");
                            return;
                        }
                        try {
                            paper.pdfFile = savePdf(ctx, Base64.decode(r.data.pdfBase64, Base64.DEFAULT));
                            // A pageCount of zero or less keeps the previous layoutVersion.
                            paper.layoutVersion = r.data.pageCount > 0 ? r.data.pageCount : paper.layoutVersion;
                            paper.enabled = false;
                            cb.onOk(paper);
                        } catch (Exception e) {
                            cb.onErr("重排出错：" + e.getMessage(), "E-1101");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cb.onErr(e != null && e.getMessage() != null ? e.getMessage() : "网络异常",
                                "E-1102");
                    }

                    @Override public void onComplete() {}
                });
    }

    /**
     * Marks the paper "running" and stamps startTime before sending. Success returns a new
     * RestorePaperState that copies id, uri and thumbnail; failure paths set the original paper to
     * "fail".
     */
    public static void uploadPaper(final Context ctx, File file, final RestorePaperState paper,
                                   final Cb cb) {
        // 以 multipart 上传文件，字段名 file
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), reqBody);

        // 状态：上传即 running
        paper.state = "running";
        paper.startTime = System.currentTimeMillis();

        AiServiceProvider.getAiService().restorePaper(part)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(AiResp r) {
                        if (r == null || r.code != 0 || r.data == null) {
                            paper.state = "fail";
                            cb.onErr(r != null && r.msg != null ? r.msg : "还原失败，请重试", "E-1000");
                            return;
                        }
                        try {
                            // 把返回的 blocks 转成客户端 Block 列表
                            RestorePaperState fresh = new RestorePaperState();
                            fresh.id = paper.id;
                            fresh.uri = paper.uri;
                            fresh.thumbnail = paper.thumbnail;
                            fresh.blocks = toBlocks(r.data.blocks);
                            fresh.layoutVersion = r.data.pageCount;
                            fresh.exportState = r.data.nLines;
                            fresh.gridSize = r.data.figs;
                            fresh.lastError = r.data.engine;
                            // 从 blocks 中抽取标题
                            fresh.title = findTitle(fresh.blocks);
                            // 记录还原耗时（毫秒）
                            fresh.endTime = System.currentTimeMillis() - paper.startTime;

                            // 没有可信标题时，把首个标题块降级为正文
                            if (fresh.title.length() == 0 && markTitleAsStem(fresh.blocks)) {
                                fresh.enabled = true;
                            }

                            // 保存 PDF 到还原目录
                            if (r.data.pdfBase64 != null && r.data.pdfBase64.length() > 0) {
                                File pdf = savePdf(ctx, Base64.decode(r.data.pdfBase64, Base64.DEFAULT));
                                fresh.pdfFile = pdf;
                            }

                            // 服务端标记为空或没有文字，视为失败
                            if (r.data.empty || !hasText(fresh.blocks)) {
                                paper.state = "fail";
                                cb.onErr("这张图里没读到试卷文字，换一张做过题的卷面照片试试", "E-2103");
                                return;
                            }

                            // Only the returned copy gets "ok"; the original paper keeps its
                            // "running" state.
                            fresh.state = "ok";
                            cb.onOk(fresh);
                        } catch (Exception e) {
                            // Exceptions from Base64 decoding or writing the file land here as
                            // E-1001.
                            paper.state = "fail";
                            cb.onErr("结果解析失败：" + e.getMessage(), "E-1001");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        paper.state = "fail";
                        cb.onErr(e != null && e.getMessage() != null ? e.getMessage() : "网络异常", "E-1002");
                    }

                    @Override public void onComplete() {}
                });
    }

    /**
     * onOk receives the same object in restoreAndRender and a new one in uploadPaper; onErr
     * receives a message and a code string.
     */
    public interface Cb {
        void onOk(RestorePaperState updated);
        void onErr(String msg, String code);
    }

    /**
     * A timestamped name gives each call its own file in the restore directory; write errors
     * propagate to the caller's catch.
     */
    private static File savePdf(Context ctx, byte[] data) throws Exception {
        File dir = RestorePaperStore.getRestoreDir(ctx);
        File out = new File(dir, "blank-" + System.currentTimeMillis() + ".pdf");
        FileOutputStream fos = new FileOutputStream(out);
        fos.write(data); fos.close();
        return out;
    }
}
