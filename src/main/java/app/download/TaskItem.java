/*
 * Sub-task entity holding a URL, an enabled flag, an index, a size and a status.
 */
package app.download;

public class TaskItem extends com.arialyy.aria.orm.c_2 {
    public String url;
    public boolean enabled = false;
    public int index = 0;
    public long size = 0;
    public int status = 0;
}
