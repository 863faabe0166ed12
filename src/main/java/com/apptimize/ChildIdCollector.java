/*
 * Builds the binding nodes for the children of one view group, which it holds only weakly. The
 * constructor rejects groups that ViewTypeHelper does not support. collectChildren walks the
 * children in index order and asks the view tracker which ones qualify. For each qualifying child
 * it gets a position by calling a method on the parent through reflection, then has the tracker
 * wrap the child into a node with that position.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects binding nodes for the children of a view group.
 */
public class ChildIdCollector extends ViewBinder {
	private final static String tag = ChildIdCollector.class.getSimpleName();
	private final static String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	/**
	 * Weak, so this collector does not keep the view group alive; once it is collected,
	 * collectChildren returns an empty list.
	 */
	private final WeakReference<ViewGroup> parentRef;
	private final ViewTracker itemFactory;
	/**
	 * Resolved on first use against the parent's class, then reused for every later child.
	 */
	private Method idMethod = null;

	// Each character is XORed with a repeating five-value key
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			// The key cycles with the index, so index 7 uses the key for 7 % 5 = 2, which is 48.
			switch (i % 5) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ChildIdCollector(final ViewGroup parent, final ExperimentNode node, final Integer id, final ViewTracker viewTracker) {
		super(parent, node, id, viewTracker);

		if (!ViewTypeHelper.isSupported(parent)) {
			throw new IllegalArgumentException(strings[0]);
		}

		parentRef = new WeakReference<ViewGroup>(parent);
		itemFactory = viewTracker;
	}

	@Override
	protected List<BindingNode> collectChildren() {
		// Read once, so every child in this pass sees the same value.
		final boolean suppressWrap = ViewTracker.suppressWrap;
		final List<BindingNode> children = new ArrayList<BindingNode>();

		final ViewGroup parent = parentRef.get();
		if (parent == null) {
			return children;
		}
		final int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = parent.getChildAt(i);

			// When suppressWrap is set, the child is wrapped even if the tracker would skip it.
			if (itemFactory.isNotTargetView(child) || suppressWrap) {
				try {
					// Look up the child id method once, falling back to the second name
					if (idMethod == null) {
						try {
							idMethod = parent.getClass().getMethod(strings[3], View.class);
						} catch (final NoSuchMethodException e) {
							// If neither name resolves, idMethod stays null and the lookup is
							// retried for the next child.
							idMethod = parent.getClass().getMethod(strings[5], View.class);
						}
					}
					// The reflective result is cast to Integer and unboxed.
					final int position = (Integer) idMethod.invoke(parent, child);

					final BindingNode childViewFacade = itemFactory.attachAdapterWrapper(child, this, position);
					children.add(childViewFacade);
				} catch (IllegalAccessException e) {
					Logger.error(tag, strings[1], e);
				} catch (InvocationTargetException e) {
					Logger.error(tag, strings[4], e);
				} catch (final NoSuchMethodException e) {
					Logger.warn(tag, strings[2]);
				}
			}

			// With suppressWrap set, the loop stops after index 0, so at most one child is
			// handled.
			if (suppressWrap) {
				break;
			}
		}
		return children;
	}
}
