package com.lorsavia.android.Whistler.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of sections, each a header row followed by the rows of the section's own adapter. Headers
 * come from getHeaderView and cannot be selected; everything else is handed on to the section's
 * adapter.
 */
abstract public class SectionAdapter extends BaseAdapter {
	/** View type of the header rows; the sections' own types follow it. */
	private static final int TYPE_SECTION_HEADER = 0;

	private final List<Section> sections = new ArrayList<Section>();

	/**
	 * Returns the header row for the section at index, or null for none.
	 */
	abstract protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0) {
				return section.caption;
			}
			// Each section takes its adapter's rows plus one header row. For example, sections of
			// 3 and 2 rows cover positions 0–3 and 4–6, and the headers are at 0 and 4.
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return section.adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Section section : sections) {
			total += section.adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Section section : sections) {
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types are shifted past the header type and past the types of the earlier
		// sections, so no two sections share a type number. Negative types such as
		// IGNORE_ITEM_VIEW_TYPE are passed on unshifted.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : sections) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				int type = section.adapter.getItemViewType(position - 1);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only header rows have type 0, since section types start at 1.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Section section : sections) {
			if (position == 0) {
				View header = getHeaderView(section.caption, sectionIndex, convertView, parent);
				// a section without a header still needs a row
				return header != null ? header : new View(parent.getContext());
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				// The list recycles views by type, so convertView was made for a row of this same
				// section type.
				return section.adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift when a section is added.
		return position;
	}

	static class Section {
		String caption;
		Adapter adapter;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}
}
