/*
 * Works in three steps. The pick button opens the system document picker, and onActivityResult
 * hands the picked URI to upload. upload copies the file into the cache directory, sends it as a
 * multipart request with the title and destination, and then opens DocConfirmActivity with the
 * returned questions as JSON. The status line reports each stage, and the request is held in a
 * CompositeDisposable that is cleared in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.doc2exam.Doc2ExamResp;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.RxSchedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a document into an exam paper: the user names the paper and picks a file, which is
 * uploaded; the questions made from it open on the confirm page.
 */
public class UploadDocActivity extends ThemedActivity {
    /**
     * Request code that lets onActivityResult recognise the picker's answer.
     */
    static final int REQ_PICK = 7301;
    /** Where the made paper goes: the user's own question bank. */
    static final String DESTINATION = "bank";

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText titleInput;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.upload_doc_title);
        titleInput = new EditText(this);
        titleInput.setHint(R.string.upload_doc_name_hint);
        column.addView(titleInput);
        ScreenViews.button(column, getString(R.string.upload_doc_pick), v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_PICK));
        statusText = ScreenViews.text(column, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an intent without a URI does nothing.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        upload(data.getData());
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    void upload(Uri uri) {
        // getName keeps only the part after the last slash, so a segment such as "Docs/notes.pdf"
        // gives "notes.pdf"; with no segment the name is "document".
        String name = uri.getLastPathSegment() == null ? "document" : new File(uri.getLastPathSegment()).getName();
        // The content is copied to a local file because the request body is built from a File, not
        // from the URI.
        File copy = new File(getCacheDir(), "upload_" + name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            // Any failure to open, read or write the file shows the failure text and stops before
            // a request is made.
            statusText.setText(R.string.upload_doc_failed);
            return;
        }
        String typed = titleInput.getText().toString().trim();
        // A blank title field falls back to the file name.
        final String title = typed.isEmpty() ? name : typed;
        MediaType plain = MediaType.parse("text/plain");
        // The file goes in a part named "file" under its original name; the title and destination
        // travel as separate text parts.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", name,
                RequestBody.create(MediaType.parse("application/octet-stream"), copy));
        statusText.setText(R.string.upload_doc_working);
        ApiClients.getIpService().uploadDoc2Exam(part, RequestBody.create(plain, title), RequestBody.create(plain, DESTINATION))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<Doc2ExamResp>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onNext(Doc2ExamResp resp) {
                        // A nonzero code, missing data or missing questions all count as failure,
                        // which is shown with the server's message when one was given.
                        if (resp == null || resp.code != 0 || resp.data == null || resp.data.questions == null) {
                            statusText.setText(resp != null && resp.msg != null ? resp.msg : getString(R.string.upload_doc_failed));
                            return;
                        }
                        statusText.setText("");
                        // The server's title takes precedence over the typed one when present.
                        String paperTitle = resp.data.title != null ? resp.data.title : title;
                        DocConfirmActivity.start(UploadDocActivity.this, paperTitle, new Gson().toJson(resp.data.questions), name);
                    }
                    @Override public void onError(Throwable e) { statusText.setText(R.string.upload_doc_failed); }
                    @Override public void onComplete() { }
                });
    }
}
