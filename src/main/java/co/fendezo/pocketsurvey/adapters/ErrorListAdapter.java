/*
 * Renders one row per TblQuestions entry in the error list: the title of the question's tab,
 * looked up by its tab id, and the question title after an asterisk. Rows are reused when the list
 * offers one.
 */
package co.fendezo.pocketsurvey.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblTabs;

import java.util.ArrayList;

public class ErrorListAdapter extends ArrayAdapter
{
  public Context context;
  public int layoutResourceId;
  public ArrayList<TblQuestions> lstQuestions;

  public ErrorListAdapter (Context context, int layoutResourceId, ArrayList<TblQuestions> lstQuestions)
  {
    super(context, layoutResourceId, lstQuestions);
    this.context = context;
    this.layoutResourceId = layoutResourceId;
    this.lstQuestions = lstQuestions;
  }

  /**
   * Overwritten on every getView call, so it holds no state between rows.
   */
  TblTabs tab;

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    if(v == null)
    {
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
      v = inflater.inflate(layoutResourceId, parent, false);
    }

    final TblQuestions question = lstQuestions.get(position);
    TextView tabTitle = (TextView) v.findViewById(R.id.lblTabNo);
    tab = new TblTabs();
    // The tab is looked up again each time a row is drawn, including when a row is redrawn during
    // scrolling.
    tab = tab.getTabsbyId (question.nTabId);
    // For a tab titled "3" the label reads "Tab No.3", with no space added.
    tabTitle.setText("Tab No." + tab.strTitle);
    TextView txtError = (TextView) v.findViewById(R.id.lblErrorDetail);
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("* ");
    strBuilder.append(question.strTitle);
    txtError.setText(strBuilder.toString());
    return v;
  }
}
