/*
 * Lists the push messages from TblFCMMessages as one-line previews. Unread messages are shown
 * bold, long texts are cut short, and each label carries the message id as its tag. Rows are
 * reused when the list offers one.
 */
package co.fendezo.pocketsurvey.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.TblFCMMessages;

import java.util.ArrayList;

public class PushMessagesAdapter extends ArrayAdapter
{
  public Context context;
  public int layoutResourceId;
  public ArrayList<TblFCMMessages> lstMessages;

  public PushMessagesAdapter (Context context, int layoutResourceId, ArrayList<TblFCMMessages> lstMessages)
  {
    super(context, layoutResourceId, lstMessages);
    this.context = context;
    this.layoutResourceId = layoutResourceId;
    this.lstMessages = lstMessages;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    if(v == null)
    {
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
      v = inflater.inflate(layoutResourceId, parent, false);
    }

    TextView tabTitle = (TextView) v.findViewById(R.id.lblMessage);
    // Rows are reused, so a read message sets the typeface back to normal.
    if(lstMessages.get(position).strStatus.equals(TblFCMMessages.status.Unread.toString()))
    {
      tabTitle.setTypeface(null, Typeface.BOLD);
    }
    else
    {
      tabTitle.setTypeface(null, Typeface.NORMAL);
    }
    // A text over 40 characters shows its first 38 plus " ...": a 50-character message becomes 42
    // characters, while one of exactly 40 is shown in full.
    if(lstMessages.get(position).strMessage.length() > 40)
    {
      tabTitle.setText(lstMessages.get(position).strMessage.substring(0, 38) + " ...");
    }
    else
    {
      tabTitle.setText(lstMessages.get(position).strMessage);
    }
    // The tag is set again on every bind, so a reused row always carries the id of the message it
    // now shows.
    tabTitle.setTag(lstMessages.get(position).nId);
    return v;
  }
}
