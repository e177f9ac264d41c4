/*
 * Base for task wrappers. It holds one TaskEntity given at construction, a request type that
 * defaults to 1, a configuration registry and state flags, and it leaves building the TaskHelper
 * to subclasses through createHelper. Size and progress calls go straight to the entity, so their
 * changes show through getEntity.
 */
package task;

import app.download.ComponentRegistry;

import com.arialyy.aria.core.wrapper.ITaskWrapper;

import entity.TaskEntity;
import helper.TaskHelper;
import taskrecord.TaskRecordData;

public abstract class AbstractTaskWrapper<ENTITY extends TaskEntity> implements ITaskWrapper {

    private boolean cancelled = false;
    private boolean       running       = false;
    private ENTITY        entity;
    private int           requestType   = 1;
    private boolean       interrupted   = false;
    private boolean       persistent    = true;
    private ComponentRegistry options       = new ComponentRegistry();
    private boolean       stopped       = false;

    public AbstractTaskWrapper(ENTITY entity) {
        this.entity = entity;
    }

    @Override
    public ENTITY getEntity() {
        return entity;
    }

    /**
     * 创建任务助手，子类必须实现该方法
     *
     * @return TaskHelper
     */
    public abstract TaskHelper createHelper();

    /**
     * Returns no record here, so callers must allow null unless a subclass overrides this method.
     */
    public TaskRecordData getRecord() {
        return null;
    }

    /**
     * 获取配置，为空时重新创建
     *
     * @return {@link ComponentRegistry}
     */
    public ComponentRegistry getOptions() {
        // Once created, the same registry is returned on every call.
        if (options == null) {
            options = new ComponentRegistry();
        }
        return options;
    }

    public int getEntitySize() {
        // Reads the entity, so a wrapper built with a null entity throws NullPointerException
        // here.
        return getEntity().getSize();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setEntityProgress(int progress) {
        entity.setProgress(progress);
    }
}
