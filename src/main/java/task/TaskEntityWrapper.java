/*
 * ORM wrapper type that carries one DownloadRecord through its public field marked @One.
 */
package task;

import app.download.DownloadRecord;

import com.arialyy.aria.orm.annotation.One;
import com.arialyy.aria.orm.annotation.Wrapper;

@Wrapper
public class TaskEntityWrapper extends com.arialyy.aria.orm.a_2 {
    @One
    public DownloadRecord record;
}
