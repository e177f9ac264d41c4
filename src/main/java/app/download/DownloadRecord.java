/*
 * Download record entity on the ORM base class, with task type, status flags, file path, retry
 * count and last-modified time. The subTasks list is marked @Ignore.
 */
package app.download;

import com.arialyy.aria.orm.annotation.Ignore;

import java.util.List;

public class DownloadRecord extends com.arialyy.aria.orm.c_2 {
    // 任务类型
    public int taskType;

    // 多任务子项列表
    @Ignore
    public List<TaskItem> subTasks;

    public boolean completed = false;
    public boolean deleted = false;

    // 文件路径
    public String filePath;

    public int retryCount = 0;

    // 更新时间
    public long lastModified = 0;
}
