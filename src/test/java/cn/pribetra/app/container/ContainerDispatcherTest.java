/*
 * Maps container type codes to the drawing mode a block gets. A null code and "portal" keep the
 * scene grid, "note-text" gets the note canvas, and "list" and "report" get a list.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which drawing a block's container type gets on the question bank, practice and note screens. */
public class ContainerDispatcherTest {

    @Test
    public void unconfiguredAndPortalBlocksKeepTheGridNotesGetTheCanvasTheRestAList() {
        // A null code still resolves through fromCode and lands on the grid, like an unconfigured
        // block.
        assertEquals(ContainerDispatcher.Mode.SCENE_GRID, ContainerDispatcher.modeOf(ContainerRegistry.fromCode(null)));
        assertEquals(ContainerDispatcher.Mode.SCENE_GRID, ContainerDispatcher.modeOf(ContainerRegistry.fromCode("portal")));
        assertEquals(ContainerDispatcher.Mode.NOTE_CANVAS, ContainerDispatcher.modeOf(ContainerRegistry.fromCode("note-text")));
        assertEquals(ContainerDispatcher.Mode.LIST, ContainerDispatcher.modeOf(ContainerRegistry.fromCode("list")));
        assertEquals(ContainerDispatcher.Mode.LIST, ContainerDispatcher.modeOf(ContainerRegistry.fromCode("report")));
    }
}
