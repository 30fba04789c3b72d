/*
 * Turns an array of title strings and a matching array of icon resource ids into navigation drawer
 * rows. Each title carries its own formatting: text after a tab becomes a smaller sub title, a
 * leading '*' gives a white background with bold black text, and a leading '!' greys the row and
 * makes isEnabled report it as not selectable. An icon id of -1 marks a row with no icon and no
 * borders. Rows with an icon are shown in upper case with borders and use the sub-option size.
 * Both arrays are indexed by the same position.
 */
package uk.co.elsavel.free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.Locale;

public class DrawerMenuListAdapter extends BaseAdapter {
	
	private Context context;
	private String[]  mTitles;
	private int[] mIcons;
	
	LayoutInflater inflater;

	

	public DrawerMenuListAdapter(Context context, String[] titles, int[] icons) {
		this.context = context;
		this.mTitles = titles;
		this.mIcons = icons;

	}

	@Override
	public int getCount() {
		// The count comes from the titles alone, so the icons array must be at least as long.
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int icon = mIcons[position];
		boolean hasIcon = icon != -1;
		

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View itemView = inflater.inflate(R.layout.drawer_list_item, parent,
				false);

		LinearLayout borderTop = (LinearLayout)itemView.findViewById(R.id.drawer_item_border_top);
		LinearLayout borderBottom = (LinearLayout)itemView.findViewById(R.id.drawer_item_border_bottom);
		if(hasIcon) {
			borderTop.setVisibility(View.VISIBLE);		
			// The last row in the list drops its bottom border.
			borderBottom.setVisibility(position == (mTitles.length - 1)? View.GONE : View.VISIBLE);
		} else {
			borderTop.setVisibility(View.GONE);
			borderBottom.setVisibility(View.GONE);
		}
		
		
		String subTitle = null;
		String title = mTitles[position];

		// Split out menu item sub title
		int tabIndex = title.indexOf('\t');
		// For example, "Settings\tOn" gives the title "Settings" and the sub title "On".
		if (tabIndex != -1) {
			subTitle = title.substring(tabIndex + 1);
			title = title.substring(0, tabIndex);
		}

		// The marker is checked after the sub title has been split off.
		boolean backgroundSet = title.startsWith("*");
		if (backgroundSet) {
			itemView.setBackgroundColor(Color.WHITE);
		}

		TextView titleView = (TextView) itemView.findViewById(R.id.item_title);
		TextView subTitleView = (TextView) itemView.findViewById(R.id.item_sub_title);

		// A title can start with only one of '*' or '!'. The marker is removed before display when
		// it is present, and a plain title is left whole.
		boolean enabled = !title.startsWith("!");
		if (enabled) {
			if (backgroundSet) {
				title = title.substring(1);
				titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
			} else {
				titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
			}
		} else {
			LinearLayout drawerLayout = (LinearLayout)itemView.findViewById(R.id.drawer_layout);
			// 0x3FFFFFFF is translucent white laid over the row's layout.
			drawerLayout.setBackgroundColor(0x3FFFFFFF);
			title = title.substring(1);
			titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
		}
		
		// Enabled text is black on the white '*' background and white otherwise; disabled titles
		// are mid grey.
		titleView.setTextColor(enabled ? (backgroundSet ? Color.BLACK : Color.WHITE) : 0xFF7F7F7F);
		subTitleView.setTextColor(enabled ? 0xFF7F7F7F : 0xFF3F3F3F);

		if(hasIcon){
			title = title.toUpperCase(Locale.getDefault());
		} 
		
		titleView.setText(title);
		if (subTitle != null) {
			subTitleView.setText(subTitle);
			subTitleView.setVisibility(View.VISIBLE);
		} else {
			subTitleView.setVisibility(View.GONE);
		}
		
		Resources res = context.getResources();
		// One dimension serves as both the vertical margin and the text size in pixels; the sub
		// title text uses three quarters of it.
		int padding = res.getDimensionPixelSize(hasIcon ? R.dimen.drawer_menu_sub_option : R.dimen.drawer_menu_main_option);
		
		LayoutParams params = (LayoutParams) titleView.getLayoutParams();
		if (subTitle == null) {
			// Without a sub title, the title takes both the top and bottom margin. With one, the
			// bottom margin moves to the sub title below it.
			params.setMargins(params.leftMargin, padding, 0, padding);
		} else {
			params.setMargins(params.leftMargin, padding, 0, 0);
		}
		
		titleView.setLayoutParams(params);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);
		
		if (subTitle != null) {
			LayoutParams subParams = (LayoutParams) subTitleView.getLayoutParams();
			subParams.setMargins(params.leftMargin, 0, 0, padding);
			subTitleView.setLayoutParams(subParams);
			subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * 0.75f);
		}
		
		ImageView imgIcon = (ImageView) itemView.findViewById(R.id.item_icon);		
		if (hasIcon) {
			imgIcon.setVisibility(View.VISIBLE);
			imgIcon.setImageResource(mIcons[position]);
		} else {
			imgIcon.setVisibility(View.GONE);
		}
		
		return itemView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Reads the '!' marker from the raw title string, matching the greyed look chosen in
		// getView.
		return mTitles[position].charAt(0) != '!';
	}

}
