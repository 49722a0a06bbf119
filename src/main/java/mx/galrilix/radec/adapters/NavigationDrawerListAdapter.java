/*
 * Fills the navigation drawer with one row per title string, pairing each row with the icon at the
 * same index of the menu_icons resource array.
 */
package mx.galrilix.radec.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mx.galrilix.radec.R;

public class NavigationDrawerListAdapter extends ArrayAdapter<String> {
	public NavigationDrawerListAdapter(Context context, String[] listData) {
		super(context, 0, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String item = getItem(position);

		// A row is inflated once; its icon and title are set on every bind, since a recycled row
		// showed another position.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_navigation_item, parent, false);
		TextView titleLabel = (TextView) convertView
				.findViewById(R.id.product_grid_item_sku_textview);
		ImageView menuIcon = (ImageView) convertView
				.findViewById(R.id.favorite_list_item_checkbox);
		// The icon array is read from resources on every bind and recycled right after, since a
		// TypedArray must be released once read; an entry that is not a resource resolves to 0.
		TypedArray menuIcons = convertView.getResources()
				.obtainTypedArray(R.array.menu_icons);
		int[] icons = new int[menuIcons.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = menuIcons.getResourceId(i, 0);
		}
		menuIcons.recycle();
		// The position indexes the icon array directly, so menu_icons needs at least as many
		// entries as there are titles; position 5 with four icons throws.
		menuIcon.setImageResource(icons[position]);
		titleLabel.setText(item);
		return convertView;
	}
}
