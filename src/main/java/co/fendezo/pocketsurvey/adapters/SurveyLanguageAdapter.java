/*
 * Shows survey languages in a list, one text row per TblSurveyLanguages entry, each showing the
 * entry's strTitle. The context passed in must be an Activity, since getView casts it to one to
 * get its inflater.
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
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;

import java.util.ArrayList;

public class SurveyLanguageAdapter extends ArrayAdapter {
	public Context context;
	public int layoutResourceId;
	public ArrayList<TblSurveyLanguages> lstLanguages;

	public SurveyLanguageAdapter(Context context, int layoutResourceId,
								 ArrayList<TblSurveyLanguages> Languages) {
		super(context, layoutResourceId, Languages);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.lstLanguages = Languages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate a new row only when there is no view to reuse
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(this.layoutResourceId, parent, false);

		}
		TextView txtLanguage = (TextView) convertView.findViewById(R.id.txtLanguage);
		txtLanguage.setText(lstLanguages.get(position).strTitle);
		// The tag holds the list position, not a language id, so click handlers must look the
		// entry up in lstLanguages by this index.
		txtLanguage.setTag(position);


		return convertView;
	}


}
