package co.fendezo.pocketsurvey;

import android.app.ActionBar;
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
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblLocationTypes;
import co.fendezo.pocketsurvey.db.TblLocations;
import co.fendezo.pocketsurvey.db.TblQuestionAttributes;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.misc.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance serves one form layout. Its public lists are the caller's own objects, so every
 * question added to or removed from lstQuestions here is visible to the caller. The Global fields
 * it reads and writes (insertIndex, recording, lstNumberBoxIds, bitNumberCorrect) belong to the
 * class Global and are shared with every other instance.
 */
public class FormTabbedDynamicControlCreator {
    /**
     * The same context is the view context for every control. It is also cast to Activity for
     * inflaters and fragments, and to ActivitySurveyFormTabbed for recording, capture, signatures
     * and tab validation.
     */
    Context context = null;
    /**
     * Questions currently on the form. The create methods look a question up here by nId and store
     * its views on that entry, so a question must be added to this list before its control is
     * built.
     */
    public ArrayList<TblQuestions> lstQuestions = new ArrayList<>();
    /**
     * Saved answers. FindAnswerByQuestion picks from them by question id whenever dependent
     * questions are built, so restored dependents show their earlier values.
     */
    public ArrayList<TblAnswers> lstAnswers = new ArrayList<TblAnswers>();
    /**
     * Query helper whose reference is replaced by the result of each location lookup, so after a
     * lookup it holds the last location row found, or null.
     */
    private TblLocations tblLocations = new TblLocations();
    private TblQuestions tblQuestions = new TblQuestions();
    /**
     * Replaced by the location type of the last parent question looked up.
     */
    private TblLocationTypes tblLocationTypes = new TblLocationTypes();
    /**
     * Replaced on every number or decimal box by that question's attribute row, or by null when
     * none exists.
     */
    private TblQuestionAttributes tblQuestionAttributes = new TblQuestionAttributes();
    /**
     * Row holding the start and view buttons of a media question that has a saved answer. Each
     * such control builds a new row, so the field refers only to the latest one.
     */
    private LinearLayout linearLayoutMediaFiles;
    /**
     * Player created by the latest audioPlayer call; each playback creates a new one.
     */
    MediaPlayer mp;
    /**
     * Range of the latest decimal box. Each focus listener keeps its own copy through its
     * parameters, so a later box does not change an earlier box's range.
     */
    float minimumFloat;
    float maximumFloat;
    /**
     * Range of the latest number box. When the attribute property matches none of the three known
     * forms, these keep the values left by the previous box.
     */
    Integer minimum;
    Integer maximum;
    boolean recording;
    /**
     * Fetched from the activity again on each time-button tap.
     */
    FragmentManager fragmentManager;

    /**
     * The form container; every control is inserted into it at Global.insertIndex.
     */
    private LinearLayout layout = null;
    /**
     * Static because TimePickerFragment is a static class with no reference to this instance. Each
     * time-button tap stores the tapped button here, and onTimeSet writes the chosen time into
     * whichever button was tapped last.
     */
    public static Button timeButton;

    /**
     * Shared by every checkbox of every checkbox list. A checkbox's id is the id of its item
     * question, whose nParentId is the id of the list question, so both records can be found from
     * the button alone.
     */
    CompoundButton.OnCheckedChangeListener lstboxCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            TblQuestions checkedOption = tblQuestions.getQuestionById(id);
            // The list question, whose tab is revalidated after every change.
            TblQuestions optionQuestion = tblQuestions.getQuestionById(checkedOption.nParentId);

            if (isChecked) {
                // checkbox -> row -> table -> inner layout -> scroll view
                View item = (View) buttonView.getParent().getParent().getParent().getParent();
                // Dependents of the option start right below the list's scroll view. If the scroll
                // view is child 7 of the layout, the first new label goes to position 8.
                Global.insertIndex = layout.indexOfChild(item);
                Global.insertIndex++;

                // The option's id is passed as the value, so only the questions tied to that
                // option are built.
                manageOptionalQuestions(optionQuestion, id);
            } else {
                // Unchecking removes only this option's questions, so options that stay checked
                // keep theirs.
                removeCheckBoxListOptionalQuestions(checkedOption);
            }

