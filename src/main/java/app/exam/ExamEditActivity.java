/*
 * An abstract exam edit form built on BaseFragment, covering measurement inputs with three unit
 * pickers, growing lists of symptom and diagnosis rows with suggestions, a visit date, a report
 * field, and photo or video capture. Unit choices are read through VisitDao when views are bound
 * and written back when a picker dialog is confirmed. Before capture, the whole form is packed
 * into a JSON string and handed to CameraAPI, and restoreState later rebuilds the form from the
 * same keys in the hosting activity's intent extras. restoreEntryRows works by clicking the add
 * buttons, so bindListeners must run before restoreState. The submit button ends in the subclass's
 * onContinue.
 */
package app.exam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.library.CameraAPI;

import app.data.BaseFragment;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.StringIds2;
import app.data2.StyleIds;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExamEditActivity extends BaseFragment
{
    /**
     * Starts the save once the form passed its checks.
     */
    public abstract void onContinue();

    int pendingCount=0;
    ImageButton dateButton,photoButton,videoButton,addSymptomButton,addDiagnosisButton,symptomPickButton,diagnosisPickButton,thirdPickButton;
    View rootView;
    EditText tempInput,weightInput,heightInput,examReportInput;
    TextView dateText,symptomLabel,diagnosisLabel,thirdLabel;
    TableLayout entryTable;
    /**
     * examId is set only when the stored JSON holds "examID", and openCapture writes "examID" and
     * "patientID" only while it is non-null, so the two values travel together.
     */
    String examId,visitDate;
    DatePickerDialog datePickerDialog;
    AutoCompleteTextView symptomInput,diagnosisInput;
    SuggestionAdapter symptomAdapter,diagnosisAdapter;
    MediaThumbnails mediaUploader;
    /**
     * Entry texts are joined with "~!~". collectEntries rebuilds them from the table and
     * restoreEntryRows splits them back into rows, and an empty string means no entries of that
     * type.
     */
    String symptomsText="",diagnosesText="";
    ScrollView scrollView;
    AlertDialog.Builder pickerDialogBuilder;
    /**
     * These hold the current option for each picker key. bindViews loads them and the confirm
     * button of showChoiceDialog replaces them.
     */
    String tempUnit, weightUnit, heightUnit;
    /**
     * Each key both selects the options array in showChoiceDialog and names the attribute that
     * VisitDao reads and marks.
     */
    private final String categoryKeyTwo="2.",categoryKeyThree="3.",categoryKeyFour="4.";


    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, so 15dp at density 1.5 gives 22.5
     * + 0.5 = 23px.
     */
    private int dpToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Shows a single-choice list for one key, preselects the entry equal to currentValue, and on
     * confirm stores the pick in the matching unit field, its label and the database; dismissing
     * the dialog changes nothing.
     */
    private void showChoiceDialog(String choiceKey,String currentValue)
    {
        int choice=0;
        String[] items;
        if(choiceKey.equals(categoryKeyTwo))
            items = getResources().getStringArray(StyleIds.categoryTwoOptions);
        else if(choiceKey.equals(categoryKeyThree))
            items = getResources().getStringArray(StyleIds.categoryThreeOptions);
        else
            items = getResources().getStringArray(StyleIds.categoryFourOptions);

        final String[] options = items;
        pickerDialogBuilder = new AlertDialog.Builder(getActivity());
        pickerDialogBuilder.setTitle(getString(StringIds2.choiceDialogTitle));

        // If currentValue matches no option the choice stays 0, and if it matches more than one,
        // the last match wins.
        for(int a=0;a<options.length;a++)
        {
            if(currentValue.equals(options[a]))
                choice=a;
        }

        // starts at the preselected item so confirming without a change keeps it
        final int[] selectedItem={choice};
        // selectedItem is a one-element array so the listener can change a value that the confirm
        // listener later reads, because local variables captured by anonymous classes cannot be
        // reassigned.
        pickerDialogBuilder.setSingleChoiceItems(options,choice,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                selectedItem[0]=which;
                                System.out.println("item:"+which);
                            }
                        });
        pickerDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
        pickerDialogBuilder.setPositiveButton(StringIds2.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DatabaseHelper DatabaseHelper = new DatabaseHelper(getActivity());
                VisitDao contactDao = new VisitDao(DatabaseHelper);
                // Only the index equal to the selection acts. Updating the unit field as well as
                // the label makes the next opening of this dialog preselect the new value.
                for(int a=0;a<options.length;a++)
                {
                    if(selectedItem[0]==a)
                    {
                        if(choiceKey.equals(categoryKeyTwo))
                        {
                            tempUnit=options[a];
                            symptomLabel.setText(tempUnit);
                            contactDao.markAttribute(choiceKey,options[a]);
                        }
                        else if(choiceKey.equals(categoryKeyThree))
                        {
                            weightUnit=options[a];
                            diagnosisLabel.setText(weightUnit);
                            contactDao.markAttribute(categoryKeyThree,options[a]);
                        }
                        else
                        {
                            heightUnit=options[a];
                            thirdLabel.setText(heightUnit);
                            contactDao.markAttribute(categoryKeyFour,options[a]);
                        }

                    }
                }
            }
        });

        pickerDialogBuilder.show();
    }

    /**
     * Looks up the measurement inputs and unit views, then loads the stored value for each of the
     * three keys and shows it on its label. This must run before any picker opens, because the
     * pickers pass these unit fields as currentValue.
     */
    private void bindViews()
    {
        tempInput=(EditText) rootView.findViewById(ViewIds.tempInput);
        symptomLabel=(TextView) rootView.findViewById(ViewIds.symptomLabel);
        symptomPickButton=(ImageButton) rootView.findViewById(ViewIds.symptomPickButton);
        weightInput=(EditText) rootView.findViewById(ViewIds.weightInput);
        diagnosisLabel=(TextView) rootView.findViewById(ViewIds.diagnosisLabel);
        thirdLabel=(TextView) rootView.findViewById(ViewIds.thirdLabel);
        diagnosisPickButton=(ImageButton) rootView.findViewById(ViewIds.diagnosisPickButton);
        thirdPickButton=(ImageButton) rootView.findViewById(ViewIds.thirdPickButton);
        heightInput=(EditText) rootView.findViewById(ViewIds.heightInput);

        DatabaseHelper DatabaseHelper = new DatabaseHelper(getActivity());
        VisitDao contactDao = new VisitDao(DatabaseHelper);
        tempUnit=contactDao.getAttributeValue(getContext(),categoryKeyTwo);
        weightUnit=contactDao.getAttributeValue(getContext(),categoryKeyThree);
        heightUnit=contactDao.getAttributeValue(getContext(),categoryKeyFour);
        symptomLabel.setText(tempUnit);
        diagnosisLabel.setText(weightUnit);
        thirdLabel.setText(heightUnit);
    }

    /**
     * Saves the entire form into the "stData" extra and the pending media list into the "imgUrl"
     * extra, then starts CameraAPI with the requested media type; restoreState reads back exactly
     * these keys.
     */
    protected void openCapture(String mediaType)
    {
        // This refreshes symptomsText and diagnosesText from the table first, so the JSON holds
        // what is on screen rather than the last collected values.
        collectEntries();

        Intent activity;
        JSONObject storeObject = new JSONObject();
        try
        {
            if(examId !=null)
            {
                storeObject.put("examID", examId);
                storeObject.put("patientID", sessionToken);
            }
            storeObject.put("tempValue", tempInput.getText());
            storeObject.put("weightValue",weightInput.getText());
            storeObject.put("heightValue",heightInput.getText());
            storeObject.put("examRep",examReportInput.getText());
            storeObject.put("doctorName", nameInput.getText());
            storeObject.put("placeName", secondaryInput.getText());
            storeObject.put("visitDate", visitDate);
            storeObject.put("symCol", symptomsText);
            storeObject.put("diaCol", diagnosesText);
            storeObject.put("oldImgUrl", folderId);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        activity = new Intent(getActivity(), CameraAPI.class);
        activity.putExtra("mediaType",mediaType);
        activity.putExtra("stData", storeObject.toString());
        // pendingFiles goes out as JSON array text, and restoreState parses it back into a
        // JSONArray.
        activity.putExtra("imgUrl", pendingFiles.toString());
        activity.putExtra("activity","ActivityExam");

        startActivity(activity);
    }

    // joins the non-empty entries of each type with "~!~"
    protected void collectEntries()
    {
        diagnosesText="";
        symptomsText="";
        // Each row's entry is its child at index 1, as addEntryRow lays it out. For example,
        // symptom rows holding "a", "" and "b" give "a~!~b", because empty entries are skipped and
        // the separator is added only between kept texts.
        for(int x=0;x<entryTable.getChildCount();x++)
        {
            TableRow row = (TableRow) entryTable.getChildAt(x);
            AutoCompleteTextView entry = (AutoCompleteTextView) row.getChildAt(1);
            String txt=entry.getText().toString();

            if(!txt.isEmpty())
            {
                if(entry.getTag().equals("sym"))
                    symptomsText += (symptomsText.equals("") ? txt : "~!~" + txt);

                if(entry.getTag().equals("dia"))
                {
                    diagnosesText += (!diagnosesText.equals("") ? "~!~" : "") + txt;
                }
            }
        }
    }

    /**
     * Builds the suggestion adapters for the symptom and diagnosis inputs. addEntryRow reuses
     * these same adapter fields, so rows added later offer the same suggestions.
     */
    protected void setupAutoComplete() throws JSONException
    {
        DatabaseHelper DatabaseHelper = new DatabaseHelper(getActivity());
        VisitDao contactDao = new VisitDao(DatabaseHelper);
        // Symptoms use list 0 and diagnoses use list 3. A threshold of 1 shows suggestions after
        // one typed character.
        ArrayList<List<String>> lists = contactDao.getAttributeLists();

        symptomAdapter = new SuggestionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, lists.get(0));
        symptomInput.setAdapter(symptomAdapter);
        symptomInput.setThreshold(1);

        diagnosisAdapter = new SuggestionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, lists.get(3));
        diagnosisInput.setAdapter(diagnosisAdapter);
        diagnosisInput.setThreshold(1);
    }


    /**
     * Fills the form from the hosting activity's intent extras. When there are no extras, only
     * visitDate is set, to today.
     */
    protected void restoreState() throws JSONException
    {
        visitDate = AppUtils.getTodayDate();

        Bundle stData = getActivity().getIntent().getExtras();
        if (stData != null)
        {
            if (stData.getString("stData") != null)
            {
                // getString throws JSONException for a missing key, so every key that openCapture
                // always writes must be present, while "examID" and "patientID" are read only when
                // "examID" exists.
                JSONObject storeObject = new JSONObject(stData.getString("stData"));
                if(storeObject.has("examID"))
                {
                    examId = storeObject.getString("examID");
                    sessionToken=storeObject.getString("patientID");
                }
                tempInput.setText(storeObject.getString("tempValue"));
                weightInput.setText(storeObject.getString("weightValue"));
                heightInput.setText(storeObject.getString("heightValue"));
                examReportInput.setText(storeObject.getString("examRep"));
                nameInput.setText(storeObject.getString("doctorName"));
                secondaryInput.setText(storeObject.getString("placeName"));
                visitDate = storeObject.getString("visitDate");
                folderId = storeObject.getString("oldImgUrl");
                symptomsText=storeObject.getString("symCol");

                if(symptomsText==null || symptomsText.isEmpty())
                    symptomsText="";

                diagnosesText=storeObject.getString("diaCol");
                if(diagnosesText==null || diagnosesText.isEmpty())
                    diagnosesText="";

                // The rows are rebuilt only after both joined strings are restored, because
                // restoreEntryRows places the diagnosis rows after the symptom rows.
                restoreEntryRows();
            }

            if(stData.getString("imgUrl")!=null)
            {
                // Restoring pending media also rebuilds the thumbnail rows through mediaUploader.
                pendingFiles = new JSONArray(stData.getString("imgUrl"));
                mediaUploader.populateRows(getActivity(), this);
            }
        }
    }

    protected void setupDatePicker()
    {
        // visitDate must split on "/" into at least three integers, read as day, month and year;
        // otherwise the parse or the array index fails. DatePickerDialog counts months from 0, so
        // a month part of 12 opens the picker at index 11.
        String[] dataValue=visitDate.split("/");

        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // monthOfYear arrives 0-based, so adding 1 turns it back into the calendar month
                // used by the day, month, year order that is parsed above.
                visitDate=AppUtils.formatDate(dayOfMonth, monthOfYear + 1, year);

                AppUtils appUtils = new AppUtils();
                dateText.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
            }
        },Integer.parseInt(dataValue[2]),Integer.parseInt(dataValue[1])-1,Integer.parseInt(dataValue[0]));

        // This sets the label at setup time, so the date shows before the picker is ever opened.
        AppUtils appUtils = new AppUtils();
        dateText.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
    }

    /**
     * Writes text into the entry of table row a, which is child 1 of that row, and assumes the row
     * exists and has that layout.
     */
    protected void fillEntry(int a, String text)
    {
        TableRow row = (TableRow) entryTable.getChildAt(a);
        AutoCompleteTextView entry = (AutoCompleteTextView) row.getChildAt(1);
        entry.setText(text);
    }

    /**
     * Recreates the entry rows from the joined strings. For example, symptoms "x~!~y" split into 2
     * values, so one click adds a row, rows 0 and 1 get "x" and "y", and the diagnosis texts then
     * start at row 2.
     */
    protected void restoreEntryRows()
    {
        int a=0;
        if(!symptomsText.isEmpty())
        {
            String[] txtValues=symptomsText.split("~!~");
            // n values need n rows, so n-1 clicks are added to the existing row at index 0, which
            // fillEntry also writes.
            for(a=0;a<txtValues.length-1;a++)
                addSymptomButton.performClick();

            a=0;

            for(int b=0;b<txtValues.length;b++)
            {
                fillEntry(a,txtValues[b]);
                a++;
            }
        }
        else
            a=1;

        // diagnosis rows follow the symptom rows
        if(!diagnosesText.isEmpty())
        {
            // With no symptoms, a is 1, which skips the single symptom row at index 0 so the
            // diagnosis texts start at row 1.
            String[] txtValues = diagnosesText.split("~!~");
            // These clicks append at the end of the table, so the diagnosis rows are contiguous
            // from index a onward.
            for (int b = 0; b < txtValues.length - 1; b++)
                addDiagnosisButton.performClick();

            for (int b = 0; b < txtValues.length; b++)
            {
                fillEntry(a, txtValues[b]);
                a++;
            }
        }
    }

    /**
     * Wires every button of the form. bindViews runs first so that the unit fields and pick
     * buttons exist before their listeners use them.
     */
    protected void bindListeners()
    {
        bindViews();
        bindNameListeners();
        bindSecondaryListeners();

        dateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                datePickerDialog.show();
            }
        });


        addSymptomButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // symptom rows go in above the row holding the add-diagnosis button
                TableRow row = (TableRow) addDiagnosisButton.getParent();
                // Inserting at this index pushes the add-diagnosis row down, so all symptom rows
                // stay before it.
                int index = entryTable.indexOfChild(row);
                addEntryRow(index, "sym");
            }
        });

        addDiagnosisButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An index of -1 makes addEntryRow append, so diagnosis rows go to the end of the
                // table.
                addEntryRow(-1,"dia");
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCapture("img");
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCapture("vid");
            }
        });

        pickMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPickerMenu();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A cloud account whose cloud plan is not active gets the subscribe notice and saves nothing.
                if(canAttachImages && !canUploadToCloud)
                {
                    showSubscribeDialog();
                    return;
                }

                // Entries are collected before the checks so the empty-form test sees the current
                // table contents.
                collectEntries();

                // When media is pending, the form may have no symptoms, diagnoses or report text,
                // and only the two input validations run.
                if(pendingFiles.length()>0)
                {
                    if(validateNameInput() && validateSecondaryInput())
                        onContinue();
                }
                else
                {
                    // The report counts as empty when it holds only whitespace, so spaces alone
                    // still show the empty-exam message.
                    boolean isMedicineFormEmpty = symptomsText.isEmpty() && diagnosesText.isEmpty() && examReportInput.getText().toString().trim().isEmpty();

                    if(isMedicineFormEmpty)
                    {
                        Toast toast = Toast.makeText(getActivity(), getString(StringIds2.emptyExamMessage), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                    {
                        if (validateNameInput() && validateSecondaryInput())
                            onContinue();
                    }
                }
            }
        });


        symptomPickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current unit is passed so the dialog opens with it preselected.
                showChoiceDialog(categoryKeyTwo,tempUnit);
            }
        });

        diagnosisPickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChoiceDialog(categoryKeyThree,weightUnit);
            }
        });

        thirdPickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChoiceDialog(categoryKeyFour, heightUnit);
            }
        });

        examReportInput.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                System.out.println(100);
                // This stops the ScrollView from taking the gesture so the report field can scroll
                // its own text. Returning false lets the EditText still handle the touch itself.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }


    /**
     * Builds a row of an empty label, a 200dp suggestion entry and a remove button, then adds it
     * to entryTable at index, or at the end when index is -1.
     */
    public void addEntryRow(int index, String type)
    {
        int myPadding         = dpToPx(20);
        int widthSnack        = dpToPx(200);

        TableRow.LayoutParams hSnackLayout;
        TableRow newRow = new TableRow(getActivity());
        TextView label = new TextView(getActivity());
        label.setText("");
        AutoCompleteTextView entry=new AutoCompleteTextView(getActivity());

        ImageButton remove = new ImageButton(getActivity());
        remove.setImageResource(DrawableIds.removeIcon);
        remove.setBackgroundResource(DrawableIds.buttonBackground);
        remove.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        hSnackLayout = new TableRow.LayoutParams(widthSnack, ViewGroup.LayoutParams.WRAP_CONTENT);
        entry.setLayoutParams(hSnackLayout);

        // The tag "sym" or "dia" is how collectEntries decides which joined string an entry's text
        // goes into.
        entry.setTag(type);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if(type.equals("sym"))
            entry.setAdapter(symptomAdapter);

        if(type.equals("dia"))
            entry.setAdapter(diagnosisAdapter);

        entry.setThreshold(1);

        remove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TableRow row = (TableRow) v.getParent();
                // Removing the row drops its text from the next collectEntries result.
                entryTable.removeView(row);
            }
        });

        // Child order is fixed because collectEntries and fillEntry read the entry at child index
        // 1.
        newRow.addView(label);
        newRow.addView(entry);
        newRow.addView(remove);
        TableLayout.LayoutParams panelLayout=new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        newRow.setLayoutParams(panelLayout);
        newRow.setPadding(0,0,0,myPadding);

        if(index==-1)
            entryTable.addView(newRow);
        else
            entryTable.addView(newRow,index);
    }
}
