/*
 * Shows survey Items as rows of the row_survey layout, writing each item's title into the label
 * view. The item's value rides on that view as its tag.
 */
package co.fendezo.pocketsurvey.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.fendezo.pocketsurvey.Item;
import co.fendezo.pocketsurvey.R;

import java.util.ArrayList;

public class SurveyRowAdapter extends ArrayAdapter<Item> {
	private final Context context;
	private final ArrayList<Item> itemsArrayList;

	public SurveyRowAdapter(Context context, ArrayList<Item> itemsArrayList) {

		super(context, R.layout.row_survey, itemsArrayList);

		this.context = context;
		this.itemsArrayList = itemsArrayList;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2. Get rowView from inflater

		View rowView = inflater.inflate(R.layout.row_survey, parent, false);

		// 3. Get the title view from the rowView

		TextView titleView = (TextView) rowView.findViewById(R.id.label);

		// 4. Set the text and tag for textView 
		// 5. return rowView

		titleView.setText(itemsArrayList.get(position).getTitle());
		// The tag carries the item's value, not its position, so listeners can read the selected
		// value straight from the clicked label.
		titleView.setTag(itemsArrayList.get(position).getValue());

		return rowView;
	}

}