            ((ActivitySurveyFormTabbed) context).setValidation(optionQuestion.nTabId);
        }
    };

    /**
     * Attached only to a location spinner that has a child location question, and only after that
     * child has been built. A new selection refills the child's spinner and, further down the
     * chain, each deeper one.
     */
    AdapterView.OnItemSelectedListener LocationListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner q1Location = (Spinner) parent;
            // The spinner's id is its question id, so this finds the entry whose objInputControl
            // is this spinner. reloadChildDropDownLocation returns at once when that entry or the
            // child's spinner is missing.
            TblQuestions q1 = getQuestion(q1Location.getId());

            reloadChildDropDownLocation(q1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Attached to every dropdown built by createDropDownItems. Android's Spinner also reports its
     * current selection once laid out, so this runs for the first item or the restored answer as
     * well as for user choices.
     */
    AdapterView.OnItemSelectedListener DropDownListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int optionId = parent.getId();
            String option = parent.getSelectedItem().toString();
            // The item question is found from the dropdown's id together with the text of the
            // selected title.
            TblQuestions optionQuestion = tblQuestions.getItemQuestion(optionId, option);
            TblQuestions q = getQuestion(optionId);

            // The spinner is a direct child of the layout, so its dependents go right below it. A
            // spinner at child 4 puts the first new label at position 5.
            Global.insertIndex = layout.indexOfChild(parent);
            Global.insertIndex++;

            // With the item's id as the value, manageOptionalQuestions removes the dependents of
            // every item of this dropdown and then builds only those of the chosen item, so
            // switching items swaps the whole dependent set.
            manageOptionalQuestions(q, optionQuestion.nId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores references, not copies, of the two lists and the layout. Global.insertIndex is not
     * reset here, so the caller sets it before the first create call.
     */
    public FormTabbedDynamicControlCreator(Context context, ArrayList<TblQuestions> questions, ArrayList<TblAnswers> answers, LinearLayout currentLayout) {
        this.context = context;
        lstQuestions = questions;
        lstAnswers = answers;
        layout = currentLayout;
    }

    /**
     * Create TextBox Control
     */
    public void createTextBox(final TblQuestions question, TblAnswers answers) {
        // Adds a label and then a single-line text field at Global.insertIndex. A saved answer
        // fills the field, and a required question gets its error mark at once, before any input.
        EditText txt = new EditText(context);
        txt.setId(question.nId);
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setHintTextColor(Color.GRAY);
        txt.setTextColor(Color.BLACK);
        if (answers != null)
            txt.setText(answers.strAnswer.toString());
        txt.setTextSize(12.0F);
        txt.setGravity(Gravity.LEFT);
        txt.setHint(Global.getResourceText("txt_hint"));
        if (question.bIsRequired == true)
            txt.setError(context.getString(R.string.Require));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: the field is inset 60 on the left and right and 15 from the view
        // above.
        param.setMargins(60, 15, 60, 0);
        txt.setLayoutParams(param);
        txt.setId(question.nId);
        // The label is built after the field but placed above it, because setViewControls inserts
        // the label first.
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, txt, label);

    }

    /**
     * Create TextArea Control
     */
    public void createTextArea(TblQuestions question, TblAnswers answers) {
        // Placed in the same way as createTextBox, but with a multi-line field that shows five to
        // eight lines and scrolls vertically past that.
        EditText txt = new EditText(context);
        txt.setId(question.nId);
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setHintTextColor(Color.GRAY);
        txt.setTextSize(12.0F);
        txt.setTextColor(Color.BLACK);
        txt.setSingleLine(false);
        if (answers != null)
            txt.setText(answers.strAnswer.toString());
        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        txt.setHint(Global.getResourceText("txt_hint"));
        if (question.bIsRequired == true)
            txt.setError(context.getString(R.string.Require));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 60, 0);
        txt.setMinLines(5);
        txt.setGravity(Gravity.TOP | Gravity.LEFT);
        txt.setVerticalScrollBarEnabled(true);
        txt.setHorizontallyScrolling(false);
        txt.setMaxLines(8);
        txt.setLayoutParams(param);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, txt, label);
    }

    /**
     * Create Question Label Control
     */
    public TextView CreateQuestionLabel(TblQuestions question) {
        // The label shows the question title after its first "|". For example, "3|Age" gives
        // "Age", while a title without "|" makes indexOf return -1, so substring(0) keeps the
        // whole title.
        TextView label = new TextView(context);
        label.setTextColor(Color.parseColor("#000000"));
        label.setTextSize(12.0F);
        int startingIndex = question.strTitle.indexOf("|");
        label.setGravity(Gravity.START);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        param.leftMargin = 30;
        // nParentId 0 marks a top-level question, whose label sits 55 px from the left; dependent
        // questions sit at 60. Both setMargins calls replace the leftMargin assigned above.
        if (String.valueOf(question.nParentId).equals("0")) {
            param.setMargins(55, 50, 20, 0);
            label.setText(question.strTitle.substring(startingIndex + 1));
        } else {
            param.setMargins(60, 50, 20, 0);
            label.setText(question.strTitle.substring(startingIndex + 1));
        }
        label.setLayoutParams(param);
        return label;
    }

    /**
     * Create Comment Control
     */
    public void createCommentBox(TblQuestions question) {
        // The comment box gets no id and no saved answer, so it always starts empty. It is
        // recorded on question.objCommentBox, and callers build it right after the question's own
        // control so that it lands below that control. Its height is fixed at 200 px.
        EditText txtcomment = new EditText(context);
        txtcomment.setBackgroundResource(R.drawable.whitebtn);
        txtcomment.setHintTextColor(Color.GRAY);
        txtcomment.setTextColor(Color.BLACK);
        txtcomment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        txtcomment.setMinLines(3);
        txtcomment.setText("");
        txtcomment.setSingleLine(false);
        // Keeps the Enter key inserting line breaks rather than triggering an editor action.
        txtcomment.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        txtcomment.setGravity(Gravity.CENTER_HORIZONTAL);
        txtcomment.setHint(Global.getResourceText("txt_hint_comment"));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 60, 0);
        param.height = 200;
        txtcomment.setLayoutParams(param);
        setCommentControl(question, txtcomment);
    }

    /**
     * Create CheckBox Control
     */
    public void createCheckBox(final TblQuestions question, TblAnswers answers) {
        // Shows the question twice: as a label holding the title after "|", and as the checkbox's
        // own text holding the full title.
        CheckBox check = new CheckBox(context);
        check.setId(question.nId);
        // A saved answer is "true" or "false".
        check.setChecked(answers != null && answers.strAnswer.equals("true"));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 0, 0);
        check.setGravity(Gravity.CENTER_HORIZONTAL);
        check.setButtonDrawable(R.drawable.customcheckbox);
        check.setLayoutParams(param);
        check.setText(question.strTitle);
        setViewControls(question, check, CreateQuestionLabel(question));

        // Dependents are wired only when tblQuestions.hasChildQuestions reports any for this
        // question. The listener is attached after setChecked, so a restored "true" shows no
        // dependents until the box is toggled.
        if (tblQuestions.hasChildQuestions(question.nId)) {
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id = buttonView.getId();
                    // Looked up in the form's own list by the box's id, which equals question.nId.
                    TblQuestions chkOption = tblQuestions.getQuestionByQuestionId(lstQuestions, id);

                    if (isChecked) {
                        // The checkbox is a direct child of the layout, so its dependents start
                        // right below it.
                        Global.insertIndex = layout.indexOfChild(buttonView);
                        Global.insertIndex ++;

                        // 1 is the value for the checked state. Unchecking goes through
                        // removeOptionalQuestions, which clears both the value-0 and the value-1
                        // sets.
                        manageOptionalQuestions(chkOption, 1);
                    } else {
                        removeOptionalQuestions(chkOption);
                    }

                    ((ActivitySurveyFormTabbed)context).setValidation(question.nTabId);
                }
            });
        }
    }

    /**
     * Create Audio record control
     */
    public void createAudioButton(final TblQuestions question, final TblAnswers answers) {
        // With a saved recording, a horizontal row holds a record button and a play button;
        // without one, only the record button is added. Both record buttons toggle
        // Global.recording, which every audio button shares, so a tap on any audio button while a
        // recording runs takes the stop branch.
        if (answers != null) {

            linearLayoutMediaFiles = new LinearLayout(context);
            linearLayoutMediaFiles.setOrientation(LinearLayout.HORIZONTAL);

            final Button startBtn = new Button(context);
            startBtn.setId(question.nId);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            startBtn.setPadding(50, 0, 0, 0);
            // Both branches load the same start icon; the API level only decides which loader is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_mic_recordstart), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstart), null, null, null);

            // The saved file name is copied to question.strValue before the controls are built.
            question.strValue = answers.strAnswer;
            TextView label = CreateQuestionLabel(question);
            // As the row's first child, the record button becomes the question's objInputControl
            // in setViewControls.
            linearLayoutMediaFiles.addView(startBtn);

            // set on-click listener
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ActivitySurveyFormTabbed activitySurveyFormTabbed = (ActivitySurveyFormTabbed) context;
                        // The flag is read before it is flipped. True means a recording is
                        // running, so this tap stops it and restores the start icon.
                        if (Global.recording == true) {
                            Global.recording = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_mic_recordstart);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            } else {
                                Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstart);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            }
                            Toast.makeText(context, Global.getResourceText("msg_audio_recording_finished"), Toast.LENGTH_SHORT).show();
                            activitySurveyFormTabbed.stopAudio(v);
                        } else {
                            Global.recording = true;
                            // recordAudio runs before the icon changes. If it throws, the start
                            // icon stays and the catch below resets the flag.
                            activitySurveyFormTabbed.recordAudio(question, v);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_mic_recordstop);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            } else {
                                Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstop);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            }
                            Toast.makeText(context, "Recording Started", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A recording that failed to start is not running, so the next tap starts
                        // one again. The message may be null, which Log rejects.
                        Global.recording = false;
                        Log.e("Exception", String.valueOf(e.getMessage()));
                        Log.i("Exceptioncatch", String.valueOf(e.getMessage()));
                    }
                }
            });

            // The play button has no id; only the record button can be reached through the
            // question's objInputControl.
            final Button btnIcon = new Button(context);
            btnIcon.setGravity(Gravity.CENTER_HORIZONTAL);
            btnIcon.setTextSize(12.0F);
            btnIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_play_audio), null, null, null);
            else
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_play_audio), null, null, null);

            btnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Drawable img = context.getResources().getDrawable(R.drawable.ic_mic_recordstop);
                        btnIcon.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    } else {
                        Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstop);
                        btnIcon.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    }
                    btnIcon.setEnabled(false);
                    // The button stays disabled until audioPlayer enables it again, when playback
                    // completes or fails.
                    audioPlayer(answers.strAnswer, btnIcon);
                }

                protected void onDestroy(View v) {
                    mp.release();
                    Toast.makeText(context, "End", Toast.LENGTH_SHORT).show();

                }
            });

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param.setMargins(60, 15, 0, 0);
            btnIcon.setPadding(50, 0, 0, 0);
            btnIcon.setLayoutParams(param);
            linearLayoutMediaFiles.addView(btnIcon);
            // The row, not the record button, goes into the layout; removeFromList later climbs
            // from the button to this row.
            setViewControls(question, linearLayoutMediaFiles, label);
        } else {
            // Without a saved answer, the record button itself is inserted into the layout and
            // recorded as the input control.
            final Button startBtn = new Button(context);
            startBtn.setId(question.nId);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            startBtn.setPadding(50, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_mic_recordstart), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstart), null, null, null);
            setViewControls(question, startBtn, CreateQuestionLabel(question));
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ActivitySurveyFormTabbed activitySurveyFormTabbed = (ActivitySurveyFormTabbed) context;
                        if (Global.recording == true) {
                            Global.recording = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_mic_recordstart);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            } else {
                                Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstart);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            }
                            Toast.makeText(context, Global.getResourceText("msg_audio_recording_finished"), Toast.LENGTH_SHORT).show();
                            activitySurveyFormTabbed.stopAudio(v);
                        } else {
                            Global.recording = true;
                            activitySurveyFormTabbed.recordAudio(question, v);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_mic_recordstop);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            } else {
                                Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstop);
                                startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            }
                            Toast.makeText(context, "Recording Started", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Global.recording = false;
                        Log.e("Exception", String.valueOf(e.getMessage()));
                        Log.i("Exceptioncatch", String.valueOf(e.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Create Signature Control
     */
    public void createSignatureButton(final TblQuestions question, final TblAnswers answers) {
        // Follows the same layout rule as createAudioButton. A saved signature adds a row with a
        // sign button and a view button; otherwise only the sign button is added. Both sign
        // buttons open the activity's signature dialog for this question.
        if (answers != null) {
            linearLayoutMediaFiles = new LinearLayout(context);
            linearLayoutMediaFiles.setOrientation(LinearLayout.HORIZONTAL);
            final Button startBtn = new Button(context);
            startBtn.setId(question.nId);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_signature), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_signature), null, null, null);

            question.strValue = answers.strAnswer;
            startBtn.setPadding(50, 0, 0, 0);
            TextView label = CreateQuestionLabel(question);
            linearLayoutMediaFiles.addView(startBtn);
            // set on-click listener
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).createSignatureDialog(question, v);
                    } catch (Exception ex) {
                        Log.i("ps", ex.getMessage());
                    }

                }
            });

            final Button btnIcon = new Button(context);
            btnIcon.setGravity(Gravity.CENTER_HORIZONTAL);
            btnIcon.setTextSize(12.0F);
            btnIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_eye), null, null, null);
            else
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_eye), null, null, null);
            btnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The view button shows the saved signature image through showImage, which
                    // reads it from the photo folder under DCIM.
                    showImage(answers.strAnswer);
                }
            });
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param.setMargins(60, 15, 0, 0);
            btnIcon.setPadding(50, 0, 0, 0);
            btnIcon.setLayoutParams(param);
            linearLayoutMediaFiles.addView(btnIcon);
            setViewControls(question, linearLayoutMediaFiles, label);
        } else {
            final Button startBtn = new Button(context);
            startBtn.setId(question.nId);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));

            startBtn.setPadding(50, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_signature), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_signature), null, null, null);
            setViewControls(question, startBtn, CreateQuestionLabel(question));
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).createSignatureDialog(question, v);
                    } catch (Exception ex) {
                        Log.i("ps", ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Adds a read-only block with the full title, "|" included, centered on a light background. It
     * gets a label but no input control, so the entry's objInputControl is left as it was.
     */
    public void createLabel(TblQuestions question) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(20, 15, 20, 0);
        TextView label = new TextView(context);
        label.setText(question.strTitle);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.parseColor("#f7f8fa"));
        label.setTextSize(15.0F);
        label.setMinHeight(150);
        label.setGravity(Gravity.CENTER);
        label.setId(question.nId);
        label.setLayoutParams(param);
        setLabelControls(question, label);
    }

    /**
     * Follows the same layout rule as the audio and signature controls. With a saved video, a row
     * holds a record button and a view button; otherwise the record button stands alone. Recording
     * is handed to the activity's recordVideo.
     */
    public void createVideoButton(final TblQuestions question, final TblAnswers answers) {
        if (answers != null) {
            linearLayoutMediaFiles = new LinearLayout(context);
            linearLayoutMediaFiles.setOrientation(LinearLayout.HORIZONTAL);

            final Button startBtn = new Button(context);
            startBtn.setId(question.nId);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setPadding(50, 0, 0, 0);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_video), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_video), null, null, null);
            question.strValue = answers.strAnswer;
            TextView label = CreateQuestionLabel(question);
            linearLayoutMediaFiles.addView(startBtn);

            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).recordVideo(question, v);
                    } catch (Exception ex) {
                    }

                }
            });

            Button btnIcon = new Button(context);
            btnIcon.setGravity(Gravity.CENTER_HORIZONTAL);
            btnIcon.setTextSize(12.0F);
            btnIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_eye), null, null, null);
            else
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_eye), null, null, null);
            btnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the saved file from the video folder under DCIM in a dialog.
                    showVideoDialog(answers.strAnswer);
                }
            });


            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param.setMargins(60, 15, 0, 0);
            btnIcon.setPadding(50, 0, 0, 0);
            btnIcon.setLayoutParams(param);
            linearLayoutMediaFiles.addView(btnIcon);
            setViewControls(question, linearLayoutMediaFiles, label);
        } else {
            Button startBtn = new Button(context);
            startBtn.setId(question.nId);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setLayoutParams(param1);
            startBtn.setPadding(50, 0, 0, 0);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_video), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_video), null, null, null);
            setViewControls(question, startBtn, CreateQuestionLabel(question));
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).recordVideo(question, v);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Create CheckBoxList Control
     */
    public void createCheckBoxList(TblQuestions question, TblAnswers answers) {
        // Builds a scrolling table with one checkbox per item question; with no items nothing is
        // added, not even the label. The checkbox ids are item ids, which
        // lstboxCheckChangeListener and removeFromList rely on.
        ArrayList<CheckBox> lstCheckboxes = new ArrayList<CheckBox>();
        ArrayList<TblQuestions> items = tblQuestions.getListItems(question.nId);

        if (items != null && items.size() > 0) {
            final TableLayout table = new TableLayout(context);
            table.setBackgroundColor(Color.GRAY);

            for (TblQuestions item : items) {
                final TableRow row = new TableRow(context);
                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams();
                tableRowParams.bottomMargin = 10;
                row.setBackgroundColor(Color.WHITE);
                row.setLayoutParams(tableRowParams);
                CheckBox chk = new CheckBox(context);
                chk.setTextSize(12.0F);
                chk.setId(item.nId);
                chk.setText(item.strTitle);
                chk.setHeight(130);
                if (answers != null) {
                    // The stored answer joins the checked ids with commas, as in "12,30,". Whole
                    // ids are matched, so options 1, 2 and 3 stay unchecked.
                    if (("," + answers.strAnswer + ",").contains("," + item.nId + ",")) {
                        chk.setChecked(true);
                    }
                }

                // The listener is set after the initial setChecked, so restoring a saved answer
                // does not fire it; a restored option builds its dependents, with their saved
                // answers, once the list is in the form.
                chk.setOnCheckedChangeListener(lstboxCheckChangeListener);
                // A restored checked option has its dependents built in a posted call. Each call
                // sets Global.insertIndex from the list's position again, so the dependents of
                // later options land above those of earlier options.
                if (chk.isChecked())
                    chk.post(new Runnable() {
                        @Override
                        public void run() {
                            lstboxCheckChangeListener.onCheckedChanged(chk, true);
                        }
                    });
                row.addView(chk);
                table.addView(row);
                lstCheckboxes.add(chk);
            }

            LinearLayout lstSiteInternal = new LinearLayout(context);
            lstSiteInternal.setOrientation(LinearLayout.VERTICAL);
            lstSiteInternal.addView(table);

            LinearLayout.LayoutParams tblParams = new LinearLayout.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            tblParams.setMargins(50, 0, 50, 0);
            ScrollView sv = new ScrollView(context);
            // Keeps the scrollbar visible instead of letting it fade.
            sv.setScrollbarFadingEnabled(false);


            sv.addView(lstSiteInternal);
            sv.setLayoutParams(tblParams);
            // Asks the parent not to intercept touches, so a swipe inside the list scrolls the
            // list rather than the page around it.
            sv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // The input control is the list of checkboxes, not a view. removeFromList recognizes
            // it by its ArrayList class and climbs from the first checkbox up to the scroll view.
            question.objInputControl = lstCheckboxes;
            TextView label = CreateQuestionLabel(question);
            // setListViewControls leaves objInputControl as set above and records only the label.
            setListViewControls(question, sv, label);
        }
    }

    public void createNumberBox(TblQuestions question, TblAnswers answers) {
        // The attribute field is replaced for every number and decimal box, because a lookup that
        // finds no attribute leaves it null.
        tblQuestionAttributes = new TblQuestionAttributes();
        // The attribute row gives a property and a value. "<" with "50" allows 0 to 50, "<" with
        // "-5" allows -999999999 to -5, ">" with "10" allows 10 to 999999999, and "Between" with
        // "5&20" splits on "&" into 5 and 20. Each value string must parse as an int.
        tblQuestionAttributes = tblQuestionAttributes.getQuestionAttributesById(question.nId);
        EditText txt = new EditText(context);
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setHintTextColor(Color.GRAY);
        txt.setTextColor(Color.BLACK);
        if (answers != null)
            txt.setText(answers.strAnswer.toString());
        txt.setTextSize(12.0F);
        // Each matched property sets a matching hint and attaches a focus listener with its own
        // bounds; a property that matches none of the three forms attaches nothing.
        if (tblQuestionAttributes != null) {
            if (tblQuestionAttributes.strProperty.equals("<")) {
                if (tblQuestionAttributes.strValue.startsWith("-")) {
                    txt.setHint("Range From -999999999 to " + tblQuestionAttributes.strValue);
                    minimum = -999999999;
                    maximum = Integer.parseInt((tblQuestionAttributes.strValue));
                    EditTextListenerCall(txt, minimum, maximum);
                } else {
                    txt.setHint("Range From 0 to " + tblQuestionAttributes.strValue);
                    minimum = 0;
                    maximum = Integer.parseInt((tblQuestionAttributes.strValue));
                    EditTextListenerCall(txt, minimum, maximum);
                }
            } else if (tblQuestionAttributes.strProperty.equals(">")) {
                if (tblQuestionAttributes.strValue.startsWith("-")) {
                    txt.setHint("Range From " + tblQuestionAttributes.strValue + " to 999999999");
                    minimum = Integer.valueOf(tblQuestionAttributes.strValue);
                    maximum = 999999999;
                    EditTextListenerCall(txt, minimum, maximum);
                } else {
                    txt.setHint("Range From " + tblQuestionAttributes.strValue + " to 999999999");
                    minimum = Integer.valueOf(tblQuestionAttributes.strValue);
                    maximum = 999999999;
                    EditTextListenerCall(txt, minimum, maximum);
                }
            } else if (tblQuestionAttributes.strProperty.equals("Between")) {
                String strRange = tblQuestionAttributes.strValue;
                String[] arrRange = strRange.split("&");
                txt.setHint("Range From " + arrRange[0] + " to " + arrRange[1]);
                minimum = Integer.valueOf(arrRange[0]);
                maximum = Integer.valueOf(arrRange[1]);
                EditTextListenerCall(txt, minimum, maximum);
            }
        } else {
            // Without an attribute row, no range listener is attached, so this box is never
            // flagged; only the generic hint is set.
            minimum = 0;
            maximum = 999999999;

            txt.setHint(Global.getResourceText("txt_hint_numbers"));
        }

        InputFilter[] filterArray = new InputFilter[1];

        // The 9-character limit counts the minus sign, so the widest entries are "999999999" and
        // "-99999999", both within int range.
        filterArray[0] = new InputFilter.LengthFilter(9);
        txt.setFilters(filterArray);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        // Signed integer keyboard; the decimal box adds the decimal flag.
        txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 60, 0);
        txt.setLayoutParams(param);
        txt.setId(question.nId);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, txt, label);
    }

    /**
     * Uses the same attribute rules as createNumberBox, but parses the values as floats, so
     * "Between" with "0.5&2.5" gives bounds of 0.5 and 2.5. Unlike the number box, a missing
     * attribute row still attaches a check with bounds 0 and 999999999, and the field is cleared
     * when there is no saved answer.
     */
    public void createDecimalBox(TblQuestions question, TblAnswers answers) {
        tblQuestionAttributes = new TblQuestionAttributes();
        tblQuestionAttributes = tblQuestionAttributes.getQuestionAttributesById(question.nId);
        EditText txt = new EditText(context);
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setHintTextColor(Color.GRAY);
        txt.setTextSize(12.0F);
        txt.setTextColor(Color.BLACK);
        if (answers != null)
            txt.setText(answers.strAnswer.toString());
        else
            txt.setText("");
        if (tblQuestionAttributes != null) {
            if (tblQuestionAttributes.strProperty.equals("<")) {
                if (tblQuestionAttributes.strValue.startsWith("-")) {
                    txt.setHint("Range From -999999999 to " + tblQuestionAttributes.strValue);
                    minimumFloat = -999999999;
                    maximumFloat = Float.parseFloat((tblQuestionAttributes.strValue));
                    EditTextListenerCallDecimal(txt, minimumFloat, maximumFloat);
                } else {
                    txt.setHint("Range From 0 to " + tblQuestionAttributes.strValue);
                    minimumFloat = 0;
                    maximumFloat = Float.parseFloat((tblQuestionAttributes.strValue));
                    EditTextListenerCallDecimal(txt, minimumFloat, maximumFloat);
                }
            } else if (tblQuestionAttributes.strProperty.equals(">")) {
                if (tblQuestionAttributes.strValue.startsWith("-")) {
                    txt.setHint("Range From " + tblQuestionAttributes.strValue + " to 999999999");
                    minimumFloat = Float.valueOf(tblQuestionAttributes.strValue);
                    maximumFloat = 999999999;
                    EditTextListenerCallDecimal(txt, minimumFloat, maximumFloat);
                } else {
                    txt.setHint("Range From " + tblQuestionAttributes.strValue + " to 999999999");
                    minimumFloat = Float.valueOf(tblQuestionAttributes.strValue);
                    maximumFloat = 999999999;
                    EditTextListenerCallDecimal(txt, minimumFloat, maximumFloat);
                }
            } else if (tblQuestionAttributes.strProperty.equals("Between")) {
                String strRange = tblQuestionAttributes.strValue;
                String[] arrRange = strRange.split("&");
                txt.setHint("Range From " + arrRange[0] + " to " + arrRange[1]);
                minimumFloat = Float.valueOf(arrRange[0]);
                maximumFloat = Float.valueOf(arrRange[1]);
                EditTextListenerCallDecimal(txt, minimumFloat, maximumFloat);
            }
        } else {
            minimumFloat = 0;
            maximumFloat = 999999999;
            EditTextListenerCallDecimal(txt, 0, 999999999);
        }
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(9);
        txt.setFilters(filterArray);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        // Signed decimal keyboard, still capped at 9 characters, counting the sign and the point.
        txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 60, 0);
        txt.setLayoutParams(param);
        txt.setId(question.nId);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, txt, label);
    }

    /**
     * Checks the box when it loses focus. Global.lstNumberBoxIds holds, without duplicates, the
     * ids of boxes currently out of range, and Global.bitNumberCorrect turns true only when that
     * list is empty. An empty field is skipped and keeps whatever state it had.
     */
    private void EditTextListenerCall(final EditText txt, final int min, final int max) {
        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!txt.getText().toString().equals("")) {
                        // Input is limited to 9 characters, so a signed value fits in an int. Text
                        // that is not numeric, such as a lone "-", is flagged as out of range.
                        boolean bIsInRange;
                        try {
                            bIsInRange = isInRange(min, max, Integer.valueOf(txt.getText().toString()));
                        } catch (NumberFormatException e) {
                            bIsInRange = false;
                        }

                        // When the value is out of range, the box shows an error and its id is
                        // added once; the flag goes false whatever the other boxes hold.
                        if (!bIsInRange) {
                            txt.setError("Please Enter correct Value");
                            Global.bitNumberCorrect = false;
                            if (!Global.lstNumberBoxIds.contains(txt.getId())) {
                                Global.lstNumberBoxIds.add(txt.getId());
                            }

                        } else {
                            if (Global.lstNumberBoxIds.contains(txt.getId())) {
                                // Boxed as Integer so that remove(Object) drops the id value;
                                // remove called with an int would treat it as a position.
                                Integer id = txt.getId();
                                Global.lstNumberBoxIds.remove(id);
                            }
                        }
                        // Only a fully cleared list resets the flag: with two boxes flagged,
                        // correcting one of them leaves the flag false.
                        if (Global.lstNumberBoxIds.size() == 0) {
                            Global.bitNumberCorrect = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Does the same bookkeeping as EditTextListenerCall with float bounds and shares the same id
     * list and flag, so integer and decimal boxes together decide Global.bitNumberCorrect.
     */
    private void EditTextListenerCallDecimal(final EditText txt, final float min, final float max) {
        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!txt.getText().toString().equals("")) {
                        // Text such as "-" or ".", which the decimal keyboard allows, is no number
                        // and is flagged as out of range.
                        boolean bIsInRange;
                        try {
                            bIsInRange = CheckisInRange(min, max, Float.parseFloat(txt.getText().toString()));
                        } catch (NumberFormatException e) {
                            bIsInRange = false;
                        }
                        if (!bIsInRange) {
                            txt.setError("Please Enter correct Value");
                            Global.bitNumberCorrect = false;
                            if (!Global.lstNumberBoxIds.contains(txt.getId())) {
                                Global.lstNumberBoxIds.add(txt.getId());
                            }

                        } else {
                            if (Global.lstNumberBoxIds.contains(txt.getId())) {
                                // Boxed for the same reason as in the integer listener, so the id
                                // is removed by value.
                                Integer id = txt.getId();
                                Global.lstNumberBoxIds.remove(id);
                            }
                        }
                        if (Global.lstNumberBoxIds.size() == 0) {
                            Global.bitNumberCorrect = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Both bounds are excluded, and their order does not matter. With min 0 and max 50, the values
     * 0 and 50 fail while 0.1 and 49.9 pass. With min 10 and max 5, the range is 5 to 10, and
     * equal bounds accept nothing.
     */
    private boolean CheckisInRange(float min, float max, float value) {
        if (max > min) {
            return value > min && value < max;
        } else {
            return value > max && value < min;
        }
    }

    /**
     * Integer form of CheckisInRange: for bounds 0 and 50, only 1 through 49 pass.
     */
    private boolean isInRange(int min, int max, int value) {
        if (max > min) {
            return value > min && value < max;
        } else {
            return value > max && value < min;
        }
    }

    /**
     * Adds a button that shows the saved time, or a resource text when the answer is empty or
     * missing. Tapping it opens TimePickerFragment, which writes the picked time onto the button
     * as "HH:MM".
     */
    public void createTimeButton(final TblQuestions question, final TblAnswers answers) {

        Calendar calendar = Calendar.getInstance();

        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        final Button btnDate = new Button(context);
        btnDate.setBackgroundResource(R.drawable.whitebtn);
        btnDate.setTextColor(Color.BLACK);
        btnDate.setTextSize(12.0F);
        btnDate.setGravity(Gravity.LEFT);
        if (answers != null) {
            if (!answers.strAnswer.equals("")) {
                btnDate.setText(answers.strAnswer.toString());
            } else {
                btnDate.setText(Global.getResourceText("btn_time"));
            }
        } else {
            btnDate.setText(Global.getResourceText("btn_time"));
        }

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the dialog shows, since onTimeSet reaches the button only
                // through this static field.
                timeButton = (Button) v;
                DialogFragment newFragment = new TimePickerFragment();
                // The framework FragmentManager matches the android.app.DialogFragment used here.
                fragmentManager = ((Activity) context).getFragmentManager();
                newFragment.show(fragmentManager, "timePicker");
            }
        });

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(60, 15, 60, 0);

        btnDate.setLayoutParams(mLayoutParams);
        btnDate.setId(question.nId);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, btnDate, label);
    }

    /**
     * Public and static, as Android requires of fragments it may recreate. It therefore keeps no
     * reference to the form and reaches the target button only through timeButton.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Every opening starts at the current time, not at the time already on the button, and
            // the 24-hour setting follows the device.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String HH, MM;

            // Hours and minutes are zero-padded to two digits: 9 and 5 give "09:05".
            if (hourOfDay < 10)
                HH = "0" + hourOfDay;
            else
                HH = String.valueOf(hourOfDay);

            if (minute < 10)
                MM = "0" + minute;
            else
                MM = String.valueOf(minute);

            Toast.makeText(getContext(), HH + ":" + MM, Toast.LENGTH_SHORT).show();
            // The same text shown in the toast is written to the button tapped last.
            timeButton.setText(HH + ":" + MM);

        }
    }

    /**
     * Create DateBox Control
     */
    public void createDateBox(TblQuestions question, TblAnswers answers) {
        // Today's year, month and day are captured when the control is built. The picker opens on
        // them every time, even when the button already shows another date.
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        final Button btnDate = new Button(context);
        btnDate.setBackgroundResource(R.drawable.whitebtn);
        btnDate.setTextColor(Color.BLACK);
        btnDate.setTextSize(12.0F);
        btnDate.setGravity(Gravity.LEFT);
        if (answers != null) {
            if (!answers.strAnswer.equals("")) {
                btnDate.setText(answers.strAnswer.toString());
            } else {
                btnDate.setText(Global.getResourceText("btn_date"));
            }
        } else {
            btnDate.setText(Global.getResourceText("btn_date"));

        }

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker months count from 0, so 1 is added. The text is
                        // month-day-year without padding: monthOfYear 2 and day 7 give "3-7-"
                        // followed by the year.
                        btnDate.setText((monthOfYear + 1) + "-" + dayOfMonth + "-" + year);
                    }
                }, mYear, mMonth, mDay);
                dp.show();
            }
        });
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(60, 15, 60, 0);

        btnDate.setLayoutParams(mLayoutParams);
        btnDate.setId(question.nId);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, btnDate, label);
    }

    /**
     * Uses the same button pattern as createDateBox, but the picker is a custom dialog of three
     * NumberPickers. Their ranges and starting values come from Global's getPersian and
     * getCurrentPersian helpers.
     */
    public void createSolarHijriDateBox(TblQuestions question, TblAnswers answers) {
        final Button btnDate = new Button(context);
        btnDate.setBackgroundResource(R.drawable.whitebtn);
        btnDate.setTextColor(Color.BLACK);
        btnDate.setTextSize(12.0F);
        btnDate.setGravity(Gravity.LEFT);
        if (answers != null) {
            if (!answers.strAnswer.equals("")) {
                btnDate.setText(answers.strAnswer.toString());
            } else {
                btnDate.setText(Global.getResourceText("btn_date"));
            }
        } else {
            btnDate.setText(Global.getResourceText("btn_date"));

        }

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(context);
                final View deleteDialogView = factory.inflate(
                        R.layout.dialog_date_picker, null);
                final AlertDialog dailog = new AlertDialog.Builder(context).setTitle("Select Date").setView(deleteDialogView).create();
                // The pickers are looked up on the dialog after show(), once it has installed the
                // inflated view.
                dailog.show();

                final NumberPicker npDay = (NumberPicker) dailog.findViewById(R.id.npDay);
                npDay.setMinValue(1);
                // Days run from 1 to the length of the current month in the current year, starting
                // on today's day.
                npDay.setMaxValue(Global.getPersianDaysOfMonth(Global.getCurrentDataYearPersian(), Global.getCurrentPersianMonth()));
                npDay.setValue(Global.getCurrentPersianDay());
                npDay.setWrapSelectorWheel(true);

                final NumberPicker npMonth = (NumberPicker) dailog.findViewById(R.id.npMonth);
                npMonth.setMinValue(1);
                npMonth.setMaxValue(12);
                npMonth.setValue(Global.getCurrentPersianMonth());
                npMonth.setWrapSelectorWheel(true);

                npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        npDay.setMinValue(1);
                        // A month change resets the day range for the new month, still using the
                        // current year rather than the year picker's value.
                        npDay.setMaxValue(Global.getPersianDaysOfMonth(Global.getCurrentDataYearPersian(), newVal));
                    }
                });

                final NumberPicker npYear = (NumberPicker) dailog.findViewById(R.id.npYear);
                // Years are limited to the range 1350 through 1420 and start at the current year.
                npYear.setMinValue(1350);
                npYear.setMaxValue(1420);
                npYear.setValue(Global.getCurrentDataYearPersian());


                Button btnDone = dailog.findViewById(R.id.btnDone);
                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Written day first, the reverse of createDateBox's month-first text: day
                        // 5 and month 11 give "5-11-" followed by the year.
                        btnDate.setText(npDay.getValue() + "-" + npMonth.getValue() + "-" + npYear.getValue());
                        dailog.dismiss();
                    }
                });
            }
        });
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(60, 15, 60, 0);

        btnDate.setLayoutParams(mLayoutParams);
        btnDate.setId(question.nId);
        TextView label = CreateQuestionLabel(question);
        setViewControls(question, btnDate, label);
    }

    /**
     * Create DropDownList Control
     */
    public void createDropDown(TblQuestions question, final TblAnswers answers) {
        // Builds the dropdown only when the question has item questions; otherwise nothing, not
        // even a label, is added.
        ArrayList<TblQuestions> items = tblQuestions.getListItems(question.nId);

        if (items != null && items.size() > 0) {
            createDropDownItems(layout, question, items, answers);
        }
    }

    /**
     * Create Dropdown of Locations
     */
    public void createDropDownLocation(TblQuestions question, TblAnswers answers) {
        // Builds a chain of location spinners. A top-level question lists the locations for its
        // question and survey. A child question lists the locations whose parent is the one
        // selected in its parent's spinner at build time, which is the first entry or the restored
        // answer.
        ArrayList<TblLocations> locations = new ArrayList<TblLocations>();

        if (question.nParentId == 0) {
            // The survey id is read from a static field of the activity.
            locations = tblLocations.getLocationsByQuestion(question.nId, ActivitySurveyFormTabbed.nSurveyId);
            if (locations.size() > 0) {
                Spinner spinnerparent = createDropDownItemsOfLocations(question, locations, answers);
                spinnerparent.setId(question.nId);
                TextView label = CreateQuestionLabel(question);
                // The spinner enters the layout and its entry before any child is built, so the
                // child finds it through its parent's objInputControl.
                setViewControls(question, spinnerparent, label);

                // A child location question is added to lstQuestions and built at once, so the
                // whole chain appears below this spinner. The listener is attached only
                // afterwards, so a reload always finds the child's spinner.
                if (tblQuestions.hasQuestions(question.nId)) {
                    TblQuestions child_Questions = tblQuestions.getQuestionByParentId(question.nId);
                    addQuestions(child_Questions);
                    createDropDownLocation(child_Questions, FindAnswerByQuestion(child_Questions, lstAnswers));
                    spinnerparent.setOnItemSelectedListener(LocationListener);
                }
            }
        } else {
            // The parent must already be on the form with its spinner built, which holds when the
            // chain is built from the top down.
            TblQuestions parent = getParentQuestion(question);
            Spinner spinner = (Spinner) parent.objInputControl;
            String strValue = spinner.getSelectedItem().toString();
            // The parent question's location type, together with the selected name, identifies one
            // location row, and that row's children fill this spinner.
            tblLocationTypes = tblLocationTypes.getLocation(parent.nId);
            tblLocations = tblLocations.getLocationByNameAndTypeId(strValue, tblLocationTypes.nId);
            locations = tblLocations.getLocationbyParentId(tblLocations.nId);

            // With no child locations, nothing is added and the chain stops at this level.
            if (locations.size() > 0) {
                Spinner spinnerparent = createDropDownItemsOfLocations(question, locations, answers);
                spinnerparent.setId(question.nId);
                TextView label = CreateQuestionLabel(question);
                setViewControls(question, spinnerparent, label);
                if (tblQuestions.hasQuestions(question.nId)) {
                    TblQuestions child_Questions = tblQuestions.getQuestionByParentId(question.nId);
                    addQuestions(child_Questions);
                    createDropDownLocation(child_Questions, FindAnswerByQuestion(child_Questions, lstAnswers));
                    spinnerparent.setOnItemSelectedListener(LocationListener);
                }
            }
        }
    }

    /**
     * Linear scan with no early exit, so when several answers share a question id the last one
     * wins. A null or empty list gives null.
     */
    public TblAnswers FindAnswerByQuestion(TblQuestions question, ArrayList<TblAnswers> lstAnswers) {
        TblAnswers answer = null;
        if (lstAnswers != null && !lstAnswers.isEmpty()) {
            for (TblAnswers ans : lstAnswers) {
                if (ans.nQuestionId == question.nId)
                    answer = ans;
            }
        }
        return answer;
    }

    /**
     * Shows a saved image from the photo folder under the public DCIM directory. The title feature
     * is removed before the content is set, as Android requires.
     */
    public void showImage(String strImagePath) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflaterAndroid = ((Activity) context).getLayoutInflater();
        View convertView = layoutInflaterAndroid.inflate(R.layout.custom_dialog_image, null);
        dialog.setContentView(convertView);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageViewdialog);
        image.setImageURI(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/photo", strImagePath)));
        Button btn_close = (Button) convertView.findViewById(R.id.btnDialogClose);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Plays a file from the audio folder under the app's external files directory. prepare() runs
     * synchronously on the calling thread before start().
     */
    public void audioPlayer(String strAudioPath, Button btnIcon) {
        //set up MediaPlayer

        mp = new MediaPlayer();

        try {

            File outputFile = new File(context.getExternalFilesDir(null) + "/PocketSurvey/audio", strAudioPath);
            mp.setDataSource(outputFile.getPath());
            mp.prepare();
            mp.start();
            mp.isLooping();
        } catch (Exception e) {
            // On failure, the error is logged and the player released. The completion listener
            // below will not fire, so the play icon and button are given back here.
            e.printStackTrace();
            mp.release();
            btnIcon.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_play_audio), null, null, null);
            btnIcon.setEnabled(true);
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback completes, the play icon and the button are restored, after
                // onClick disabled them to prevent overlapping playback, and the player is
                // released.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_play_audio);
                    btnIcon.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                } else {
                    Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_play_audio);
                    btnIcon.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                }
                btnIcon.setEnabled(true);
                mp.release();
            }
        });
    }


    /**
     * Starts playing a saved video from the video folder under DCIM as soon as the dialog is
     * built; the close button only dismisses the dialog.
     */
    public void showVideoDialog(String strAnswer) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflaterAndroid = ((Activity) context).getLayoutInflater();
        View convertView = layoutInflaterAndroid.inflate(R.layout.custom_dialog_video, null);
        dialog.setContentView(convertView);
        VideoView videoview = (VideoView) convertView.findViewById(R.id.videoViewdialog);
        videoview.setVideoURI(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/video", strAnswer)));
        videoview.start();
        Button btn_close = (Button) convertView.findViewById(R.id.btnDialogCloseVideo);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Create Photo Control
     */
    public void createPhotoButton(final TblQuestions question, final TblAnswers answers) {
        // Follows the same layout rule as the other media controls, with startCamera on the
        // capture button and showImage on the view button. Neither capture button gets an id, so
        // the question reaches its button only through objInputControl.
        if (answers != null) {
            linearLayoutMediaFiles = new LinearLayout(context);
            linearLayoutMediaFiles.setOrientation(LinearLayout.HORIZONTAL);
            Button startBtn = new Button(context);
            startBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            startBtn.setTextSize(12.0F);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_camera), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_camera), null, null, null);

            question.strValue = answers.strAnswer;
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).startCamera(question);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setPadding(50, 0, 0, 0);
            startBtn.setLayoutParams(param1);
            TextView label = CreateQuestionLabel(question);
            linearLayoutMediaFiles.addView(startBtn);
            final Button btnIcon = new Button(context);

            btnIcon.setGravity(Gravity.CENTER_HORIZONTAL);
            btnIcon.setTextSize(12.0F);
            btnIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_eye), null, null, null);
            else
                btnIcon.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_eye), null, null, null);

            btnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImage(answers.strAnswer);
                }
            });

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param.setMargins(60, 15, 0, 0);
            btnIcon.setPadding(50, 0, 0, 0);
            btnIcon.setLayoutParams(param);
            linearLayoutMediaFiles.addView(btnIcon);
            setViewControls(question, linearLayoutMediaFiles, label);
        } else {
            Button startBtn = new Button(context);
            startBtn.setText("");
            startBtn.setGravity(Gravity.CENTER);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                startBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_camera), null, null, null);
            } else
                startBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_camera), null, null, null);

            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivitySurveyFormTabbed) context).startCamera(question);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param1.setMargins(60, 15, 0, 0);
            startBtn.setPadding(50, 0, 0, 0);
            startBtn.setLayoutParams(param1);
            setViewControls(question, startBtn, CreateQuestionLabel(question));
        }
    }

    /**
     * Refills the child location spinner to match this spinner's selection, then repeats the step
     * down the chain. It returns early when there is no child question or when either spinner has
     * not been built yet.
     */
    private void reloadChildDropDownLocation(TblQuestions question) {
        TblQuestions q2 = getChildQuestion(question);
        if (q2 == null || question.objInputControl == null || q2.objInputControl == null) {
            return;
        }

        Spinner q1Location = (Spinner) question.objInputControl;
        // A spinner with nothing selected is matched by the empty name.
        String strValue = q1Location.getSelectedItem() == null ? "" : q1Location.getSelectedItem().toString();
        tblLocationTypes = tblLocationTypes.getLocation(question.nId);
        tblLocations = new TblLocations();
        tblLocations = tblLocations.getLocationByNameAndTypeId(strValue, tblLocationTypes.nId);
        ArrayList<TblLocations> locations = new ArrayList<>();
        // When no location matches, the child gets an empty list. createDropDownItemsOfLocations
        // then leaves the reused spinner without an adapter, so it shows nothing.
        if (tblLocations != null) {
            locations = tblLocations.getLocationbyParentId(tblLocations.nId);
        }

        // The existing child spinner is reused. Its adapter is replaced, and no new view is added
        // to the form here. A saved answer among the new locations stays selected.
        createDropDownItemsOfLocations(q2, locations, FindAnswerByQuestion(q2, lstAnswers));

        // Moves one level down, where the child's own selection, now taken from its new entries,
        // decides what its child shows.
        if (tblQuestions.hasQuestions(question.nId)) {
            TblQuestions childQuestion = getChildQuestion(question);
            addQuestions(childQuestion);
            reloadChildDropDownLocation(childQuestion);
        }
    }

    /**
     * Create DropDown Items of Question of Item type
     */

    private Spinner createDropDownItems(LinearLayout layout, TblQuestions question, ArrayList<TblQuestions> items, TblAnswers answers) {
        // Reuses the question's spinner when one is already recorded, clearing its adapter first;
        // otherwise it creates a new spinner with the question's id.
        Spinner spinner = null;
        if (question.objInputControl != null) {
            spinner = ((Spinner) question.objInputControl);
            spinner.setAdapter(null);
        } else {
            spinner = new Spinner(context);
            spinner.setId(question.nId);
        }

        ArrayList<String> spinnerArray = new ArrayList<String>();
        String selectedValue = "";
        for (TblQuestions MList : items) {
            spinnerArray.add(MList.strTitle);
            // The saved answer is an item id, not a title, so it must parse as an int. The
            // matching item's title is selected through adapter.getPosition, which returns the
            // first equal title.
            if (answers != null)
                if (MList.nId == Integer.parseInt(answers.strAnswer))
                    selectedValue = MList.strTitle;
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerArray);
        spinner.setAdapter(adapter);
        if (selectedValue != null && selectedValue != "") {
            spinner.setSelection(adapter.getPosition(selectedValue.toString()));
        }

        spinner.setBackgroundColor(Color.WHITE);
        // The listener is set after the restored selection, so that selection does not call it
        // here; the Spinner reports its current item later, once it is laid out.
        spinner.setOnItemSelectedListener(DropDownListener);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        param.setMargins(60, 15, 60, 0);
        spinner.setLayoutParams(param);
        spinner.setId(question.nId);
        spinner.setMinimumHeight(125);

        // The spinner and its label are inserted at Global.insertIndex and recorded on the
        // question's entry.
        setViewControls(question, spinner, CreateQuestionLabel(question));
        return spinner;
    }

    /**
     * Create DropDown Items of Question of Location type
     */

    private Spinner createDropDownItemsOfLocations(TblQuestions question, ArrayList<TblLocations> locations, TblAnswers answers) {
        // Uses the same reuse rule as createDropDownItems, but returns the spinner without adding
        // it to the layout, leaving that to the caller. With no locations, a reused spinner keeps
        // no adapter and a new one stays blank.
        Spinner spinner = null;

        if (question.objInputControl != null) {
            spinner = ((Spinner) question.objInputControl);
            spinner.setAdapter(null);
        } else {
            spinner = new Spinner(context);
            spinner.setId(question.nId);
        }


        if (locations.size() > 0) {
            ArrayList<String> spinnerArray = new ArrayList<String>();
            String selectedValue = "";
            for (TblLocations MList : locations) {
                spinnerArray.add(MList.strLocation);
                // Saved answers here are location ids and must parse as an int.
                if (answers != null)
                    if (MList.nId == Integer.parseInt(answers.strAnswer))
                        selectedValue = MList.strLocation;
            }

            ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerArray);
            spinner.setAdapter(adapter);

            if (selectedValue != null && selectedValue != "") {
                spinner.setSelection(adapter.getPosition(selectedValue.toString()));
            }
            spinner.setBackgroundColor(Color.WHITE);

            spinner.setMinimumHeight(125);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            param.setMargins(60, 15, 60, 0);
            spinner.setLayoutParams(param);
        }

        return spinner;
    }

    /**
     * Records the views on the question's lstQuestions entry and inserts the label, then the
     * input, at Global.insertIndex, advancing it by two. Starting at 4, the label goes to 4, the
     * input to 5, and the index ends at 6. The question must be in lstQuestions; otherwise
     * getQuestionIndex returns the list size and get throws.
     */
    private void setViewControls(TblQuestions question, View input, View label) {
        int questionIndex = getQuestionIndex(question);
        // For a media row, the recorded input control is the row's first child, the capture
        // button.
        if (input instanceof LinearLayout) {
            lstQuestions.get(questionIndex).objInputControl = ((LinearLayout) input).getChildAt(0);
        } else {
            lstQuestions.get(questionIndex).objInputControl = input;
        }
        lstQuestions.get(questionIndex).objLabelControl = label;
        layout.addView(label, Global.insertIndex++);
        layout.addView(input, Global.insertIndex++);
    }

    /**
     * For label-only questions: only objLabelControl is set, and the index advances by one.
     */
    private void setLabelControls(TblQuestions question, View label) {
        int questionIndex = getQuestionIndex(question);
        lstQuestions.get(questionIndex).objLabelControl = label;
        layout.addView(label, Global.insertIndex++);
    }

    /**
     * For checkbox lists: the label and the scroll view go into the layout, but objInputControl
     * keeps the checkbox list set by the caller.
     */
    private void setListViewControls(TblQuestions question, View listcontrol, View label) {
        int questionIndex = getQuestionIndex(question);
        lstQuestions.get(questionIndex).objLabelControl = label;
        layout.addView(label, Global.insertIndex++);
        layout.addView(listcontrol, Global.insertIndex++);
    }

    /**
     * Inserts only an input view, with no label, and records it on the entry.
     */
    private void setViewControls(TblQuestions question, View input) {
        int questionIndex = getQuestionIndex(question);
        lstQuestions.get(questionIndex).objInputControl = input;
        layout.addView(input, Global.insertIndex++);
    }

    /**
     * Returns the index of the first entry with the same nId, or lstQuestions.size() when there is
     * none.
     */
    private int getQuestionIndex(TblQuestions question) {
        int nIndex = 0;
        for (TblQuestions questionIndex : lstQuestions) {
            if (question.nId == questionIndex.nId) {
                break;
            }
            nIndex++;
        }

        return nIndex;
    }

    /**
     * Records the box on the question object passed in, which for every caller here is the
     * lstQuestions entry itself, and inserts the box without a label.
     */
    private void setCommentControl(TblQuestions question, View inputControl) {
        question.objCommentBox = (EditText) inputControl;
        layout.addView(inputControl, Global.insertIndex++);
    }

    /**
     * Returns the first entry whose id equals this question's nParentId, or null when the parent
     * is not on the form.
     */
    public TblQuestions getParentQuestion(TblQuestions question) {
        TblQuestions child_Question = null;
        for (TblQuestions questions : lstQuestions) {
            if (questions.nId == question.nParentId) {
                child_Question = questions;
                break;
            }
        }
        return child_Question;
    }

    /**
     * Returns only the first entry whose parent is this question; later children are ignored, so
     * callers get one child per level.
     */
    private TblQuestions getChildQuestion(TblQuestions question) {
        TblQuestions child_Question = null;
        for (TblQuestions questions : lstQuestions) {
            if (questions.nParentId == question.nId) {
                child_Question = questions;
                break;
            }
        }
        return child_Question;
    }

    /**
     * Skips the add when the list already contains an equal entry, so rebuilding a chain does not
     * add its child twice.
     */
    private void addQuestions(TblQuestions question) {
        if (!lstQuestions.contains(question))
            lstQuestions.add(question);
    }

    /**
     * Returns the entry with the given id, or null.
     */
    private TblQuestions getQuestion(int nid) {
        TblQuestions question = null;
        for (TblQuestions child_Question : lstQuestions) {
            if (child_Question.nId == nid) {
                question = child_Question;
                break;
            }
        }
        return question;
    }

    /**
     * Create Child Questions
     */
    public void manageChildQuestions(TblQuestions question) {
        // Builds every child of the question depth-first at Global.insertIndex, so each child's
        // own children sit right below it. All children join lstQuestions first, since
        // setViewControls needs each entry there. Hidden children and "Item" entries stay in the
        // list but get no control and no children.
        if (tblQuestions.hasChildQuestions(question.nId)) {
            ArrayList<TblQuestions> childQuestions = tblQuestions.getQuestionsByParentId(question.nId);
            if (childQuestions.size() > 0) {
                lstQuestions.addAll(childQuestions);
                for (TblQuestions child_Questions : childQuestions) {
                    if (!child_Questions.bIsHidden && !child_Questions.strControlType.equals("Item")) {
                        TblAnswers ans = FindAnswerByQuestion(child_Questions, lstAnswers);

                        // Control types match case-insensitively. A type outside this chain gets
                        // no control, but its comment box and its children are still built.
                        if (child_Questions.strControlType.toLowerCase().equals("textbox"))
                            createTextBox(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("dropdownlist"))
                            createDropDown(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("location"))
                            createDropDownLocation(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("datebox"))
                            createDateBox(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("numberbox"))
                            createNumberBox(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("decimal"))
                            createDecimalBox(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("checkbox"))
                            createCheckBox(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("photo"))
                            createPhotoButton(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("checkboxlist"))
                            createCheckBoxList(child_Questions, ans);
                        else if (child_Questions.strControlType.toLowerCase().equals("label"))
                            createLabel(child_Questions);

                        if (child_Questions.bIsComment)
                            createCommentBox(child_Questions);

                        // Recursing after the control and the comment box places the grandchildren
                        // below both.
                        manageChildQuestions(child_Questions);
                    }
                }
            }
        }
    }


    /**
     * Create Optional Questions
     */
    public void manageOptionalQuestions(TblQuestions question) {
        // Clears the question's previous dependents first, so repeated calls replace them rather
        // than duplicate them. It then builds its optional questions the same way child questions
        // are built.
        removeOptionalQuestions(question);
        if (tblQuestions.hasOptionalQuestions(question.nId)) {
            ArrayList<TblQuestions> optionalQuestions = tblQuestions.getOptionalQuestions(question.nId);
            if (optionalQuestions.size() > 0) {
                lstQuestions.addAll(optionalQuestions);
                for (TblQuestions optional_questions : optionalQuestions) {
                    // Uses the same filter and type chain as manageChildQuestions, without the
                    // checkbox-list and label branches.
                    if (!optional_questions.bIsHidden && !optional_questions.strControlType.equals("Item")) {
                        TblAnswers ans = FindAnswerByQuestion(optional_questions, lstAnswers);

                        if (optional_questions.strControlType.toLowerCase().equals("textbox"))
                            createTextBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("dropdownlist"))
                            createDropDown(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("location"))
                            createDropDownLocation(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("datebox"))
                            createDateBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("numberbox"))
                            createNumberBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("decimal"))
                            createDecimalBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("checkbox"))
                            createCheckBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("photo"))
                            createPhotoButton(optional_questions, ans);

                        if (optional_questions.bIsComment)
                            createCommentBox(optional_questions);

                        manageChildQuestions(optional_questions);
                    }
                }
            }
        }
    }

    public void manageOptionalQuestions(TblQuestions question, int nValue) {
        // Clearing happens before adding, for the same reason. A checkbox passes 1 when it is
        // checked, and removal also clears the value-0 set, so either state starts from an empty
        // slate. A checkbox list clears only the checked option's questions, so the options that
        // stay checked keep theirs.
        if (question.strControlType.toLowerCase().equals("checkboxlist"))
            removeCheckBoxListOptionalQuestions(tblQuestions.getQuestionById(nValue));
        else
            removeOptionalQuestions(question);
        // Only questions tied to both this question and this value are built: a checkbox passes 1,
        // a dropdown passes its chosen item's id, and a checkbox list passes the checked option's
        // id.
        if (tblQuestions.hasOptionalQuestions(question.nId, nValue)) {
            ArrayList<TblQuestions> optionalQuestions = tblQuestions.getOptionalQuestions(question.nId, nValue);
            if (optionalQuestions.size() > 0) {
                lstQuestions.addAll(optionalQuestions);
                for (TblQuestions optional_questions : optionalQuestions) {
                    if (!optional_questions.bIsHidden && !optional_questions.strControlType.equals("Item")) {
                        TblAnswers ans = FindAnswerByQuestion(optional_questions, lstAnswers);

                        if (optional_questions.strControlType.toLowerCase().equals("textbox"))
                            createTextBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("dropdownlist"))
                            createDropDown(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("location"))
                            createDropDownLocation(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("datebox"))
                            createDateBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("numberbox"))
                            createNumberBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("decimal"))
                            createDecimalBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("checkbox"))
                            createCheckBox(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("photo"))
                            createPhotoButton(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("checkboxlist"))
                            createCheckBoxList(optional_questions, ans);
                        else if (optional_questions.strControlType.toLowerCase().equals("label"))
                            createLabel(optional_questions);

                        if (optional_questions.bIsComment == true)
                            createCommentBox(optional_questions);
                        manageChildQuestions(optional_questions);
                    }
                }
            }
        }
    }

    /**
     * Walks down by type, collecting what to remove. A checkbox list visits each of its items, a
     * dropdown collects its items, and an item collects the optional questions tied to it; any
     * other type collects nothing, so the walk ends there. Each collected question is walked first
     * and then taken off the form, so descendants leave before their ancestors.
     */
    public void removeCheckBoxListOptionalQuestions(TblQuestions question) {
        ArrayList<TblQuestions> optionalQuestions = new ArrayList();
        if (question.strControlType.toLowerCase().toString().equals("checkboxlist")) {
            ArrayList<TblQuestions> listItems = tblQuestions.getListItems(question.nId);
            for (TblQuestions tblQuestion : listItems) {
                removeCheckBoxListOptionalQuestions(tblQuestion);
            }
        } else if (question.strControlType.toLowerCase().toString().equals("dropdownlist")) {
            ArrayList<TblQuestions> listItems = tblQuestions.getListItems(question.nId);
            if (listItems != null && listItems.size() > 0) {
                optionalQuestions.addAll(listItems);
            }
        } else if (question.strControlType.toLowerCase().toString().equals("item")) {
            ArrayList<TblQuestions> optionalQuestion = tblQuestions.getOptionalQuestions(question.nId);
            if (optionalQuestion != null && optionalQuestion.size() > 0) {
                optionalQuestions.addAll(optionalQuestion);
            }
        }

        if (optionalQuestions.size() > 0) {
            for (TblQuestions questionOption : optionalQuestions) {
                removeCheckBoxListOptionalQuestions(questionOption);
                removeFromList(questionOption);
            }
        }
    }

    /**
     * Remove Optional Questions
     */

    public void removeOptionalQuestions(TblQuestions question) {
        // Removes everything that hangs off the question, depth-first. For a checkbox these are
        // its value-0 and value-1 sets; for a dropdown or checkbox list, each item's dependents;
        // for an item, its optional questions; and for any other type, its child questions.
        ArrayList<TblQuestions> optionalQuestions = new ArrayList();
        if (question.strControlType.toLowerCase().equals("checkbox")) {
            // Both sets are taken, so unchecking clears whatever either state showed.
            ArrayList<TblQuestions> optionalQuestionsZero = tblQuestions.getOptionalQuestions(question.nId, 0);
            ArrayList<TblQuestions> optionalQuestionsOne = tblQuestions.getOptionalQuestions(question.nId, 1);
            if (optionalQuestionsZero != null && optionalQuestionsZero.size() > 0) {
                optionalQuestions.addAll(optionalQuestionsZero);
            }
            if (optionalQuestionsOne != null && optionalQuestionsOne.size() > 0) {
                optionalQuestions.addAll(optionalQuestionsOne);
            }
        } else if (question.strControlType.toLowerCase().toString().equals("dropdownlist")) {
            ArrayList<TblQuestions> listItems = tblQuestions.getListItems(question.nId);
            if (listItems != null && listItems.size() > 0) {
                optionalQuestions.addAll(listItems);
            }

            // Items are walked here and again in the final loop, where removeFromList skips them.
            for (TblQuestions questionOption : optionalQuestions) {
                removeOptionalQuestions(questionOption);
            }
        } else if (question.strControlType.toLowerCase().toString().equals("checkboxlist")) {
            ArrayList<TblQuestions> listItems = tblQuestions.getListItems(question.nId);
            for (TblQuestions tblQuestion : listItems) {
                if (tblQuestions.hasOptionalQuestions(question.nId, tblQuestion.nId)) {
                    // For checkbox lists, the optional sets are keyed by the list id and the item
                    // id together.
                    ArrayList<TblQuestions> optionalQuestion = tblQuestions.getOptionalQuestions(question.nId, tblQuestion.nId);
                    if (optionalQuestion != null && optionalQuestion.size() > 0) {
                        optionalQuestions.addAll(optionalQuestion);
                    }

                    for (TblQuestions questionOption : optionalQuestion) {
                        removeOptionalQuestions(questionOption);
                    }
                }
            }
        } else if (question.strControlType.toLowerCase().toString().equals("item")) {
            ArrayList<TblQuestions> optionalQuestion = tblQuestions.getOptionalQuestions(question.nId);
            if (optionalQuestion != null && optionalQuestion.size() > 0) {
                optionalQuestions.addAll(optionalQuestion);
            }
        } else {
            // May be null, which the check below allows.
            optionalQuestions = tblQuestions.getQuestionsByParentId(question.nId);
        }


        // Each question's own dependents go first, and then the question itself leaves the form.
        if (optionalQuestions != null && optionalQuestions.size() > 0) {
            for (TblQuestions questionOption : optionalQuestions) {
                removeOptionalQuestions(questionOption);
                removeFromList(questionOption);
            }
        }
    }

    /**
     * Takes the question's label, input and comment box out of the layout and drops its entry from
     * lstQuestions.
     */
    public void removeFromList(TblQuestions questionOption) {
        Log.i("psapp remove from list", String.valueOf(questionOption.nId));
        boolean isFound = false;
        int index = -1;

        // The builders give item questions no controls, so item entries are left in lstQuestions.
        if (questionOption.strControlType.toLowerCase().equals("item")) {
            return;
        }

        // Only the first entry with this id is handled.
        for (TblQuestions question : lstQuestions) {
            index++;
            if (question.nId == questionOption.nId) {
                // A checkbox list stores an ArrayList of checkboxes, which must be non-empty;
                // createCheckBoxList sets it only when there are items.
                if (question.objInputControl != null && question.objInputControl.getClass() == ArrayList.class) {
                    // checkbox -> row -> table -> inner layout -> scroll view
                    ScrollView sv = ((ScrollView) ((LinearLayout) ((TableLayout) ((TableRow) ((CheckBox) ((ArrayList) question.objInputControl).get(0)).getParent()).getParent()).getParent()).getParent());
                    // The scroll view holds the whole table, so removing it takes every checkbox
                    // of the list off the form.
                    layout.removeView(sv);
                    layout.removeView((View) question.objLabelControl);

                    if (question.bIsComment)
                        layout.removeView(question.objCommentBox);
                } else {
                    // A media row with a saved answer keeps its first button as the input
                    // control, so the row around it is what leaves the form.
                    View input = (View) question.objInputControl;
                    if (input != null && input.getParent() != layout)
                        input = (View) input.getParent();
                    layout.removeView(input);
                    layout.removeView((View) question.objLabelControl);

                    if (question.bIsComment) {
                        layout.removeView(question.objCommentBox);
                    }
                }

                // A removed number box can no longer be corrected, so it leaves the out-of-range
                // list, and the flag is set again once that list is empty.
                Global.lstNumberBoxIds.remove(Integer.valueOf(question.nId));
                if (Global.lstNumberBoxIds.size() == 0)
                    Global.bitNumberCorrect = true;
                isFound = true;
                break;
            }

        }
        // The entry is removed by index only after the scan ends, so the loop never sees the list
        // change under it.
        if (isFound)
            lstQuestions.remove(index);
    }
}
