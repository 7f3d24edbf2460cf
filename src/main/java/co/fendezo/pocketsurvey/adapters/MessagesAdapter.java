/*
 * Shows each template message as an image decoded from the file of the same name in the SOS image
 * directory, where WebServiceActivity's sync saves the downloaded images. Rows are reused when the
 * list offers one, and each image view is tagged with its position.
 */
package co.fendezo.pocketsurvey.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.List;

public class MessagesAdapter extends ArrayAdapter
{
  public Context context;
  public int layoutResourceId;
  public List<TblTemplateMessages> messages;

  public MessagesAdapter(Context context, int layoutResourceId, List<TblTemplateMessages> messages)
  {
    super(context, layoutResourceId, messages);
    this.context = context;
    this.layoutResourceId = layoutResourceId;
    this.messages = messages;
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
    ImageView curImage = (ImageView)v.findViewById(R.id.imgMessage);
    // The position tag is replaced every time a reused row is bound, so it always matches the
    // message shown.
    curImage.setTag(position);
    TblTemplateMessages curItem = messages.get(position);
    Log.i("img position",String.valueOf(position));
    Log.i("img src",curItem.strFileName);
    // The file is decoded on every getView call; decodeFile returns null when the file is missing
    // or cannot be decoded, so a message whose image was never downloaded shows no picture.
    Bitmap bitMap = BitmapFactory.decodeFile(Global.getSOSImagesDirectory(context).getPath() + "/" + curItem.strFileName);
    curImage.setImageDrawable(new BitmapDrawable(bitMap));
    return v;
  }
}
