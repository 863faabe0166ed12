/*
 * A filter that accepts every node it is shown, so the walk always goes on into children. While
 * the walk passes, it copies nodes into the spec it was built for: block enrolments into the block
 * list and id index, views into the view list, and each action node's entry into the splits and
 * the loader. Other node kinds get DefaultFilter's behaviour.
 */
package com.apptimize;

/** Fills a spec's blocks, views and entries while the spec is walked once. */
public class LoadCallback extends DefaultFilter {
    private final ExperimentSpec spec;
    private final ConfigLoader loader;

    public LoadCallback(ExperimentSpec spec, ConfigLoader loader) {
        this.spec = spec;
        this.loader = loader;
    }

    @Override
    public boolean accept(Enrollment node) {
        if (node instanceof BlockSpec) {
            BlockSpec block = (BlockSpec) node;
            spec.blocks.add(block);
            spec.blocksById.put(block.getId(), block);
        }
        return true;
    }

    @Override
    public boolean accept(ViewNode node) {
        spec.views.add(node);
        return true;
    }

    @Override
    public boolean accept(Constants node) {
        if (node instanceof ActionNode) {
            spec.splits.add(((ActionNode) node).getEntry());
            loader.add(((ActionNode) node).getEntry());
        }
        return true;
    }
}
