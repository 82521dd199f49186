package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Stand-in for StickyGridHeaders' {@code StickyGridHeadersSimpleAdapter}, kept beside the
 * replaced StickyGridHeadersGridView so this package no longer needs the served jar: an adapter
 * whose items carry a header id; a run of items with the same id forms a section under the view
 * getHeaderView gives for it (BrowseNetImageActivity's SortAdapter implements it).
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
