/*
 * Builds the pages of a tabbed survey form at run time. The adapter reports one page per tab of
 * the current survey and creates a fragment for each. Each fragment loads its tab's sections and,
 * for each section, builds either plain question controls through the shared control creator or a
 * fixed or flexible table grid, filling controls with any saved answer for the questionnaire being
 * edited. Every view goes into one vertical layout at Global.insertIndex, which is reset per page
 * and advanced after each insert, and shown questions are registered in the activity's shared
 * question list. Static fields hold the context, the activity and the time button being edited,
 * and all fragments and dialogs share them.
 */
package co.fendezo.pocketsurvey.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import co.fendezo.pocketsurvey.ActivitySurveyFormTabbed;
import co.fendezo.pocketsurvey.FormDynamicControlCreator;
import co.fendezo.pocketsurvey.FormTabbedDynamicControlCreator;
import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblSections;
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Pager adapter whose page count and titles come from lstTabs. Only the two-argument constructor
 * fills lstTabs, so getCount and getPageTitle depend on that constructor having run.
 */
public  class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Tabs of the survey, in the order the tab query returns them; a page's position is its index
     * here.
     */
    public ArrayList<TblTabs> lstTabs ;
    /**
     * Query helper shared with the nested fragment, whose static newInstance cannot reach the
     * adapter's own lstTabs.
     */
    private static TblTabs tblTabs = new TblTabs();
    /**
     * Saved answers of the questionnaire being edited, or null for a new one. Every onCreateView
     * reloads this field, so it holds whatever the most recently built page loaded.
     */
    private static ArrayList<TblAnswers> lstAnswers;
    private static TblAnswers tblAnswers = new TblAnswers();
    /**
     * Button whose click opened the time picker; TimePickerFragment.onTimeSet writes the chosen
     * time into whichever button was clicked last.
     */
    public static Button timeButton;
    /**
     * Framework (android.app) fragment manager, captured on click, because TimePickerFragment
     * extends android.app.DialogFragment rather than the androidx class.
     */
    public static FragmentManager fragmentManager;
    /**
     * Context and activity used by every fragment to build views and call back into the form. Both
     * are set only by the two-argument constructor, so it must run before any page builds its
     * view.
     */
    public static Context context;
    public static ActivitySurveyFormTabbed tabbedActivity;


    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }
    /**
     * The context must be an ActivitySurveyFormTabbed, or the cast throws ClassCastException. Tabs
     * are read with the survey id the activity holds at that moment, so that id must already be
     * set.
     */
    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, Context cnt) {
        super(fm);

        context = cnt;
        tabbedActivity = (ActivitySurveyFormTabbed) context;
        lstTabs = tblTabs.getTabsbySurveyId(ActivitySurveyFormTabbed.nSurveyId);
        Log.i("survey id",String.valueOf(ActivitySurveyFormTabbed.nSurveyId));
    }

    @Override
    public Fragment getItem(int position) {
        // Called by the pager when it needs a page; position indexes the tab list.
        return PlaceholderFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are numbered from 1: position 0 of a tab titled Farm gives "1.Farm".
        return ((position+1) + "." + lstTabs.get(position).strTitle);
    }

    @Override
    public int getCount() {
        return lstTabs.size();
    }

    /**
     * One page of the form. The fields below hold the state of a single page's build: its
     * sections, its layout and the scratch parameters reused while building rows and cells.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private TblSections tblSections = new TblSections();
        private ArrayList<TblSections> lstSections;
        /**
         * Working list of one section's questions; it is cleared before each section is loaded.
         */
        private ArrayList<TblQuestions> lstTempQuestions =  new ArrayList<TblQuestions>();
        /**
         * Created anew in each onCreateView and bound to this page's layout, so plain-section
         * controls land in that layout.
         */
        private FormTabbedDynamicControlCreator Creator;
        private TblQuestions tblQuestions = new TblQuestions();
        private LinearLayout linearLayout;
        /**
         * Scratch layout parameters reassigned by every row and cell builder, holding TableLayout
         * or TableRow parameters depending on the last writer.
         */
        private LinearLayout.LayoutParams params;
        private Button btnSubmit;
        private Button btnCancel;
        private Button btnAdd;
        /**
         * Incremented for each top-level question CreateSimpleSection handles, across all sections
         * of this page, for the life of the fragment instance.
         */
        private int QuestionNo = 0;
        private ScrollView scroll;
        private ArrayList<TableLayout> lstTableLayout = new ArrayList<TableLayout>();
        /**
         * Public no-argument constructor, which the fragment framework needs to re-create the
         * page; arguments come from newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Stores both the pager position and the tab's database id. The tab list is queried again
         * here because this static method cannot reach the adapter's list. sectionNumber must be
         * below the tab count or get throws IndexOutOfBoundsException.
         */
        public static Fragment newInstance(int sectionNumber) {

            ArrayList<TblTabs> lstTabs = tblTabs.getTabsbySurveyId(ActivitySurveyFormTabbed.nSurveyId);
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt("Id",lstTabs.get(sectionNumber).nId);
            Fragment fragment = new PlaceholderFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Any exception while building is logged and the method still returns scroll, which is
            // null if the failure came before its creation or holds a partly built page otherwise.
            try {
                // A non-empty questionnaire number means edit mode, so the saved answers seed the
                // controls. Otherwise lstAnswers is null and every control starts blank.
                if (Global.strQuestionnaireNoForAddEdit != null && !Global.strQuestionnaireNoForAddEdit.equals(""))
                    lstAnswers = tblAnswers.getAllAnswersySurveyId(ActivitySurveyFormTabbed.nSurveyId, Global.strQuestionnaireNoForAddEdit);
                else lstAnswers = null;

                ArrayList<TblTabs> lstTabs = tblTabs.getTabsbySurveyId(ActivitySurveyFormTabbed.nSurveyId);
                // Every insert below uses Global.insertIndex and then advances it; resetting it
                // makes this page's first section title land at index 0 of the fresh layout.
                Global.insertIndex = 0;
                // nTabId is the tab's database id and selects the sections. sectionNumber is the
                // pager position and only decides whether this is the last page.
                int nTabId = getArguments().getInt("Id");
                int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
                lstSections = tblSections.getSectionsbyTabId(nTabId);
                // The scroll view and layout are built from the adapter's static context, not from
                // the inflater or container passed in.
                scroll = new ScrollView(context);
                linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Survey title view; it is built but not added to the layout
                TextView SurveyTitle = new TextView(context);
                SurveyTitle.setBackgroundColor(Color.parseColor("#4a4a49"));
                SurveyTitle.setTextColor(Color.parseColor("#ffffff"));
                SurveyTitle.setTypeface(null, Typeface.BOLD);
                SurveyTitle.setTextSize(30);
                SurveyTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);


                SurveyTitle.setText(ActivitySurveyFormTabbed.strSurveyTitle);
                LinearLayout.LayoutParams llSurveyTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
                llSurveyTitle.setMargins(20,10,20,0);
                SurveyTitle.setLayoutParams(llSurveyTitle);


                this.lstTempQuestions.clear();
                FormDynamicControlCreator.strFormType = "tab";
                // The creator receives the activity's shared question list, the answers (possibly
                // null) and this page's layout.
                Creator = new FormTabbedDynamicControlCreator(context,ActivitySurveyFormTabbed.lstQuestions,lstAnswers,linearLayout);
                // Each section contributes a title first, then either plain controls or a grid, in
                // the order getSectionsbyTabId returns them.
                for (TblSections sec : lstSections) {
                    //section
                    TextView txtSection = new TextView(context);
                    txtSection.setBackgroundColor(Color.parseColor("#00BF6F"));
                    txtSection.setTextColor(Color.parseColor("#ffffff"));
                    txtSection.setTypeface(null, Typeface.BOLD);
                    txtSection.setTextSize(15);
                    Drawable yourDrawable= null;
                    yourDrawable  = getContext().getResources().getDrawable(R.drawable.sectiontitle);
                    // setCompoundDrawables draws with the drawable's own bounds, so without this
                    // 90 by 90 pixel box the icon would have empty bounds.
                    yourDrawable.setBounds(0, 0, 90, 90);
                    txtSection.setCompoundDrawables(yourDrawable, null, null, null);
                    txtSection.setPadding(30,0,0,0);
                    txtSection.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);

                    txtSection.setText(sec.strTitle);
                    LinearLayout.LayoutParams llSectionTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
                    llSectionTitle.setMargins(20,15,20,0);


                    txtSection.setLayoutParams(llSectionTitle);
                    // The title takes the current index and the index moves on, so the section
                    // content added next sits below it.
                    linearLayout.addView(txtSection,Global.insertIndex++);

                    // Cleared again so that one section's questions never carry into the next
                    // section's controls or grid.
                    lstTempQuestions.clear();
                    if(sec.bIsGridSection == false) {

                        ArrayList<TblQuestions> lstUnGroupedQuestions = tblQuestions.getQuestions(sec.nId);
                        lstTempQuestions.addAll(lstUnGroupedQuestions);
                        // Registers the section's questions in the activity's shared list,
                        // skipping ids it already holds, before their controls are created.
                        addToTempList(lstTempQuestions,sectionNumber);
                        // Write all questions without group by
                        CreateSimpleSection(lstTempQuestions,lstAnswers);
                    } else {
                        // Grid types are compared as exact strings; a grid section of any other
                        // type gets only its title.
                        if (sec.strGridType.equals("Fixed Grid")) {

                            // A fixed grid receives only the column questions. The geo-location
                            // questions are registered in the shared list but are not passed to
                            // the grid builder.
                            lstTempQuestions.addAll(tblQuestions.getGridSectionColumns(sec.nId));

                            ArrayList<TblQuestions> lstGeoQues = tblQuestions.getGeoLocQuestions(sec.nId);
                            addToTempList(lstTempQuestions,sectionNumber);
                            addToTempList(lstGeoQues,sectionNumber);
                            CreateFixedGrid(sec.nId, lstTempQuestions, linearLayout,lstAnswers);
                        } else if (sec.strGridType.equals("Flexible Grid")) {

                            // Registration order differs from the fixed grid: geo-location
                            // questions go into the shared list before the columns.
                            // getColumnQuestionForSectionFromTempList later reads columns in that
                            // list's order.
                            lstTempQuestions.addAll(tblQuestions.getGridSectionColumns(sec.nId));
                            ArrayList<TblQuestions> lstGeoQues =tblQuestions.getGeoLocQuestions(sec.nId);
                            addToTempList(lstGeoQues,sectionNumber);
                            addToTempList(lstTempQuestions,sectionNumber);
                            CreateFlexibleGrid(sec.nId, lstTempQuestions, linearLayout,lstAnswers);
                        }
                    }
                }

                // Only the last tab gets the save and cancel buttons; with 3 tabs, position 2
                // gives 2 + 1 == 3.
                if(sectionNumber + 1 == lstTabs.size()) {
                    LinearLayout ll = new LinearLayout(context);
                    btnSubmit = new Button(context);
                    btnSubmit.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
                    btnSubmit.setTextColor(Color.parseColor("#ffffff"));

                    btnSubmit.setText(Global.getResourceText("btn_save"));
                    btnCancel = new Button(context);
                    btnCancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
                    btnCancel.setWidth(200);
                    btnCancel.setTextColor(Color.parseColor("#ffffff"));

                    btnCancel.setText(Global.getResourceText("btn_cancel"));

                    btnAdd = new Button(context);

                    btnAdd.setText(Global.getResourceText("btn_add_row"));


                    LinearLayout.LayoutParams l = null;

                    // One parameter object, 450 px wide with a 50 px left margin, is shared by
                    // both buttons, so changing it changes both.
                    l = new LinearLayout.LayoutParams(450, LinearLayout.LayoutParams.WRAP_CONTENT);
                    l.setMargins(50, 15, 15, 0);
                    btnSubmit.setLayoutParams(l);
                    btnCancel.setLayoutParams(l);
                    LinearLayout.LayoutParams param = null;
                    param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.setMargins(10, 0, 10, 0);

                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setWeightSum(2);
                    ll.addView(btnSubmit);
                    ll.addView(btnCancel);
                    // The button row follows the last section's content because it takes the next
                    // insert index.
                    linearLayout.addView(ll, Global.insertIndex++);


                    // Appends a white row with the standard row margins to the first table in
                    // lstTableLayout, then asks the activity to redo its validation setup for this
                    // tab.
                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            TableLayout tbl = lstTableLayout.get(0);
                            TableRow firstRow = (TableRow) tbl.getChildAt(0);
                            TableRow newRow = new TableRow(context);
                            newRow.setBackgroundResource(android.R.color.white);
                            params = new TableLayout.LayoutParams();
                            params.setMargins(15, 5, 10, 0);
                            newRow.setLayoutParams(params);

                            for (int i = 0; i < firstRow.getChildCount(); i++) {
                            }
                            tbl.addView(newRow);
                            tabbedActivity.setValidation(nTabId);
                        }
                    });








                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Focus is cleared from the whole window before Save, so no field is
                            // still focused when the activity saves.
                            View view1 = ((Activity) getContext()).getWindow().getDecorView();
                            view1.clearFocus();
                            tabbedActivity.Save();
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((Activity) context).finish();
                        }
                    });
                }

                // The layout goes inside the scroll view, which fills its parent so long forms
                // scroll vertically.
                scroll.addView(linearLayout);
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
                scroll.setLayoutParams(scrollParams);

                // Both activity calls run after every section of the tab has been built into the
                // layout.
                tabbedActivity.setValidation(nTabId);
                tabbedActivity.setMajorParameters(nTabId);
            } catch(Exception ex) {
                Log.e("ExcpTabPagerAdapter", ex.toString());
            }


            return scroll;
        }
        /**
         * Adds each question whose id is not yet in the activity's shared list, comparing by nId
         * with a linear scan, so registering the same section twice adds nothing new. The list is
         * shared by all pages and only grows here.
         */
        public void addToTempList(ArrayList<TblQuestions> lstQues, int sectionNumber) {
            for(TblQuestions q : lstQues) {
                boolean isFound = false;
                for(TblQuestions lstQ : ActivitySurveyFormTabbed.lstQuestions) {
                    if(lstQ.nId == q.nId) {
                        isFound = true;
                        break;
                    }
                }
                if(isFound == false)
                    ActivitySurveyFormTabbed.lstQuestions.add(q);
            }
        }
        /**
         * Returns the answer for this question id, or null when the list is null, empty or has no
         * match. If there are duplicates, the last match wins; a fixed grid's column has one answer
         * per row, so its cells use the lookup by row below.
         */
        public TblAnswers FindAnswerByQuestion(TblQuestions question,ArrayList<TblAnswers> lstAns) {
            TblAnswers ans = null;
            if(lstAns != null && lstAns.isEmpty() == false) {
                for(TblAnswers a : lstAns) {
                    if(a.nQuestionId == question.nId) {
                        ans = a;
                    }
                }
            }
            return ans;
        }
        /**
         * Returns the answer saved for this grid column in this row, whose record number is the
         * row's index under the header row (1 for the first data row), or null when there is none.
         */
        public TblAnswers FindAnswerByQuestion(TblQuestions question,ArrayList<TblAnswers> lstAns,int nRecordNo) {
            TblAnswers ans = null;
            if(lstAns != null) {
                for(TblAnswers a : lstAns) {
                    if(a.nQuestionId == question.nId && a.nRecordNo == nRecordNo) {
                        ans = a;
                    }
                }
            }
            return ans;
        }
        public void CreateSimpleSection(ArrayList<TblQuestions> lstQuestions, ArrayList<TblAnswers> lstAns) {
            // Questions are drawn in list order. Hidden questions, questions whose type is exactly
            // "Item" and questions with a parent are skipped; children are left to
            // manageChildQuestions on their parent.
            for (TblQuestions q : lstQuestions) {
                if (q.bIsHidden == false) {
                    if (q.strControlType.equals("Item")) {

                    } else {
                        if (q.nParentId == 0) {
                            // A null result, meaning a new questionnaire or no saved answer, makes
                            // the creator build an empty control.
                            TblAnswers ans = FindAnswerByQuestion(q, lstAns);


                            Log.i("psapp",q.strControlType + " " +  String.valueOf(q.nId));
                            QuestionNo = QuestionNo +1;

                            // Types are compared after lowercasing, so "TextBox" and "textbox"
                            // match the same branch. A type matching no branch draws no control,
                            // but the comment box and child handling below still run.
                            if (q.strControlType.toLowerCase().equals("textbox")) {

                                Creator.createTextBox(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("dropdownlist")) {

                                Creator.createDropDown(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("location")) {

                                Creator.createDropDownLocation(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("datebox")) {

                                Creator.createDateBox(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("numberbox")) {

                                Creator.createNumberBox(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("decimal")) {

                                Creator.createDecimalBox(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("photo")) {

                                Creator.createPhotoButton(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("checkboxlist")) {

                                Creator.createCheckBoxList(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("audio")) {

                                Creator.createAudioButton(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("video")) {

                                Creator.createVideoButton(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("time")) {

                                Creator.createTimeButton(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("solarhijridatebox")) {

                                Creator.createSolarHijriDateBox(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("textarea")) {

                                Creator.createTextArea(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("signature")) {

                                Creator.createSignatureButton(q,ans);

                            } else if (q.strControlType.toLowerCase().equals("label")) {

                                Creator.createLabel(q);

                            }
                            // A comment box is added after the main control of any question
                            // flagged for comments, labels included.
                            if (q.bIsComment) {

                                Creator.createCommentBox(q);

                            }
                            // Called for every drawn top-level question, after its own control and
                            // comment box.
                            Creator.manageChildQuestions(q);
                        }
                    }
                }


            }

        }


        /**
         * Builds a fixed grid as a table. Row 0 is the header with one cell per Column question,
         * and each later row is a record whose number is its row index. The first column's
         * children decide how many rows there are; every other column adds one cell to each
         * existing row. Each column collects its cells, in row order, in objInputControl.
         */
        private void CreateFixedGrid(int tag,ArrayList<TblQuestions> lstQuestoins,LinearLayout linearLayout,ArrayList<TblAnswers> lstAns){
            TableLayout tbl = new TableLayout(context);

            TblSurveyLanguages tblLang = new TblSurveyLanguages();
            // create first row
            TableRow newRow = new TableRow(context);

            params = new TableLayout.LayoutParams();
            params.setMargins(15,5,10,0);
            newRow.setLayoutParams(params);
            tbl.addView(newRow);


            // Only alignments "L" and "R" build columns; any other value leaves the table with
            // just its empty header row.
            TblSurveyLanguages tblLanguage = tblLang.getSelectedLanguage(ActivitySurveyFormTabbed.nSurveyId);
            if(tblLanguage.strAlignment.equals("L")) {
                // countCol advances for every entry, Column or not, so data rows are created only
                // when entry 0 is a Column. Later columns fill whichever rows exist.
                int countCol = 0;
                for (TblQuestions q : lstQuestoins) {
                    if(q.strControlType.equals("Column")) {

                        //create Column header
                        TextView txtView = new TextView(context);
                        txtView.setText(q.strTitle);
                        txtView.setTextColor(Color.WHITE);
                        txtView.setBackgroundColor(Color.parseColor("#5867dd"));
                        txtView.setTextSize(13);

                        // Header height is 40 dp; on a screen with density 2.0 that is 80 px.
                        float density = getResources().getDisplayMetrics().density;

                        txtView.setHeight((int) (40 * density));
                        txtView.setGravity(Gravity.CENTER);

                        params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 10;


                        txtView.setLayoutParams(params);
                        newRow.addView(txtView);

                        ArrayList<TblQuestions> lstChildQuestion = tblQuestions.getQuestionsByParentId(q.nId);


                        // For the first column each child question becomes its own row. After the
                        // row is added, getChildCount() - 1 is its index below the header: 1 for
                        // the first data row, 2 for the next, and so on.
                        if (countCol == 0 && lstChildQuestion != null) {


                            for (TblQuestions child : lstChildQuestion) {

                                TableRow row = new TableRow(context);
                                row.setBackgroundResource(android.R.color.white);

                                params = new TableLayout.LayoutParams();
                                params.setMargins(15, 5, 10, 0);
                                row.setLayoutParams(params);

                                tbl.addView(row);

                                ArrayList<View> controls = null;

                                // A column already holding a list keeps it and the new cell is
                                // appended after earlier ones, so a rebuilt page adds to the old
                                // list instead of replacing it.
                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();

                                // The control type comes from the child question, while the answer
                                // is looked up by the column question's id and this row's record
                                // number.
                                View cntr = CreateGridControl(child, FindAnswerByQuestion(q, lstAns, tbl.getChildCount() - 1));

                                row.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                            }
                        } else {
                            // Every later column repeats its first child as the template in each
                            // existing row, from row 1 to the last. get(0) needs at least one
                            // child.
                            for (int i = 1; i < tbl.getChildCount(); i++) {

                                TableRow r = (TableRow) tbl.getChildAt(i);
                                TblQuestions child = lstChildQuestion.get(0);


                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                View cntr = CreateGridControl(child, FindAnswerByQuestion(q, lstAns, i));
                                r.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;


                            }
                        }
                    }
                    countCol = countCol + 1;

                }
            }
            else if(tblLanguage.strAlignment.equals("R")) {
                // Reverses the passed list in place so columns run right to left; the caller's
                // lstTempQuestions is reversed with it.
                Collections.reverse(lstQuestoins);
                int countCol = 0;
                // totalq is the index of the last entry after reversal. An empty list makes
                // get(-1) throw IndexOutOfBoundsException, which onCreateView's catch logs.
                int totalq = lstQuestoins.size() - 1;
                TblQuestions lastQues = lstQuestoins.get(totalq);
                // children of the last question after reversal decide the number of rows
                ArrayList<TblQuestions> lastChild = tblQuestions.getQuestionsByParentId(lastQues.nId);


                // Example with original columns A, B, C, where A has 4 children. Reversed, the
                // order is C, B, A and totalq is 2. C, at entry 0, creates 4 rows using its first
                // child. B fills those 4 rows with its first child. A, at entry 2, fills them with
                // its own 4 children in order.
                for (TblQuestions q : lstQuestoins) {
                    if(q.strControlType.equals("Column")) {

                        TextView txtView = new TextView(context);
                        txtView.setText(q.strTitle);

                        txtView.setTextColor(Color.WHITE);

                        txtView.setBackgroundColor(Color.parseColor("#5867dd"));

                        txtView.setTextSize(13);


                        float density = getResources().getDisplayMetrics().density;

                        txtView.setHeight((int) (40 * density));
                        txtView.setGravity(Gravity.CENTER);

                        params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 10;


                        txtView.setLayoutParams(params);
                        newRow.addView(txtView);


                        ArrayList<TblQuestions> lstChildQuestion = tblQuestions.getQuestionsByParentId(q.nId);


                        // With the list reversed, the last entry is the original first column. Its
                        // real children fill the rows that were created by reversed entry 0. A
                        // single column is entry 0 as well, and makes its rows below.
                        if (countCol == totalq && countCol > 0 && lstChildQuestion != null) {
                            // Starts at 1 to skip the header row at index 0.
                            int i = 1;

                            for (TblQuestions child : lstChildQuestion) {
                                TableRow r = (TableRow) tbl.getChildAt(i);


                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                View cntr = CreateGridControl(child, FindAnswerByQuestion(q, lstAns, i));

                                r.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                                i++;
                            }
                        } else if (countCol == 0) {

                            // Reversed entry 0 creates one row per child of the last entry, so the
                            // row count matches the original first column. A single column is that
                            // first column, so each row gets its own child.
                            for (TblQuestions child : lastChild) {
                                TableRow row = new TableRow(context);
                                row.setBackgroundResource(android.R.color.white);

                                params = new TableLayout.LayoutParams();
                                params.setMargins(15, 5, 10, 0);
                                row.setLayoutParams(params);

                                tbl.addView(row);
                                // With one column (totalq == 0) each row gets the row's own child.
                                // Otherwise every row gets the first child of this reversed
                                // entry-0 column.
                                TblQuestions firstChild = totalq == 0 ? child : lstChildQuestion.get(0);
                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                // As in the left-to-right branch, the new row's index below the
                                // header is its record number.
                                View cntr = CreateGridControl(firstChild, FindAnswerByQuestion(q, lstAns, tbl.getChildCount() - 1));
                                row.addView(cntr);

                                controls.add(cntr);
                                q.objInputControl = controls;
                            }
                        } else {
                            // Middle columns walk one step per child of the original first column,
                            // which matches the number of rows created earlier, and place their
                            // first child in each row.
                            int i = 1;
                            for (TblQuestions child : lastChild) {
                                TableRow r = (TableRow) tbl.getChildAt(i);
                                TblQuestions firstChild = lstChildQuestion.get(0);
                                ArrayList<View> controls = null;
                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                View cntr = CreateGridControl(firstChild, FindAnswerByQuestion(q, lstAns, i));
                                r.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                                i++;

                            }
                        }

                    }
                    countCol = countCol + 1;

                }
            }


            // The table sits in a horizontal scroll view so that wide grids scroll sideways within
            // the page.
            HorizontalScrollView hsv = new HorizontalScrollView(context);



            hsv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            hsv.addView(tbl);

            linearLayout.addView(hsv, Global.insertIndex++);




        }

        /**
         * Builds a flexible grid: a header row plus rows from the first column's children,
         * followed by an add-row button for this section. Answers are looked up by column only,
         * not by record number, so every cell of a column shows the same answer, the last match
         * for that column.
         */
        private void CreateFlexibleGrid(int tag,ArrayList<TblQuestions> lstQuestions,LinearLayout linearLayout,ArrayList<TblAnswers> lstAns){

            TableLayout tbl = new TableLayout(context);

            TblSurveyLanguages tblLang = new TblSurveyLanguages();
            // create first row
            TableRow newRow = new TableRow(context);

            params = new TableLayout.LayoutParams();
            params.setMargins(15,5,10,0);
            newRow.setLayoutParams(params);
            tbl.addView(newRow);

            // Id and tag both carry the section id; the add-row listener finds this table by the
            // tag "grid_" followed by the id.
            tbl.setId(tag);
            tbl.setTag("grid_" + tag);

            TblSurveyLanguages tblLanguage = tblLang.getSelectedLanguage(ActivitySurveyFormTabbed.nSurveyId);
            if(tblLanguage.strAlignment.equals("L")) {
                int countCol = 0;
                for (TblQuestions q : lstQuestions) {
                    if(q.strControlType.equals("Column")) {

                        // One answer per column, found before any cells exist and reused for each
                        // of them.
                        TblAnswers tblAns = FindAnswerByQuestion(q, lstAns);
                        //create Column header
                        TextView txtView = new TextView(context);
                        txtView.setText(q.strTitle);
                        txtView.setTextColor(Color.WHITE);
                        txtView.setBackgroundColor(Color.parseColor("#5867dd"));

                        txtView.setTextSize(13);

                        float density = getResources().getDisplayMetrics().density;

                        txtView.setHeight((int) (40 * density));
                        txtView.setGravity(Gravity.CENTER);

                        params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 10;


                        txtView.setLayoutParams(params);
                        newRow.addView(txtView);


                        ArrayList<TblQuestions> lstChildQuestion = tblQuestions.getQuestionsByParentId(q.nId);

                        // As in the fixed grid, countCol counts every entry, so only a Column at
                        // entry 0 creates rows, one per child.
                        if (countCol == 0 && lstChildQuestion != null) {


                            for (TblQuestions child : lstChildQuestion) {

                                TableRow row = new TableRow(context);
                                row.setBackgroundResource(android.R.color.white);

                                params = new TableLayout.LayoutParams();
                                params.setMargins(15, 5, 10, 0);
                                row.setLayoutParams(params);

                                tbl.addView(row);

                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();

                                View cntr = CreateGridControl(child, tblAns);

                                row.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                            }
                        } else {


                            // Later columns add a single cell, to row 1 only. If the first column
                            // has 3 children, rows 2 and 3 hold just the first column's cell.
                            TableRow r = (TableRow) tbl.getChildAt(1);
                            TblQuestions child = lstChildQuestion.get(0);


                            ArrayList<View> controls = null;

                            if (q.objInputControl != null)
                                controls = (ArrayList<View>) q.objInputControl;
                            else
                                controls = new ArrayList<View>();
                            View cntr = CreateGridControl(child, tblAns);
                            r.addView(cntr);
                            controls.add(cntr);
                            q.objInputControl = controls;
                        }


                    }
                    countCol = countCol + 1;
                }
            }
            else if(tblLanguage.strAlignment.equals("R")) {
                // Reverses the caller's list in place. The activity's shared list keeps its order,
                // and the add-row handler reads columns from that list.
                Collections.reverse(lstQuestions);
                int countCol = 0;
                for (TblQuestions q : lstQuestions) {
                    if(q.strControlType.equals("Column")) {

                        TblAnswers tblAns = FindAnswerByQuestion(q, lstAns);

                        TextView txtView = new TextView(context);
                        txtView.setText(q.strTitle);
                        txtView.setTextColor(Color.WHITE);

                        txtView.setBackgroundColor(Color.parseColor("#5867dd"));
                        float density = getResources().getDisplayMetrics().density;

                        txtView.setHeight((int) (40 * density));

                        txtView.setTextSize(13);

                        txtView.setGravity(Gravity.CENTER);

                        params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 10;


                        txtView.setLayoutParams(params);
                        newRow.addView(txtView);


                        ArrayList<TblQuestions> lstChildQuestion = tblQuestions.getQuestionsByParentId(q.nId);

                        // After reversal, entry 0 is the original last column, so it is the one
                        // that creates the rows here.
                        if (countCol == 0 && lstChildQuestion != null) {

                            for (TblQuestions child : lstChildQuestion) {
                                TableRow row = new TableRow(context);
                                row.setBackgroundResource(android.R.color.white);

                                params = new TableLayout.LayoutParams();
                                params.setMargins(15, 5, 10, 0);
                                row.setLayoutParams(params);

                                tbl.addView(row);
                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                View cntr = CreateGridControl(child, tblAns);
                                row.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                            }
                        } else {

                                // Only row 1 receives a cell from each later column, as in the
                                // left-to-right branch.
                                TableRow r = (TableRow) tbl.getChildAt(1);
                                TblQuestions child = lstChildQuestion.get(0);


                                ArrayList<View> controls = null;

                                if (q.objInputControl != null)
                                    controls = (ArrayList<View>) q.objInputControl;
                                else
                                    controls = new ArrayList<View>();
                                View cntr = CreateGridControl(child, tblAns);
                                r.addView(cntr);
                                controls.add(cntr);
                                q.objInputControl = controls;
                        }


                    }
                    countCol = countCol + 1;
                }
            }

            HorizontalScrollView hsv = new HorizontalScrollView(context);



            hsv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            hsv.addView(tbl);
            LinearLayout.LayoutParams paramsgrid = null;

            // The add-row button is 300 px wide, with the same 50 px left margin as the save
            // buttons.
            paramsgrid = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT);

            paramsgrid.setMargins(50,15,15,0);

            Button btnAddrow = new Button(context);

            btnAddrow.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            btnAddrow.setTextColor(Color.parseColor("#ffffff"));
            btnAddrow.setText(Global.getResourceText("btn_add_row"));
            btnAddrow.setLayoutParams(paramsgrid);
            btnAddrow.setTextSize(13);
            // The button's id is the section id, which is how the listener finds both the table
            // and the columns without holding references to them.
            btnAddrow.setId(tag);
            btnAddrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // findViewWithTag searches the page layout's subtree, which includes the table
                    // inside its horizontal scroll view.
                    TableLayout tb = (TableLayout) linearLayout.findViewWithTag("grid_" + view.getId());

                    // Columns come from the activity's shared list because lstTempQuestions has
                    // been cleared and refilled for other sections by the time of the click.
                    ArrayList<TblQuestions> lstCols = getColumnQuestionForSectionFromTempList(view.getId());
                    addRowToGrid(view.getId(),lstCols,tb);
                }
            });

            // The grid and its button take two consecutive insert indexes, so the button sits
            // directly below the grid.
            linearLayout.addView(hsv, Global.insertIndex++);
            linearLayout.addView(btnAddrow, Global.insertIndex++);



        }
        // add a row to a flexible grid section
        private void addRowToGrid(int tag,ArrayList<TblQuestions> lstColumns,TableLayout tbl ) {
            // Reversal for "R" acts on the fresh list built for this click, so repeated clicks do
            // not flip the order back and forth.
            TblSurveyLanguages tblLang = new TblSurveyLanguages();
            TblSurveyLanguages tblLanguage = tblLang.getSelectedLanguage(ActivitySurveyFormTabbed.nSurveyId);
            if(tblLanguage.strAlignment.equals("R")) {
                Collections.reverse(lstColumns);
            }
            // As in the grid builders, i counts every entry, so only a Column at entry 0 creates
            // rows.
            int i = 0;
            for(TblQuestions q : lstColumns) {
                if (q.strControlType.equals("Column")) {
                    ArrayList<TblQuestions> lstchildQ = tblQuestions.getQuestionsByParentId(q.nId);

                    // The first column adds one new row per child. Cells get a null answer, so
                    // every new control starts blank.
                    if(i == 0 && lstchildQ != null) {
                        for(TblQuestions cq : lstchildQ ) {
                            TableRow newrow = new TableRow(context);
                            newrow.setBackgroundResource(android.R.color.white);

                            params = new TableLayout.LayoutParams();
                            params.setMargins(15, 5, 10, 0);
                            newrow.setLayoutParams(params);

                            tbl.addView(newrow);

                            ArrayList<View> controls = null;

                            if (q.objInputControl != null)
                                controls = (ArrayList<View>) q.objInputControl;
                            else
                                controls = new ArrayList<View>();

                            View cntr = CreateGridControl(cq, null);

                            newrow.addView(cntr);
                            controls.add(cntr);
                            q.objInputControl = controls;
                        }
                    }
                    else {
                        // Other columns add one cell to the table's current last row. With a
                        // single-child first column that is the row just created, giving one
                        // complete new row per click.
                        TableRow negRow = (TableRow) tbl.getChildAt(tbl.getChildCount() - 1);
                        TblQuestions childQues = lstchildQ.get(0);


                        ArrayList<View> controls = null;

                        if (q.objInputControl != null)
                            controls = (ArrayList<View>) q.objInputControl;
                        else
                            controls = new ArrayList<View>();
                        View cntr = CreateGridControl(childQues, null);
                        negRow.addView(cntr);
                        controls.add(cntr);
                        q.objInputControl = controls;
                    }
                }
                i = i + 1;
            }
        }

        /**
         * Filters the activity's shared list for Column questions of this section. It keeps the
         * list's order, which is the order addToTempList registered them in, and returns an empty
         * list when none match.
         */
        private ArrayList<TblQuestions> getColumnQuestionForSectionFromTempList(int sectionId) {
            ArrayList<TblQuestions> lstCols = new ArrayList<TblQuestions>();
            for(TblQuestions q : ActivitySurveyFormTabbed.lstQuestions) {
                if(q.nSectionId == sectionId && q.strControlType.equals("Column")) {
                    lstCols.add(q);
                }
            }
            return  lstCols;
        }

        /**
         * Maps a grid child question's control type to a view. Unsupported types get an empty view,
         * so the row still takes a cell and the rest of the page is built.
         */
        private View CreateGridControl(TblQuestions q, TblAnswers ans) {
            // The fallback view is what unsupported types receive.
            View view = new View(context);
            if (q.strControlType.toLowerCase().equals("label")) {

                view = CreateGridDataTextView(q);


            } else if (q.strControlType.toLowerCase().equals("textbox")) {

                // The text and number builders take only the answer; the question itself shapes
                // nothing in them.
                view = CreateGridDataTextBox(ans);


            } else if (q.strControlType.toLowerCase().equals("numberbox")) {

                view = CreateGridDataNumberBox(ans);


            } else if (q.strControlType.toLowerCase().equals("dropdownlist")) {

                view = createGridDropDown(q, ans);

            } else if (q.strControlType.toLowerCase().equals("solarhijridatebox")) {

                view = createGridDataSolarHijriDateBox(q,ans);


            } else if (q.strControlType.toLowerCase().equals("datebox")) {

               view = createDateBox(q,ans);


            } else if (q.strControlType.toLowerCase().equals("time")) {

                view = createTimeButton(q,ans);


            }
            return  view;
        }
        public View createTimeButton(final TblQuestions q,TblAnswers ans) {
            // The date fields read here play no part in the button, which is driven only by the
            // time picker.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            final Button btnTime = new Button(context);





            btnTime.setBackgroundResource(R.drawable.whitebtn);
            btnTime.setTextColor(Color.BLACK);
            btnTime.setWidth(700);
            btnTime.setBackgroundResource(R.drawable.background_grid_questions);
            btnTime.setTextSize(12);


            btnTime.setGravity(Gravity.LEFT);


            // A saved, non-empty answer is shown as the button's text; a missing or empty one
            // shows the localized "btn_time" label.
            if(ans != null) {
                if(ans.strAnswer.equals("") == false)
                {
                    btnTime.setText(ans.strAnswer.toString());
                }
                else{
                    btnTime.setText(Global.getResourceText("btn_time"));
                }
            }
            else{
                btnTime.setText(Global.getResourceText("btn_time"));
            }
            btnTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked button is stored before the dialog opens, because the dialog
                    // fragment writes its result back through this static field.
                    timeButton = (Button) view;

                    DialogFragment newFragment = new TimePickerFragment();
                    fragmentManager = ((Activity)context).getFragmentManager();
                    newFragment.show(fragmentManager, "timePicker");


                }
            });

            // The button's id is the question id; several rows of one column share the same id.
            btnTime.setId(q.nId);
            return btnTime;
        }
        /**
         * Time dialog that opens at the current hour and minute, in 24-hour mode when the device
         * is set to it.
         */
        public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                return new TimePickerDialog(getActivity(), this, hour,
                        minute, DateFormat.is24HourFormat(getActivity()));

            }

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // No zero padding is added: hour 9 and minute 5 give "9:5".
                timeButton.setText(String.valueOf(hourOfDay) +  ":" + String.valueOf(minute));
            }
        }

        public View createDateBox(TblQuestions q,TblAnswers ans) {
            // Today's date is read when the button is built, not when it is clicked, so the picker
            // opens at the build-time date.
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            final  Button btnDate = new Button(context);
            btnDate.setWidth(700);
            float density = getResources().getDisplayMetrics().density;

            // Height is 20 dp; at density 3.0 that is 60 px.
            btnDate.setHeight((int) (20 * density));

            btnDate.setBackgroundResource(R.drawable.background_grid_questions);
            btnDate.setTextColor(Color.BLACK);
            btnDate.setGravity(Gravity.LEFT);
            btnDate.setTextSize(12);

            // Same text rule as the time button, with the localized "btn_date" label as the
            // placeholder.
            if(ans != null) {
                if(ans.strAnswer.equals("") == false)
                {
                    btnDate.setText(ans.strAnswer.toString());
                }
                else{
                    btnDate.setText(Global.getResourceText("btn_date"));
                }
            }
            else{
                btnDate.setText(Global.getResourceText("btn_date"));
            }
            btnDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(context,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // monthOfYear is zero-based, so 1 is added; the text is
                                    // month-day-year, and month index 2, day 7 gives "3-7-"
                                    // followed by the year.
                                    btnDate.setText((monthOfYear + 1) + "-" + dayOfMonth + "-" + year);
                                }
                            }, mYear, mMonth, mDay).show();
                    return;
                }

            });
            btnDate.setId(q.nId);
            return  btnDate;
        }
        /**
         * Button that opens a custom dialog with day, month and year pickers for a solar Hijri
         * date and writes the choice back as its text.
         */
        public View createGridDataSolarHijriDateBox(final TblQuestions q, TblAnswers ans) {
            final Button btnDate = new Button(context);

            btnDate.setWidth(700);


            btnDate.setBackgroundResource(R.drawable.background_grid_questions);
            btnDate.setTextColor(Color.BLACK);
            btnDate.setGravity(Gravity.LEFT);
            btnDate.setTextSize(12);

            if(ans != null) {
                if(ans.strAnswer.equals("") == false)
                {
                    btnDate.setText(ans.strAnswer.toString());
                }
                else{
                    btnDate.setText(Global.getResourceText("btn_date"));
                }
            }
            else{
                btnDate.setText(Global.getResourceText("btn_date"));
            }


            btnDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService( context.LAYOUT_INFLATER_SERVICE );
                    // The dialog layout must contain npDay, npMonth, npYear and btnDone, or the
                    // lookups below return null.
                    final View alertCustomdialog = inflater.inflate(R.layout.dialog_date_picker, null);
                    final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Select Date").setView(alertCustomdialog).create();
                    dialog.show();

                    // Views are looked up after show(), once the dialog's content is in place.
                    final NumberPicker npDay = (NumberPicker) dialog.findViewById(R.id.npDay);

                    npDay.setMinValue(1);
                    // Day range is 1 to the length of the current Persian month in the current
                    // Persian year, as given by Global, and it starts on today's Persian day.
                    npDay.setMaxValue(Global.getPersianDaysOfMonth(Global.getCurrentDataYearPersian(),Global.getCurrentPersianMonth()));
                    npDay.setValue(Global.getCurrentPersianDay());
                    npDay.setWrapSelectorWheel(true);

                    final NumberPicker npMonth = (NumberPicker) dialog.findViewById(R.id.npMonth);
                    npMonth.setMinValue(1);
                    npMonth.setMaxValue(12);
                    npMonth.setValue(Global.getCurrentPersianMonth());
                    npMonth.setWrapSelectorWheel(true);
                    npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            npDay.setMinValue(1);
                            // When the month changes, the day limit is recomputed for the new
                            // month using the current Persian year, not the year picker's value.
                            npDay.setMaxValue(Global.getPersianDaysOfMonth(Global.getCurrentDataYearPersian(),newVal));

                        }
                    });

                    final NumberPicker npYear = (NumberPicker) dialog.findViewById(R.id.npYear);
                    // The year picker is bounded to 1350 through 1420 and starts at the current
                    // Persian year.
                    npYear.setMinValue(1350);
                    npYear.setMaxValue(1420);
                    npYear.setValue(Global.getCurrentDataYearPersian());

                    Button bt = (Button) dialog.findViewById(R.id.btnDone);
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Text is day-month-year with no padding, for example day 3 of month
                            // 11 in year 1402 gives "3-11-1402".
                            btnDate.setText(npDay.getValue() + "-" + npMonth.getValue() + "-" + npYear.getValue());
                            dialog.dismiss();
                        }
                    });
                }
            });
            btnDate.setId(q.nId);

            return btnDate;
        }

        /**
         * Numeric text field for a grid cell, 60 dp tall and prefilled with the saved answer even
         * when that answer is empty.
         */
        private View CreateGridDataNumberBox(TblAnswers ans) {
            EditText txtView = new EditText(context);
            txtView.setTextColor(Color.BLACK);
            txtView.setWidth(700);
            txtView.setBackgroundResource(R.drawable.background_grid_questions);
            float density = getResources().getDisplayMetrics().density;
            txtView.setHeight((int) (60 * density));

            txtView.setTextSize(12);
            if(ans != null) {
                txtView.setText(ans.strAnswer.toString());
            }

            params = new TableRow.LayoutParams();
            params.setMargins(10,0,10,0);
            // TYPE_CLASS_NUMBER brings up the numeric keyboard for this cell.
            txtView.setInputType(InputType.TYPE_CLASS_NUMBER);
            return txtView;
        }

        /**
         * Plain text field for a grid cell, 40 dp tall and prefilled with any saved answer.
         */
        private  View CreateGridDataTextBox(TblAnswers ans) {
            EditText txtView = new EditText(context);
            txtView.setWidth(700);
            txtView.setTextColor(Color.BLACK);


            txtView.setBackgroundResource(R.drawable.background_grid_questions);

            txtView.setTextSize(12);

            float density = getResources().getDisplayMetrics().density;
            txtView.setHeight((int) (40 * density));

            if(ans != null) {
                txtView.setText(ans.strAnswer.toString());
            }

            params = new TableRow.LayoutParams();

            params.setMargins(10,0,10,0);
            return txtView;
        }


        /**
         * Label cell showing the question's title, with a minimum width of 350 px so short titles
         * still give a wide column.
         */
        private View CreateGridDataTextView(TblQuestions q) {
            // create label
            TextView txtView = new TextView(context);
            txtView.setBackgroundColor(Color.WHITE);
            txtView.setText(q.strTitle);
            txtView.setTextColor(Color.BLACK);

            txtView.setTextSize(12);
            txtView.setGravity(Gravity.CENTER);
            txtView.setMinWidth(350);
            return txtView;
        }

        private View createGridDropDown(TblQuestions q,TblAnswers ans) {
            View spnControl = new View(context);

            // Options are the question's list items, and each item's title becomes one entry.
            ArrayList<TblQuestions> lstQues = tblQuestions.getListItems( q.nId);
            // An empty item list gets an empty view in place of the spinner.
            if (lstQues.size() > 0)
                spnControl = createGridDropDownItems( lstQues,ans);
            return spnControl;
        }

        private Spinner createGridDropDownItems(ArrayList<TblQuestions> lstDDLItems,TblAnswers ans) {

            Spinner spnControl = new Spinner(context);
            ArrayList<String> lstItems = new ArrayList<>();

            for (TblQuestions q : lstDDLItems) {
                lstItems.add(q.strTitle);
            }

            // Entries use the app's spinner_item layout, in the order the list items were
            // returned.
            ArrayAdapter<String> dropAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, lstItems);
            spnControl.setAdapter(dropAdapter);
            spnControl.setDropDownWidth(400);

            float density = getResources().getDisplayMetrics().density;

            spnControl.setMinimumHeight((int) (40 * density));

            if(ans != null) {
                // The saved answer is matched by exact title text through getPosition, which
                // returns -1 when no entry has that text.
                spnControl.setSelection(dropAdapter.getPosition(ans.strAnswer.toString()));
            }

            spnControl.setBackgroundResource(R.drawable.background_grid_questions);
            return spnControl;
        }
    }
}
