/*
 * Saves the answers a user entered in a survey form to the local answers table, one question at a
 * time, on a background task that shows a horizontal progress dialog. save() first deletes any
 * stored answers for the questionnaire being edited, after keeping a copy in lstAnswers, and then
 * starts SaveDataAsync. The task reads each question's input control, turns its content into
 * stored text or ids, and sets bIsCompleted only after the last question. On finishing, it reports
 * the result through the context, which must implement IAsyncResponse, and then opens the surveys
 * list.
 */
package co.fendezo.pocketsurvey.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import co.fendezo.pocketsurvey.ActivitySurveyFormTabbed;
import co.fendezo.pocketsurvey.ActivitySurveys;
import co.fendezo.pocketsurvey.IAsyncResponse;
import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.misc.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import saman.zamani.persiandate.PersianDate;

public class SaveData {
    private TblAnswers			tblAnswers		= new TblAnswers();
    private Context				context;
    private ArrayList<TblQuestions>	lstQuestions	= new ArrayList<TblQuestions>();
    private TblQuestions		tblQuestions	= new TblQuestions();
    /**
     * Copy of the answers stored before an edit. It stays null when no questionnaire is being
     * edited, and then the catch block in doInBackground restores nothing.
     */
    private ArrayList<TblAnswers>	lstAnswers;
    private ProgressDialog		progressDialog;
    /**
     * Set true only once every question has been written, or straight away for an empty question
     * list. Any exception leaves it false, and onPostExecute then reports failure.
     */
    private boolean				bIsCompleted	= false;
    Dictionary<String, String>	resultParams	= new Hashtable<String, String>();
    private String				questionnaireNo;
    private int					nSurveyId;
    
    public SaveData(Context context, ArrayList<TblQuestions> lstQuestions, String questionnaireNo, int nSurveyId) {
	this.context = context;
	this.lstQuestions = lstQuestions;
	this.questionnaireNo = questionnaireNo;
	this.nSurveyId = nSurveyId;
    }
    
    /**
     * The delete runs on the calling thread before the task starts, so the task writes into an
     * empty slot for the questionnaire being edited. The edit key comes from Global and the survey
     * id from ActivitySurveyFormTabbed, not from the fields set in the constructor.
     */
    public void save() {
	if (Global.strQuestionnaireNoForAddEdit != null && !Global.strQuestionnaireNoForAddEdit.equals("")) {
	    lstAnswers = tblAnswers.getAllAnswersySurveyId(ActivitySurveyFormTabbed.nSurveyId, Global.strQuestionnaireNoForAddEdit);
	    if (lstAnswers.size() >= 0) {
		tblAnswers.deleteBySurveyId(ActivitySurveyFormTabbed.nSurveyId, Global.strQuestionnaireNoForAddEdit);
	    }
	}
	
	new SaveDataAsync().execute();

    }
    
    public class SaveDataAsync extends AsyncTask<ArrayList<Object>, String, String> {
	
	@Override
	protected String doInBackground(ArrayList<Object>... answers) {
	    try {
		SaveData();
	    }
	    catch (Exception e) {
		// Any exception ends the loop early. bIsCompleted then stays false, so onPostExecute
		// reports a failure. In edit mode the answers deleted in save() are put back in place of
		// the rows written so far.
		Log.i("sd", String.valueOf(e.getMessage()));
		if (lstAnswers != null) {
		    tblAnswers.deleteBySurveyId(ActivitySurveyFormTabbed.nSurveyId, Global.strQuestionnaireNoForAddEdit);
		    for (TblAnswers a : lstAnswers) {
			tblAnswers.addAnswer(a.strQuestionCode, a.nSectionId, a.nQuestionId, a.strAnswer, a.strComment, a.bIsGrid, a.nRecordNo, a.strControlType, a.nSurveyId);
		    }
		}
	    }
	    
	    // The returned string is not read; onPostExecute decides success from bIsCompleted.
	    return "Executed";
	}
	
	@Override
	protected void onPostExecute(String result) {
	    
	    resultParams = new Hashtable<String, String>();
	    if (bIsCompleted == true) {
		Toast.makeText(context, context.getString(R.string.savedatasucess), Toast.LENGTH_LONG).show();
		resultParams.put("DataSave", "1");
		((IAsyncResponse) context).AsyncSuccess(resultParams);
	    }
	    else {
		resultParams.put("DataSave", "0");
		((IAsyncResponse) context).AsyncFailure(resultParams);
		Toast.makeText(context, context.getString(R.string.savedatafailed), Toast.LENGTH_LONG).show();
	    }
	    
	    // The dialog is created in onPreExecute, which runs before this method, so it is set here.
	    if (progressDialog.isShowing()) {
		progressDialog.dismiss();
	    }
	    // Both outcomes return to the surveys list.
	    context.startActivity(new Intent(context, ActivitySurveys.class));
	}
	
