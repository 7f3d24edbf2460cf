/*
 * Builds Android input views for survey questions and inserts them into one LinearLayout, keeping
 * each question's views on its TblQuestions entry so they can be found and removed later. Each
 * view is added at the shared cursor Global.insertIndex, and each insertion advances it. A caller
 * sets the cursor once, and a question's label, control, comment box and nested questions then
 * land in order after it. Choosing a dropdown option or toggling a checkbox first removes the
 * branch of optional questions that control may be showing, then loads the branch for the new
 * value from the database and builds it depth-first through manageChildQuestions. Location
 * questions form a chain of spinners in which each level lists the locations under the one picked
 * above it, and the static strFormType decides which activity type the context is cast to.
 */
package co.fendezo.pocketsurvey;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.fendezo.pocketsurvey.db.TblLocationTypes;
import co.fendezo.pocketsurvey.db.TblLocations;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.misc.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The context is cast to ActivitySurveyForm in the checkbox listeners, and to ActivitySurveyForm
 * or ActivitySurveyFormTabbed by strFormType in the dropdown and photo handlers, so it must be one
 * of those activities.
 */
public class FormDynamicControlCreator {

    Context context = null;
    /**
     * Static, so one value is shared by every instance; only the exact string "simple" selects
     * ActivitySurveyForm, and any other value selects the tabbed form.
     */
    public static String strFormType ="";
    /**
     * Questions known to the form, hidden ones included; the constructor replaces it with the
     * caller's list, so additions and removals here are seen by the caller.
     */
    public ArrayList<TblQuestions> lstQuestions = new ArrayList<TblQuestions>();
    /**
     * Database helper; this field and tblLocationTypes are overwritten with lookup results in the
     * location methods, so later lookups run on the last fetched object.
     */
    private TblLocations tblLocations = new TblLocations();
    /**
     * Used only for question lookups and never reassigned.
     */
    private TblQuestions tblQuestions = new TblQuestions();
    private TblLocationTypes tblLocationTypes = new TblLocationTypes();
    /**
     * Container that all built views are inserted into and removed from; positions in it are
     * addressed through Global.insertIndex.
     */
    private LinearLayout layout = null;
    /**
     * Attached only to location spinners that have a child location question; a new selection
     * refills the child spinner.
     */
    AdapterView.OnItemSelectedListener LocationListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Spinner spinner = (Spinner) parent;
            // Location spinners carry their question's nId as view id, so the id finds the
            // question in lstQuestions.
            TblQuestions currentQuestion= getQuestion(spinner.getId());
            reloadChildDropDownLocation(currentQuestion);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Attached to each plain dropdown spinner that createDropDownItems sets up.
     */
    AdapterView.OnItemSelectedListener DropDownListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            int _questionId = parent.getId();
            // The selected text is an option item's title; getItemQuestion maps question id and
            // title back to that option row, whose nId is passed to manageOptionalQuestions as the
            // value instead of 0 or 1.
            String strANSWER= parent.getSelectedItem().toString();
            TblQuestions _question =tblQuestions.getItemQuestion(_questionId,strANSWER);
            TblQuestions _ddlquestion =getQuestion(_questionId);

            // New optional questions go directly after the spinner: with the spinner at child
            // index 4, insertion starts at 5.
            Global.insertIndex = layout.indexOfChild(parent);
            Global.insertIndex = Global.insertIndex + 1;
            manageOptionalQuestions(_ddlquestion,_question.nId);

