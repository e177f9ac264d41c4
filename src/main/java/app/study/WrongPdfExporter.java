/*
 * Lays out wrong-answer records as an A4-sized PDF (595 × 842 points) of numbered paper titles,
 * each with its wrong count, plus a closing total. The file is written into the app's external
 * files directory and offered through a share chooser. exportPdf returns the written file, or null
 * on any failure, and sharePdf takes that file.
 */
package app.study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class WrongPdfExporter {

    /**
     * Shortens text that is too wide by dropping one trailing character at a time until the rest
     * plus an ellipsis fits; null becomes "-". It stops at one character, so that character plus
     * the ellipsis is returned even if still too wide.
     */
    private static String fitText(String s, Paint paint, float maxWidth) {
        if (s == null) {
            return "-";
        }
        if (paint.measureText(s) <= maxWidth) {
            return s;
        }
        int cut = s.length();
        while (cut > 1 && paint.measureText(s.substring(0, cut) + "…") > maxWidth) {
            cut--;
        }
        return s.substring(0, cut) + "…";
    }

    /**
     * Returns null at once when there is nothing to export.
     */
    public static File exportPdf(Context context, List<ErrorExercisesBean> beans, String title) {
        if (context == null
                || beans == null
                || beans.isEmpty()) {
            return null;
        }
        PdfDocument pdf = new PdfDocument();
        final int pageW = 595;
        final int pageH = 842;
        final float margin = 40f;
        final float lineHeight = 20f;
        // Baseline limit 842 − 40 − 30 = 772; each row checks it before drawing and starts a new
        // page once y exceeds it.
        final float contentBottom = pageH - margin - 30f;
        try {
            Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(Color.BLACK);
            titlePaint.setTextSize(18f);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
            textPaint.setTextSize(12f);

            Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            subPaint.setColor(Color.rgb(0x88, 0x88, 0x88));
            subPaint.setTextSize(10f);

            String stamp;
            stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());

            int pageNum = 1;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create();
            PdfDocument.Page page = pdf.startPage(info);
            Canvas canvas = page.getCanvas();
            float y = margin + 18f;
            String heading = (null == title || title.trim().length() == 0) ? context.getString(R.string.copy_wrong_pdf_title) : title.trim();
            canvas.drawText(heading, margin, y, titlePaint);
            y += 20f;
            canvas.drawText(context.getString(R.string.copy_wrong_pdf_stamp, beans.size(),
                    stamp), margin, y, subPaint);
            y += 22f;

            // Rows sit 20 points apart. The first page's rows start at 100 (58 + 20 + 22) and fit
            // up to 760, so it holds 34. Later pages start at 58 and hold 36.
            int totalWrongSum = 0;
            int index = 0;
            for (ErrorExercisesBean b : beans) {
                // A null entry still gets a number, counts zero wrong answers and shows "-" as its
                // title.
                int wrong = (null == b) ? 0 : b.getIncorrectQuestionCount();
                totalWrongSum += wrong;

                String paperTitle;
                if (null == b || null == b.getTitle()) {
                    paperTitle = "-";
                } else {
                    paperTitle = b.getTitle();
                }

                if (y > contentBottom) {
                    pdf.finishPage(page);
                    pageNum++;
                    info = new PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create();
                    page = pdf.startPage(info);
                    canvas = page.getCanvas();
                    y = margin + 18f;
                }

                index++;
                // Title width is 595 − 80 − 56 = 459 points, leaving room for the count drawn at x
                // = 521.
                String line = index + ". " + fitText(paperTitle, textPaint, pageW - 2 * margin - 56f);
                canvas.drawText(line, margin, y, textPaint);
                canvas.drawText(context.getString(R.string.copy_wrong_pdf_qty, wrong),
                        pageW - margin - 34f, y, subPaint);
                y += lineHeight;
            }

            // The total line gets the same page-break check as the rows.
            if (y > contentBottom) {
                pdf.finishPage(page);
                pageNum++;
                info = new PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create();
                page = pdf.startPage(info);
                canvas = page.getCanvas();
                y = margin + 18f;
            }
            y += 6f;
            // The paper total includes null entries.
            canvas.drawText(context.getString(R.string.copy_wrong_pdf_sum, beans.size(), totalWrongSum),
                    margin, y, textPaint);

            pdf.finishPage(page);

            File dir = context.getExternalFilesDir(null);
            if (null == dir) {
                Log.w("WrongPdf", "external files dir unavailable; abort export");
                return null;
            }
            File outDir = new File(dir, "wrong_pdf");
            // A failed mkdirs is only logged; opening the stream then fails and the method returns
            // null.
            if (!outDir.exists() && !outDir.mkdirs()) {
                Log.w("WrongPdf", "mkdirs failed: " + outDir.getAbsolutePath());
            }
            // Names carry second-level timestamps, so two exports in the same second write to the
            // same file.
            String fileTs = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
            String outName = context.getString(R.string.copy_wrong_pdf_file_prefix) + "-" + fileTs + ".pdf";
            File out = new File(outDir, outName);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(out);
                pdf.writeTo(os);
                os.flush();
                Log.i("WrongPdf", "exported " + out.getAbsolutePath() + " bytes=" + out.length());
                return out;
            } catch (Throwable t) {
                Log.w("WrongPdf", "export failed: " + t);
                return null;
            } finally {
                try {
                    if (null != os) {
                        os.close();
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Throwable t) {
            Log.w("WrongPdf", "export failed: " + t);
            return null;
        } finally {
            // Closes the PdfDocument on every exit path, including the null returns after
            // rendering.
            pdf.close();
        }
    }

    /**
     * getUriForFile fails unless a provider with authority package name plus ".fileProvider"
     * covers the file's directory; that and any other failure is only logged.
     */
    public static void sharePdf(Activity activity, File pdf) {
        if (null == activity
                || null == pdf
                || !pdf.exists()) {
            return;
        }
        try {
            String authority = activity.getPackageName() + ".fileProvider";
            Uri uri = FileProvider.getUriForFile(activity, authority, pdf);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app picked in the chooser read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.copy_wrong_pdf_share)));
        } catch (Throwable t) {
            Log.w("WrongPdf", "share failed: " + t);
        }
    }
}
