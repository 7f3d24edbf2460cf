/*
 * Renders each Item as a row_category row whose label shows the item's title and carries the
 * item's value as the view tag, so the value can be read back from the clicked view. A new row is
 * inflated for every position, and convertView is never reused.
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

public class CategoryRowAdapter extends ArrayAdapter<Item>
{
  private final Context context;
  private final ArrayList<Item> itemsArrayList;

  public CategoryRowAdapter(Context context, ArrayList<Item> itemsArrayList) {

    super(context, R.layout.row_category, itemsArrayList);

    this.context = context;
    this.itemsArrayList = itemsArrayList;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // 1. Create inflater
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // 2. Get rowView from inflater

    View rowView = inflater.inflate(R.layout.row_category, parent, false);

    // 3. Get the title view from the rowView

    TextView titleView = (TextView) rowView.findViewById(R.id.label);

    // 4. Set the text for textView
    titleView.setText(itemsArrayList.get(position).getTitle());
    titleView.setTag(itemsArrayList.get(position).getValue());


    // 5. return rowView
    return rowView;
  }
}