            //Set Validation of The Form
            if(strFormType.equals("simple"))
            {
                ((ActivitySurveyForm)context).setValidation();
            }
            else{
                ActivitySurveyFormTabbed tabbedForm = (ActivitySurveyFormTabbed)context;
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Keeps the caller's list and container by reference; nothing is built until a create or
     * manage method runs, and Global.insertIndex must already point where views should go.
     */
    public FormDynamicControlCreator(Context c, ArrayList<TblQuestions> questions, LinearLayout fBody)
    {
        context = c;
        lstQuestions=questions;
        layout=fBody;
    }

    /**
     * Adds a label and a free-text answer box whose id is the question's nId; a required question
     * shows its error marker from the start, before any input.
     */
    public void createTextBox(TblQuestions Question) {

        EditText textV = new EditText(context);
        textV.setId(Question.nId);
        textV.setBackgroundResource(R.drawable.whitebtn);
        textV.setHintTextColor(Color.GRAY);
        textV.setTextColor(Color.BLACK);
        textV.setGravity(Gravity.LEFT);
        textV.setHint(context.getString(R.string.writeanswer));
        if(Question.bIsRequired)
        {
            textV.setError(context.getString(R.string.Require));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(60, 15, 60, 0);
        textV.setLayoutParams(params);
        textV.setId(Question.nId);
        TextView textLabel = CreateQuestionLabel(Question);
        setViewControls(Question, textV, textLabel);

    }

    /**
     * Builds the label without adding it; callers place it through setViewControls.
     */
    public TextView CreateQuestionLabel(TblQuestions Question)
    {
        TextView txtQuestionT = new TextView(context);
        txtQuestionT.setTextColor(Color.parseColor("#000000"));
        txtQuestionT.setTextSize(20);
        int _pos=0;
        // Only the text after the first "|" is shown: "Q1|Age" shows "Age", and a title without
        // "|" gives -1 here, so substring(0) keeps the whole title.
        _pos = Question.strTitle.indexOf("|");
        txtQuestionT.setGravity(Gravity.START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        // Top-level questions get a 55 px left margin and child questions 60 px, so children sit
        // slightly indented.
        if(String.valueOf(Question.nParentId).equals("0"))
        {
            params.setMargins(55, 50, 20, 0);
            txtQuestionT.setText(Question.strTitle.substring(_pos +1 ));
        }
        else
        {
            params.setMargins(60, 50, 20, 0);
            txtQuestionT.setText(Question.strTitle.substring(_pos +1 ));
        }
        txtQuestionT.setLayoutParams(params);
        return  txtQuestionT;
    }

    /**
     * Builds the comment box of a question whose bIsComment is set; the manage methods call it
     * after the question's own control, so the box follows that control.
     */
    public void createCommentBox(TblQuestions Question) {

        EditText textV = new EditText(context);
        textV.setBackgroundResource(R.drawable.whitebtn);
        textV.setHintTextColor(Color.GRAY);
        textV.setTextColor(Color.BLACK);
        // The multi-line flag, setSingleLine(false) and IME_FLAG_NO_ENTER_ACTION together let
        // Enter insert a line break instead of triggering an editor action.
        textV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textV.setMinLines(3);
        textV.setText("");
        textV.setSingleLine(false);
        textV.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        textV.setGravity(Gravity.CENTER_HORIZONTAL);
        textV.setHint(context.getString(R.string.Comment));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(60, 15, 60, 0);
        // A fixed 200 px height replaces WRAP_CONTENT, so the box does not grow with its text.
        params.height = 200;
        textV.setLayoutParams(params);
        //Save reference to a control
        setCommentControl(Question, textV);
    }

    /**
     * Adds a label and a checkbox whose own text is the raw title, including any part before "|"
     * that the label drops.
     */
    public void createCheckBox(TblQuestions Question) {

        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(Question.nId);
        checkBox.setChecked(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(60, 15, 0, 0);
        checkBox.setGravity(Gravity.CENTER_HORIZONTAL);


        checkBox.setButtonDrawable(R.drawable.customcheckbox);
        checkBox.setLayoutParams(params);
        checkBox.setText(Question.strTitle);
        setViewControls(Question, checkBox, CreateQuestionLabel(Question));
        // Only checkboxes that have child questions react to toggling.
        if( tblQuestions.hasChildQuestions(Question.nId))
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
                {
                    int _questionId = buttonView.getId();
                    // Checked maps to 1 and unchecked to 0, the values under which optional
                    // questions are looked up.
                    int _Ischecked = isChecked?1:0;
                    TblQuestions _question =tblQuestions.getQuestionByQuestionId(lstQuestions,_questionId);
                    // The optional branch is inserted right after the checkbox.
                    Global.insertIndex = layout.indexOfChild(buttonView);
                    Global.insertIndex = Global.insertIndex + 1;
                    manageOptionalQuestions(_question, _Ischecked);
                    ((ActivitySurveyForm)context).setValidation();
                }
            });
    }

    /**
     * Builds one checkbox per option item in a table wrapped in a ScrollView, so a long list
     * scrolls inside the form; nothing is added when the question has no option items.
     */
    public void createCheckBoxList(TblQuestions Question)
    {

        ArrayList<CheckBox> checboxes = new ArrayList<CheckBox>();
        ArrayList<TblQuestions> optionQuestions=new ArrayList<TblQuestions>();
        optionQuestions= tblQuestions.getListItems(Question.nId);
        if(optionQuestions!=null)
        {
            if (optionQuestions.size() > 0)
            {
                TableLayout tblOptions = new TableLayout(context);
                // The table and the ScrollView both carry the question's nId as tag, a boxed
                // Integer matched with equals; removeFromList and the item listeners find the list
                // through this tag.
                tblOptions.setTag(Question.nId);
                tblOptions.setBackgroundColor(Color.GRAY);

                for(final TblQuestions option :optionQuestions)
                {
                    TableRow row = new TableRow(context);
                    TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                    params.bottomMargin = 10;
                    row.setBackgroundColor(Color.WHITE);
                    row.setLayoutParams(params);
                    CheckBox chk = new CheckBox(context);
                    // Each checkbox id is its option item's nId, which the listener uses to fetch
                    // that item.
                    chk.setId(option.nId);
                    chk.setText(option.strTitle);
                    chk.setHeight(130);
                    row.addView(chk);
                    tblOptions.addView(row);
                    checboxes.add(chk);

                    Log.d("qid",String.valueOf(option.nId));
                    // Only options that own child questions get a listener.
                    if(tblQuestions.hasListboxChildQuestions(option.nId))
                    {
                        Log.d("found child", "yes");
                        Log.d("qid", String.valueOf(option.nId));
                        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                Log.d("selected", "yes");
                                int _questionId = buttonView.getId();
                                int _Ischecked = isChecked?1:0;
                                // The option item is fetched from the database; its nParentId is
                                // the checkbox-list question.
                                TblQuestions _question =tblQuestions.getQuestionById(_questionId);
                                Log.d("parent view",buttonView.getParent().getClass().toString());
                                // The ScrollView is a direct child of layout tagged with that
                                // parent id, and findViewWithTag checks a view before its
                                // descendants, so the branch goes right after the whole list
                                // rather than after the table inside it.
                                View vRoot=layout.findViewWithTag(_question.nParentId);
                                Global.insertIndex = layout.indexOfChild(vRoot);
                                Global.insertIndex = Global.insertIndex + 1;
                                manageOptionalQuestions(_question, _Ischecked);
                                ((ActivitySurveyForm)context).setValidation();
                            }


                        });
                    }

                }

                LinearLayout pls = new LinearLayout(context);
                pls.setOrientation(LinearLayout.VERTICAL);
                pls.addView(tblOptions);


                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                scrollParams.setMargins(50, 0, 50, 0);

                final ScrollView scrollView = new ScrollView(context);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.addView(pls);
                scrollView.setTag(Question.nId);
                scrollView.setLayoutParams(scrollParams);
                // Stops the outer scrolling parent from taking over the gesture so the inner list
                // can scroll; returning false still lets the ScrollView handle the event.
                scrollView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                TextView textLabel = CreateQuestionLabel(Question);
                // Set before setViewControls, which fills objInputControl only when it is null, so
                // the question keeps the checkbox list rather than the ScrollView; removeFromList
                // tells the two cases apart by this ArrayList.
                Question.objInputControl = checboxes;

                setViewControls(Question, scrollView, textLabel);

            }
        }
    }


    /**
     * Same layout as the text box, but with a numeric keyboard; TYPE_CLASS_NUMBER without flags
     * accepts digits only, with no sign or decimal point.
     */
    public void createNumberBox(TblQuestions Question) {

        EditText textV = new EditText(context);
        textV.setBackgroundResource(R.drawable.whitebtn);
        textV.setHintTextColor(Color.GRAY);
        textV.setTextColor(Color.BLACK);
        textV.setText("");
        textV.setGravity(Gravity.CENTER_HORIZONTAL);
        textV.setHint(context.getString(R.string.Number));
        textV.setInputType(InputType.TYPE_CLASS_NUMBER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(60, 15, 60, 0);
        textV.setLayoutParams(params);
        textV.setId(Question.nId);
        TextView textLabel = CreateQuestionLabel(Question);
        setViewControls(Question, textV, textLabel);

    }

    /**
     * Adds a label and a button that opens a date picker and shows the chosen date as its text.
     */
    public void createDateBox(final TblQuestions Question) {

        // create the date picker button
        final Calendar c = Calendar.getInstance();
        // Read once when the button is built, so the dialog always opens on that day rather than
        // on a date chosen earlier.
        final int mYear = c.get(Calendar.YEAR);
        final int mMonth = c.get(Calendar.MONTH);
        final int mDay = c.get(Calendar.DAY_OF_MONTH);
        final Button btnDate = new Button(context);
        btnDate.setBackgroundResource(R.drawable.whitebtn);
        btnDate.setTextColor(Color.BLACK);
        btnDate.setGravity(Gravity.LEFT);
        btnDate.setText(context.getString(R.string.Date));
        btnDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // DatePicker months are zero-based, hence the +1: month 0 and day 9 show
                        // as "1-9-" followed by the year.
                        btnDate.setText((monthOfYear + 1) + "-" + dayOfMonth + "-" + year);
                    }
                }, mYear, mMonth, mDay);
                dialog.show();

            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(60, 15, 60, 0);
        btnDate.setLayoutParams(params);
        btnDate.setId(Question.nId);
        TextView textLabel = CreateQuestionLabel(Question);
        setViewControls(Question, btnDate, textLabel);

    }

    /**
     * Builds nothing when the question has no option items, whether the lookup gives null or an
     * empty list.
     */
    public void createDropDown(TblQuestions Question) {
        ArrayList<TblQuestions> optionQuestions= tblQuestions.getListItems(Question.nId);
        if(optionQuestions!=null) {
            if (optionQuestions.size() > 0)
                createDropDownItems(layout, Question, optionQuestions);
        }
    }

    /**
     * Location questions chain by nParentId, each title naming a location type; a top-level
     * question lists every location of its type, and each child lists the locations under the one
     * selected in its parent spinner.
     */
    public void createDropDownLocation(TblQuestions Question) {
        if(Question.nParentId==0)
        {
            ArrayList<TblLocations> Regions=  tblLocations.getLocationsByType(Question.strTitle);
            // With no locations of this type no view is added and the chain below is not built.
            if(Regions.size()>0)
            {
                Spinner location = createDropDownItemsOfLocations(Question,Regions);
                location.setId(Question.nId);
                setViewControls(Question, location, CreateQuestionLabel(Question));
                //Check child exist, so add child in controls list.
                if(tblQuestions.hasQuestions(Question.nId)) {
                    // getQuestionByParentId yields one child, so each level has at most one next
                    // level; addQuestions puts it in lstQuestions before it is built, as
                    // setViewControls requires.
                    TblQuestions subQuestion = tblQuestions.getQuestionByParentId(Question.nId);
                    addQuestions(subQuestion);
                    // The child is built at once from this spinner's current selection, which is
                    // its first entry right after the adapter is set.
                    createDropDownLocation(subQuestion);
                    // The listener is attached only after the child exists, so a later selection
                    // has a child spinner to refill.
                    location.setOnItemSelectedListener(LocationListener);
                }
            }
        }
        else{

            //Check Parent question and get the value of the parent question.
            TblQuestions ParentQuestion = getParentQuestion(Question);
            // Precondition: the parent question is already in lstQuestions with its spinner built,
            // which holds when the chain is built top-down from the branch above.
            Spinner parentLocation= (Spinner) ParentQuestion.objInputControl;
            String parentValue= parentLocation.getSelectedItem().toString();
            // The parent's title names its location type; that type id plus the selected name
            // identify one location record, whose children fill this spinner. Both lookups
            // overwrite the helper fields.
            tblLocationTypes =  tblLocationTypes.getLocation(ParentQuestion.strTitle);
            tblLocations = tblLocations.getLocationByNameAndTypeId(parentValue, tblLocationTypes.nId);
            ArrayList<TblLocations> CurrentLocations =  tblLocations.getLocationbyParentId(tblLocations.nId);
            if(CurrentLocations.size()>0)
            {
                Spinner location = createDropDownItemsOfLocations(Question,CurrentLocations);
                location.setId(Question.nId);
                setViewControls(Question, location, CreateQuestionLabel(Question));
                //Check child exist, so add child in controls list.
                if(tblQuestions.hasQuestions(Question.nId)) {
                    TblQuestions subQuestion = tblQuestions.getQuestionByParentId(Question.nId);
                    addQuestions(subQuestion);
                    createDropDownLocation(subQuestion);
                    location.setOnItemSelectedListener(LocationListener);
                }
            }

        }
    }

    /**
     * Adds only a button, with no label, that hands the question to the hosting activity's
     * startCamera.
     */
    public void createPhotoButton(final TblQuestions Question)
    {
        Button btnCamera=new Button(context);
        btnCamera.setText(context.getString(R.string.photo));
        btnCamera.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
        btnCamera.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        btnCamera.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_camera), null, null, null);

        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // "simple" selects ActivitySurveyForm, and any other value selects the tabbed
                    // form.
                    if(strFormType.equals("simple"))
                    {
                       ((ActivitySurveyForm)context).startCamera(Question);
                    }
                    else
                        ((ActivitySurveyFormTabbed)context).startCamera(Question);

                } catch (IOException e) {
                    // A failure to start the camera is only printed, and the form shows nothing.
                    e.printStackTrace();
                }


            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 15, 0, 0);
        btnCamera.setLayoutParams(params);
        // The two-argument overload leaves objLabelControl unset.
        setViewControls(Question, btnCamera);
    }

    /**
     * Runs when a location spinner's selection changes: refills the next level's existing spinner
     * in place from the locations under the newly selected one, then repeats with the question
     * getQuestionByParentId returns.
     */
    private void reloadChildDropDownLocation(TblQuestions Question)
    {
        //Check Parent question and get the value of the parent question.
        TblQuestions chlidQuestion = getChildQuestion(Question);

        // Nothing happens unless a child question is in lstQuestions and both spinners were built.
        if(chlidQuestion!=null &&  Question.objInputControl!=null && chlidQuestion.objInputControl!=null)
        {
            Spinner parentLocation= (Spinner) Question.objInputControl;

            String parentValue= parentLocation.getSelectedItem().toString();
            TblLocationTypes parent = tblLocationTypes.getLocation(Question.strTitle);
            tblLocations = tblLocations.getLocationByNameAndTypeId(parentValue,parent.nId);
            ArrayList<TblLocations> CurrentLocations =  tblLocations.getLocationbyParentId(tblLocations.nId);
            // The child already has a spinner, so its adapter is swapped instead of a new view
            // being made, and nothing is added to layout; an empty result leaves the child spinner
            // with no entries.
            createDropDownItemsOfLocations(chlidQuestion,CurrentLocations);
            if(tblQuestions.hasQuestions(Question.nId)) {
                TblQuestions subQuestion = tblQuestions.getQuestionByParentId(Question.nId);
                addQuestions(subQuestion);
                reloadChildDropDownLocation(subQuestion);
            }
        }

    }

    // Dynamic Controls Code
    @SuppressWarnings("static-access")
    private Spinner createDropDownItems(LinearLayout layout,TblQuestions Question, ArrayList<TblQuestions>optionQuestions ) {

        // A question that already has a spinner reuses it with its adapter cleared; otherwise a
        // new spinner gets the question's nId as id, which DropDownListener relies on.
        Spinner spinnerDynamic = null;
        if(Question.objInputControl!=null) {
            spinnerDynamic = (Spinner) Question.objInputControl;
            spinnerDynamic.setAdapter(null);
        }
        else
        {
            spinnerDynamic = new Spinner(context);
            spinnerDynamic.setId(Question.nId);
        }
        List<String> spinnerArray = new ArrayList<String>();
        for (TblQuestions question : optionQuestions)
        {
            // Entries are option item titles in the order returned; DropDownListener maps the
            // selected title back to its item.
            spinnerArray.add( question.strTitle);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDynamic.setAdapter(spinnerArrayAdapter);
        spinnerDynamic.setBackgroundColor(Color.WHITE);
        spinnerDynamic.setOnItemSelectedListener(DropDownListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        params.setMargins(60, 15, 60, 0);

        spinnerDynamic.setLayoutParams(params);
        spinnerDynamic.setId(Question.nId);
        // Label and spinner are inserted at Global.insertIndex through setViewControls.
        setViewControls(Question, spinnerDynamic,CreateQuestionLabel(Question));
        return spinnerDynamic;
    }


    /**
     * Like createDropDownItems, but it never adds the spinner to layout and sets no listener;
     * callers decide both.
     */
    private Spinner createDropDownItemsOfLocations(TblQuestions Question, ArrayList<TblLocations>lstLocations ) {

        Spinner spinnerDynamic = null;
        if(Question.objInputControl!=null) {
            spinnerDynamic = (Spinner) Question.objInputControl;
            spinnerDynamic.setAdapter(null);
        }
        else
        {
            spinnerDynamic = new Spinner(context);
            spinnerDynamic.setId(Question.nId);
        }
        // With an empty list no adapter is set, so a reused spinner becomes empty and a new one
        // has no entries.
        if(lstLocations.size()>0) {
            List<String> spinnerArray = new ArrayList<String>();
            for (TblLocations question : lstLocations) {
                spinnerArray.add(question.strLocation);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDynamic.setAdapter(spinnerArrayAdapter);
            spinnerDynamic.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            params.setMargins(60, 15, 60, 0);

            spinnerDynamic.setLayoutParams(params);
        }
        return spinnerDynamic;
    }

    /**
     * Precondition: Question is in lstQuestions, found with indexOf; otherwise the index is -1 and
     * get throws.
     */
    private void setViewControls(TblQuestions Question, View Control, View Label) {

        int iQustion_loc = -1;
        iQustion_loc = lstQuestions.indexOf(Question);
        // Only fills an empty slot, so a checkbox list's ArrayList or a reused spinner stays as
        // stored.
        if (lstQuestions.get(iQustion_loc).objInputControl == null)
            lstQuestions.get(iQustion_loc).objInputControl = Control;
        Question.objLabelControl = Label;
        // Each insert advances the shared cursor: starting at 5, the label lands at 5, the control
        // at 6, and the next view at 7.
        layout.addView(Label, Global.insertIndex++);
        layout.addView(Control, Global.insertIndex++);
    }
    private void setViewControls(TblQuestions Question, View Control) {

        int iQustion_loc = -1;
        iQustion_loc = lstQuestions.indexOf(Question);
        if (lstQuestions.get(iQustion_loc).objInputControl == null)
            lstQuestions.get(iQustion_loc).objInputControl = Control;
        layout.addView(Control, Global.insertIndex++);
    }

    /**
     * The comment box goes in at the cursor and is stored apart from objInputControl, so
     * removeFromList can remove it when bIsComment is set.
     */
    private void setCommentControl(TblQuestions Question, View Control) {
        Question.objCommentBox = (EditText) Control;
        layout.addView(Control, Global.insertIndex++);
    }
    /**
     * Returns the first list question whose nId equals this question's nParentId, or null if none
     * is loaded.
     */
    public TblQuestions getParentQuestion(TblQuestions Question)
    {
        for(TblQuestions _question: lstQuestions) {
            if(_question.nId == Question.nParentId)
            {
                return _question;
            }

        }
        return null;
    }

    /**
     * Returns only the first question whose parent is this one, so a location chain follows a
     * single child per level; returns null if there is none.
     */
    private TblQuestions getChildQuestion(TblQuestions Question)
    {
        for(TblQuestions _question: lstQuestions) {
            if(_question.nParentId == Question.nId)
            {
                return _question;
            }

        }
        return null;
    }

    /**
     * Prevents duplicate entries when a location chain is rebuilt or reloaded. The question comes
     * fresh from the database, so it is matched by id.
     */
    private void addQuestions(TblQuestions Question)
    {
        if(getQuestion(Question.nId) == null)
            lstQuestions.add(Question);
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    private TblQuestions getQuestion(int _questionId)
    {
        for(TblQuestions _question: lstQuestions) {
            if(_question.nId == _questionId)
            {
                return _question;
            }

        }
        return null;
    }

    /**
     * Builds a question's children depth-first: all children are appended to lstQuestions first,
     * as setViewControls needs, then each visible one is built with its comment box and its own
     * children, so each subtree stays contiguous at the cursor.
     */
    public void manageChildQuestions(TblQuestions Question)
    {
        if(tblQuestions.hasChildQuestions(Question.nId))
        {
            ArrayList<TblQuestions> ChildQuestions =  tblQuestions.getQuestionsByParentId(Question.nId);
            if(ChildQuestions.size()>0) {
                lstQuestions.addAll(ChildQuestions);
                for (TblQuestions question : ChildQuestions)
                {
                    // Hidden questions and "Item" rows stay in lstQuestions without views, and
                    // their children are not built here.
                    if (question.bIsHidden == false && !question.strControlType.equals("Item"))
                    {
                        // Types are compared in lower case; a type matching none of these builds
                        // no control, though its comment box and children are still handled.
                        if (question.strControlType.toLowerCase().equals("textbox"))
                            createTextBox(question);
                        else if (question.strControlType.toLowerCase().equals("dropdownlist"))
                            createDropDown(question);
                        else if (question.strControlType.toLowerCase().equals("location"))
                            createDropDownLocation(question);
                        else if (question.strControlType.toLowerCase().equals("datebox"))
                            createDateBox(question);
                        else if (question.strControlType.toLowerCase().equals("numberbox"))
                            createNumberBox(question);
                        else if (question.strControlType.toLowerCase().equals("checkbox"))
                            createCheckBox(question);
                        else if (question.strControlType.toLowerCase().equals("photo"))
                            createPhotoButton(question);
                        else if(question.strControlType.toLowerCase().equals("checkboxlist"))
                            createCheckBoxList(question);
                        if (question.bIsComment)
                            createCommentBox(question);
                        manageChildQuestions(question);
                    }
                }
            }
        }
    }

    /**
     * Replaces the optional branch under a control: isChecked is 0 or 1 from a checkbox, or the
     * selected option's nId from a dropdown, and selects which optional questions to show.
     */
    public void manageOptionalQuestions(TblQuestions Question,int isChecked)
    {
        // Removing first takes the previous branch off the screen and out of lstQuestions before
        // the new one is built.
        removeOptionalQuestions(Question);
        if( tblQuestions.hasOptionalQuestions(Question.nId,isChecked))
        {
            ArrayList<TblQuestions> ChildQuestions =  tblQuestions.getOptionalQuestions(Question.nId, isChecked);
            if(ChildQuestions.size()>0) {
                // Appended before building, as in manageChildQuestions.
                lstQuestions.addAll(ChildQuestions);
                for (TblQuestions question : ChildQuestions)
                {
                if (question.bIsHidden == false && !question.strControlType.equals("Item"))
                {
                    if (question.strControlType.toLowerCase().equals("textbox"))
                        createTextBox(question);
                    else if (question.strControlType.toLowerCase().equals("dropdownlist"))
                        createDropDown(question);
                    else if (question.strControlType.toLowerCase().equals("location"))
                        createDropDownLocation(question);
                    else if (question.strControlType.toLowerCase().equals("datebox"))
                        createDateBox(question);
                    else if (question.strControlType.toLowerCase().equals("numberbox"))
                        createNumberBox(question);
                    else if (question.strControlType.toLowerCase().equals("checkbox"))
                        createCheckBox(question);
                    else if (question.strControlType.toLowerCase().equals("photo"))
                        createPhotoButton(question);
                    else if(question.strControlType.toLowerCase().equals("checkboxlist"))
                        createCheckBoxList(question);

                    if (question.bIsComment)
                        createCommentBox(question);
                    manageChildQuestions(question);
                }
            }
            }
        }
    }


    /**
     * Recursively removes each question that can hang under this one, whichever branch is showing,
     * because the shown branch is not recorded anywhere.
     */
    public void removeOptionalQuestions(TblQuestions Question)
    {
        ArrayList<TblQuestions> optionalQuestions =new ArrayList<TblQuestions>();
        // A checkbox may be showing either branch, so both the 0 and the 1 lists are collected.
        if (Question.strControlType.toLowerCase().equals("checkbox"))
        {
            ArrayList<TblQuestions> uncheckedQuestions= tblQuestions.getOptionalQuestions(Question.nId, 0);
            ArrayList<TblQuestions> checkedQuestions= tblQuestions.getOptionalQuestions(Question.nId, 1);
            if(uncheckedQuestions!=null && uncheckedQuestions.size()>0)
                optionalQuestions.addAll(uncheckedQuestions);
            if(checkedQuestions!=null && checkedQuestions.size()>0)
                optionalQuestions.addAll(checkedQuestions);
        }
        else if (Question.strControlType.toLowerCase().toString().equals("dropdownlist"))
        {
            // Each option item's optional questions are cleared through the item case;
            // removeFromList later skips the items themselves.
            optionalQuestions =  tblQuestions.getListItems(Question.nId);
            if(optionalQuestions!=null && optionalQuestions.size()>0)
            {
                for(TblQuestions option: optionalQuestions)
                {
                    removeOptionalQuestions(option);
                }
            }
        } else if (Question.strControlType.toLowerCase().toString().equals("checkboxlist")) {

            optionalQuestions = tblQuestions.getListItems(Question.nId);
            if(optionalQuestions!=null && optionalQuestions.size()>0)
            {
                for(TblQuestions option: optionalQuestions)
                {
                    removeOptionalQuestions(option);
                }
            }
            // A checkbox list also removes its own list and label here, in addition to clearing
            // each option's branch.
            removeFromList(Question);
        } else if (Question.strControlType.toLowerCase().toString().equals("item")) {
            // Items use the one-argument lookup, with no checked value.
            optionalQuestions= tblQuestions.getOptionalQuestions(Question.nId);
        } else
            optionalQuestions = tblQuestions.getQuestionsByParentId(Question.nId);
        // Descendants go first and then the question itself, so a whole subtree leaves both the
        // layout and lstQuestions.
        if (optionalQuestions != null && optionalQuestions.size()>0)
            for (TblQuestions question : optionalQuestions)
            {
                removeOptionalQuestions(question);
                removeFromList(question);
            }
    }

        /**
         * Removes a question's views and its lstQuestions entry; "item" rows have no views and are
         * left alone, and a question not in the list changes nothing.
         */
        public void removeFromList(TblQuestions Question)
        {
            if (!Question.strControlType.toLowerCase().equals("item"))
            {
                boolean removed = false;
                int iq = -1;

                for (TblQuestions _question : lstQuestions)
                {
                    iq = iq + 1;
                    if (_question.nId == Question.nId)
                    {
                        // A plain View control, or none, is removed directly. An ArrayList control
                        // means a checkbox list, whose container is found through its tag.
                        if (_question.objInputControl == null || _question.objInputControl.getClass() != ArrayList.class)
                        {
                            layout.removeView((View)_question.objInputControl);
                            layout.removeView((View)_question.objLabelControl);
                            if(_question.bIsComment)
                                layout.removeView(_question.objCommentBox);
                            removed = true;
                            break;
                        }
                        else
                        {
                            View chkView;
                            if (_question.objInputControl.getClass() == ArrayList.class)
                            {
                                // The ScrollView is a direct child of layout and is matched before
                                // the table it contains, so removeView, which acts only on direct
                                // children, takes away the whole list.
                                chkView =layout.findViewWithTag(_question.nId);
                                layout.removeView(chkView);
                                layout.removeView((View)_question.objLabelControl);
                                if(_question.bIsComment)
                                    layout.removeView(_question.objCommentBox);
                                removed = true;
                                break;
                            }

                        }
                    }
                }
                // Removing after the loop avoids changing lstQuestions while iterating it, which
                // would throw ConcurrentModificationException; iq then holds the matched position.
                if (removed)
                    lstQuestions.remove(iq);
            }
        }
}
