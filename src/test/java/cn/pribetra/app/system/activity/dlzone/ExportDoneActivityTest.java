/*
 * Exercises the export result screen through its startExport launcher. Each test writes a
 * 2048-byte file, starts the screen from a bare host activity, and then builds the screen from the
 * intent the host recorded. One test passes an absolute path and checks the file name shown, then
 * launches with no extras and expects the screen to finish. Another passes a display path under
 * the localized Download folder and checks the size and folder labels. The last puts the public
 * Download folder inside external storage and checks that the open control hands a PDF viewer a
 * content URI.
 */
package cn.pribetra.app.system.activity.dlzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The export result page shows the exported file; without a path it closes at once. */
@RunWith(RobolectricTestRunner.class)
public class ExportDoneActivityTest {

    @Test
    public void showsTheExportedFileOrClosesWithoutOne() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The file sits in the host's cache directory, so the absolute-path case needs no storage
        // setup.
        File pdf = new File(host.getCacheDir(), "基础护理讲义.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(new byte[2048]);
        }
        ExportDoneActivity.startExport(host, pdf.getAbsolutePath(), "doc", "", false);
        // startExport only starts an intent, and the shadow returns that intent so the screen is
        // built with exactly those extras.
        Intent started = shadowOf(host).getNextStartedActivity();
        ExportDoneActivity done = Robolectric.buildActivity(ExportDoneActivity.class, started).setup().get();
        assertEquals("基础护理讲义.pdf", ((TextView) done.findViewById(R.id.tv_done_file)).getText().toString());

        // A plain intent with no extras stands for a launch without any path.
        ExportDoneActivity empty = Robolectric.buildActivity(ExportDoneActivity.class,
                new Intent(host, ExportDoneActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void findsTheExportInTheFolderTheExporterWritesTo() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The file must really exist under the public Downloads directory, because the screen
        // resolves the display path to that folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "医护之家");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "口诀.pdf"))) {
            // 2048 bytes / 1024 = 2, which matches the "2 KB" the size label is expected to show.
            out.write(new byte[2048]);
        }
        // The exporter hands on the display path it returns.
        ExportDoneActivity.startExport(host, "下载/医护之家/口诀.pdf", "koujue", "", false);
        ExportDoneActivity done = Robolectric.buildActivity(ExportDoneActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("2 KB", ((TextView) done.findViewById(R.id.tv_done_size)).getText().toString());
        // The display path's localized folder name comes back as the on-disk folder, Download,
        // with the file name dropped and a trailing slash kept.
        assertEquals("Download/医护之家/", ((TextView) done.findViewById(R.id.tv_done_path)).getText().toString());
    }

    @Test
    public void openPdfHandsTheViewerAContentUri() throws Exception {
        // As on a device, the public Download folder lies in the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "医护之家");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "讲义.pdf"))) {
            out.write(new byte[2048]);
        }
        // The same display-path form the exporter passes is used, so the screen must map it to the
        // real file before it can build a URI.
        ExportDoneActivity.startExport(host, "下载/医护之家/讲义.pdf", "doc", "", false);
        ExportDoneActivity done = Robolectric.buildActivity(ExportDoneActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The click starts a viewer intent from the screen itself, and that intent is read from
        // the screen's shadow.
        done.findViewById(R.id.tv_done_open).performClick();
        Intent view = shadowOf(done).getNextStartedActivity();
        // A content scheme rather than a file scheme matters because file URIs handed to other
        // apps throw on recent Android versions.
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
    }
}
