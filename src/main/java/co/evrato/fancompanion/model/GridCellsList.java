package co.evrato.fancompanion.model;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The grid's cells. LViS callbacks add and remove cells on worker threads while the UI reads and
 * iterates them, so every change makes a new copy and iterators see a fixed snapshot.
 */
public class GridCellsList<T extends GridCell> extends CopyOnWriteArrayList<T> {
}