	@Override
	protected void onPreExecute() {
	    // Created on the UI thread before doInBackground runs, because onProgressUpdate and
	    // onPostExecute both use it.
	    progressDialog = new ProgressDialog(context);
	    progressDialog.setTitle("Saving");
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setMax(100);
	    progressDialog.show();
	    
	}
	
	@Override
	protected void onProgressUpdate(String... text) {
	    // Values come from publishProgress in SaveData as whole percentages in text form.
	    int progress = Integer.parseInt(text[0]);
	    progressDialog.setProgress(progress);
	}
	
	private void SaveData() {
	    if (lstQuestions.size() > 0) {
		
		int iQuestionCount = 0;
		String strQuestionValue;
		// Each question goes to the first branch whose lower-cased control type or control class
		// fits it.
		for (TblQuestions q : lstQuestions) {
		    strQuestionValue = "";
		    Log.i("q id", String.valueOf(q.nId));
		    // A fresh TblAnswers is used for each question; the catch block uses whichever
		    // instance was assigned last.
		    tblAnswers = new TblAnswers();
		    if (q.objInputControl != null) {
			Log.i("q obj class", String.valueOf(q.objInputControl.getClass()));
		    }
		    
		    // check if the value of question is Photo
		    if (q.strControlType.toLowerCase().equals("photo")) {
			
			// Here we are not saving photos, instead just storing the unique name
			// of Photo file.
			if (q.strValue != null && !q.strValue.equals("")) {
			    strQuestionValue = getComment(q);
			    
			    // Media answers store the file name held in strValue. A question with no file
			    // produces no row.
			    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			}
		    }
		    else if (q.strControlType.toLowerCase().equals("signature")) {
			
			// Here we are not saving signature data, instead just storing the unique
			// name of Signature file.
			if (q.strValue != null && !q.strValue.equals("")) {
			    strQuestionValue = getComment(q);
			    
			    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			}
		    }
		    else if (q.strControlType.toLowerCase().equals("video")) {
			
			if (q.strValue != null && !q.strValue.equals("")) {
			    strQuestionValue = getComment(q);
			    
			    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			}
		    }
		    else if (q.strControlType.toLowerCase().equals("audio")) {
			
			if (q.strValue != null && !q.strValue.equals("")) {
			    strQuestionValue = getComment(q);
			    
			    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			}
		    }
		    else if (q.strControlType.toLowerCase().equals("geolocation")) {
			
			// Unlike the media types, geolocation and IMEI rows are written even when strValue is
			// empty or null.
			strQuestionValue = getComment(q);
			
			tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			
		    }
		    else if (q.strControlType.toLowerCase().equals("imei")) {
			
			strQuestionValue = getComment(q);
			
			tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			
		    }
		    else if (q.strControlType.toLowerCase().equals("checkboxlist")) {
			// Ids of the checked boxes are joined with a trailing comma: boxes 3 and 7 checked
			// give "3,7,". With none checked, an empty string is stored.
			String strValueIds = "";
			ArrayList<CheckBox> chkList = (ArrayList<CheckBox>) q.objInputControl;
			for (CheckBox checkBox : chkList) {
			    if (checkBox.isChecked()) {
				strValueIds += checkBox.getId() + ",";
			    }
			}
			strQuestionValue = getComment(q);
			tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strValueIds.toString(), strQuestionValue, "0", 0, q.strControlType, nSurveyId);
		    }
		    else if (q.objInputControl != null && q.objInputControl.getClass().equals(ArrayList.class) && q.bIsHidden == false) {
			// Grid question: the class of the first control decides how the whole list is read, so
			// an empty list throws at get(0) and ends the save as a failure. Each control becomes
			// its own row flagged "1", with a record number counting from 1.
			int iCounter = 1;
			ArrayList list = (ArrayList) q.objInputControl;
			if (((View) list.get(0)).getClass().equals(EditText.class)) {
			    for (Iterator i = list.iterator(); i.hasNext();) {
				EditText txtValue = (EditText) i.next();
				strQuestionValue = txtValue.getText().toString();
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strQuestionValue, "", "1", iCounter, q.strControlType, nSurveyId);
				iCounter++;
			    }
			}
			else if (((View) list.get(0)).getClass().equals(Spinner.class)) {
			    for (Iterator i = list.iterator(); i.hasNext();) {
				Spinner txtSpinner = (Spinner) i.next();
				strQuestionValue = txtSpinner.getSelectedItem().toString();
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strQuestionValue, "", "1", iCounter, q.strControlType, nSurveyId);
				iCounter++;
			    }
			}
			else if (((View) list.get(0)).getClass().equals(Button.class)) {
			    for (Iterator i = list.iterator(); i.hasNext();) {
				Button btnDate = (Button) i.next();
				strQuestionValue = btnDate.getText().toString();
				// If the button still shows its date or time placeholder text, no value was
				// picked.
				if (strQuestionValue.equals(Global.getResourceText("btn_date")) || strQuestionValue.equals(Global.getResourceText("btn_time"))) {
				    strQuestionValue = "";
				}
				
				// Persian dates (day-month-year) are stored as Gregorian month-day-year
				if (strQuestionValue.contains(String.valueOf(Global.getCurrentDataYearPersian())) && !strQuestionValue.equals("")) {
				    String arrDate[];
				    PersianDate pdate = new PersianDate();
				    int[] intGDate;
				    arrDate = strQuestionValue.split("-");
				    
				    // The split parts are passed in the order index 2, 1, 0, so the last part is
				    // taken as the year. The check above converts only values that contain the
				    // current Persian year.
				    intGDate = pdate.toGregorian(Integer.parseInt(arrDate[2]), Integer.parseInt(arrDate[1]), Integer.parseInt(arrDate[0]));
				    // 0 = year, 1 = month, 2 = day
				    strQuestionValue = intGDate[1] + "-" + intGDate[2] + "-" + intGDate[0];
				}
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strQuestionValue, "", "1", iCounter, q.strControlType, nSurveyId);
				iCounter++;
			    }
			}
			else if (((View) list.get(0)).getClass().equals(CheckBox.class)) {
			    // Checkboxes in a grid store one row per checked box, each with its view id, grid
			    // flag "0" and record number 1.
			    for (Iterator i = list.iterator(); i.hasNext();) {
				CheckBox chkBox = (CheckBox) i.next();
				if (chkBox.isChecked() == true)
				    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, String.valueOf(chkBox.getId()), "", "0", 1, q.strControlType, nSurveyId);
			    }
			    
			}
			
		    }
		    else if (q.objInputControl != null && q.objInputControl.getClass().equals(EditText.class)) {
			EditText txtValue;
			
			txtValue = (EditText) q.objInputControl;
			strQuestionValue = txtValue.getText().toString();
			// Number boxes left blank or holding only whitespace produce no row; other text inputs
			// are always written, even when empty.
			if (q.strControlType.toLowerCase().equals("numberbox")) {
			    if (strQuestionValue.trim().length() > 0) {
				strQuestionValue = "";
				if (q.objInputControl != null)
				    strQuestionValue = getComment(q);
				
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, txtValue.getText().toString(), strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			    }
			}
			else {
			    strQuestionValue = "";
			    if (q.objInputControl != null)
				strQuestionValue = getComment(q);
			    
			    tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, txtValue.getText().toString(), strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			}
			
		    }
		    else if (q.objInputControl != null && q.objInputControl.getClass().equals(Spinner.class)) {
			String strQuestionValueSelectedText = "";
			Spinner lst = (Spinner) q.objInputControl;
			// A spinner with nothing selected writes no row.
			if (lst.getSelectedItem() != null) {
			    strQuestionValue = lst.getSelectedItem().toString();
			    // Location answers store the id of the location whose name matches the selection,
			    // looked up within the location type linked to this question.
			    if (q.strControlType.toLowerCase().equals("location")) {
				TblLocationTypes objCurrentLocation = new TblLocationTypes();
				objCurrentLocation = objCurrentLocation.getLocationByQuestionId(q.nId);
				TblLocations objLocation;
				objLocation = new TblLocations().getLocationByNameAndTypeId(strQuestionValue, objCurrentLocation.nId);
				strQuestionValue = String.valueOf(objLocation.nId);
			    }
			    else {
				TblQuestions objQuestion = null;
				// Other spinners store the id of the option row whose text matches the selection.
				// If no row matches, the selected text itself is stored.
				objQuestion = tblQuestions.getQuestionIdByText(strQuestionValue, q.nId);
				strQuestionValueSelectedText = getComment(q);
				
				if (objQuestion != null) {
				    strQuestionValue = String.valueOf(objQuestion.nId);
				}
				else {
				    strQuestionValue = "";
				}
			    }
			    if (!strQuestionValue.equals(""))
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strQuestionValue, strQuestionValueSelectedText, "0", 0, q.strControlType, nSurveyId);
			    else
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, lst.getSelectedItem().toString(), strQuestionValueSelectedText, "0", 0, q.strControlType, nSurveyId);
			}
			
		    }
		    else if (q.objInputControl != null && q.objInputControl.getClass().equals(CheckBox.class)) {
			CheckBox chk = (CheckBox) q.objInputControl;
			strQuestionValue = String.valueOf(chk.isChecked());
			strQuestionValue = getComment(q);
			tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, chk.isChecked() + "", strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			
		    }
		    else {
			// Controls that fit no branch, such as a hidden grid question or a null control of an
			// ordinary type, are skipped without a row.
			if (q.objInputControl != null && q.objInputControl.getClass().equals(Button.class)) {
			    if (q.strControlType.toLowerCase().equals("photo")) {
				// this condition is for the photo question
				if (q.objInputControl != null)
				    strQuestionValue = getComment(q);
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, q.strValue, strQuestionValue, "0", 0, q.strControlType, nSurveyId);
			    }
			    else {
				
				Button btnValue = (Button) q.objInputControl;
				strQuestionValue = String.valueOf(btnValue.getText());
				String strComment = getComment(q);
				
				if (strQuestionValue.equals(Global.getResourceText("btn_date")) || strQuestionValue.equals(Global.getResourceText("btn_time"))) {
				    strQuestionValue = "";
				}
				tblAnswers.addAnswer(questionnaireNo, q.nSectionId, q.nId, strQuestionValue, strComment, "0", 0, q.strControlType, nSurveyId);
			    }
			    
			}
			
		    }
		    
		    iQuestionCount++;
		    if (iQuestionCount == lstQuestions.size()) {
			bIsCompleted = true;
		    }
		    // Percentage of questions done, using integer division: 3 of 8 questions give 37.
		    publishProgress(String.valueOf((iQuestionCount * 100) / lstQuestions.size()));
		}
	    }
	    else {
		bIsCompleted = true;
	    }
	}
	
	/**
	 * Rewrites each photo answer's file under DCIM/PocketSurvey/photo as a PNG scaled by
	 * GetMultiplier, keeping the same file name. A file that cannot be decoded has its question's
	 * strValue cleared.
	 */
	private void ResizeImage() {
	    String strValue;
	    for (TblQuestions objQuestion : lstQuestions) {
		if (objQuestion.strControlType.toLowerCase().equals("photo")) {
		    if (objQuestion.strValue != null && !objQuestion.strValue.equals("")) {
			
			strValue = objQuestion.strValue;
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/photo", strValue);
			
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
			    double dblMultiplier = GetMultiplier(bitmap.getWidth());
			    Bitmap newbitMap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * dblMultiplier), (int) (bitmap.getHeight() * dblMultiplier), true);
			    
			    try {
				File strResizeFile = new File((file.getPath()));
				strResizeFile.createNewFile();
				FileOutputStream out = new FileOutputStream(strResizeFile);
				newbitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				
			    }
			    catch (Exception ex) {
				Log.i("Error", ex.getMessage());
			    }
			}
			else {
			    objQuestion.strValue = "";
			}
			
		    }
		}
	    }
	}
	
	// shrinks in 5% steps until the scaled width is below 850 pixels
	private double GetMultiplier(int nWidth) {
	    // The first step always applies, so even narrow images shrink: a width of 800 gives 0.95.
	    // A width of 2000 stops near 0.40, since 0.45 still gives 900.
	    double dblMultiplier = 1;
	    do {
		dblMultiplier -= 0.05;
	    }
	    while ((nWidth * dblMultiplier) >= 850.0);
	    return dblMultiplier;
	}
	
	/**
	 * Returns the comment box text only for questions with bIsComment set, and otherwise an empty
	 * string; objCommentBox is read only in that case.
	 */
	private String getComment(TblQuestions q) {
	    String strComment = "";
	    if (q.bIsComment == true) {
		strComment = q.objCommentBox.getText().toString();
	    }
	    return strComment;
	}
    }
    
}
