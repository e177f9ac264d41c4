package cn.pribetra.app.container;

/**
 * 容器调度：把区块的容器类型归到宿主的三种画法。
 * 未配置（GENERIC）与 portal 走场景格子；note-* 走手帐画布；其余类型走通用列表。
 */
public final class ContainerDispatcher {

    public enum Mode { SCENE_GRID, LIST, NOTE_CANVAS }

    private ContainerDispatcher() {}

    public static Mode modeOf(ContainerRegistry type) {
        if (type == null) return Mode.SCENE_GRID;
        switch (type) {
            case GENERIC:
            case PORTAL:
                return Mode.SCENE_GRID;
            case NOTE_PAPER:
            case NOTE_TEXT:
            case NOTE_GRAPHIC:
            case NOTE_PROP:
                return Mode.NOTE_CANVAS;
            default:
                return Mode.LIST;
        }
    }
}
