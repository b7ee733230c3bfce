/*
 * Edits a seconds setting that is received and returned through the NB_SECONDS_KEY intent extra,
 * with the enabled flag packed into the number itself. onStart decodes the incoming value into the
 * checkbox and the text field. The checkbox listener keeps the field's enabled state in step with
 * the box. OK re-encodes both into the result, while Cancel returns RESULT_CANCELED. The controls
 * must be looked up in onCreate before onStart reads them.
 */
package com.prilevik.mfplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.misc.Constant;

public class UserSettingActivity extends Activity {
    private EditText nbSecEditText;
    private CheckBox enableCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        initializeControls();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //handle extra passed to the current activity
        Intent extra = getIntent();

        // A missing extra yields -1, which is not above the limit, so the box is checked and the
        // field shows -1.
        int nbSec = extra.getIntExtra(Constant.NB_SECONDS_KEY, -1);

        // Values above MAX_NB_SECONDS mean the setting is disabled, and subtracting the limit
        // recovers the seconds; for example, MAX_NB_SECONDS + 5 shows an unchecked box and 5.
        if(nbSec > Constant.MAX_NB_SECONDS){
            enableCheckBox.setChecked(false);
            nbSecEditText.setEnabled(false);
            nbSecEditText.setText(String.valueOf(nbSec - Constant.MAX_NB_SECONDS));
        }else{
            enableCheckBox.setChecked(true);
            nbSecEditText.setText(String.valueOf(nbSec));
        }
    }

    void initializeControls(){
        nbSecEditText = findViewById(R.id.editTextSettings);
        enableCheckBox = findViewById(R.id.checkBoxEnable);

        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                nbSecEditText.setEnabled(isChecked);
            }
        });

        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Finish();

            }
        });

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cancel();

            }
        });
    }

    /**
     * An empty field returns without setting a result or finishing, so the screen stays open.
     * Otherwise a checked box sends the number as typed, and an unchecked box adds MAX_NB_SECONDS,
     * the inverse of the decoding in onStart.
     */
    private void Finish(){
        if(nbSecEditText.getText().length() == 0) return;

        Intent out = new Intent();

        if(enableCheckBox.isChecked()){
            out.putExtra(Constant.NB_SECONDS_KEY, Integer.parseInt(nbSecEditText.getText().toString()));
        }else{
            // a disabled setting is stored shifted above MAX_NB_SECONDS
            out.putExtra(Constant.NB_SECONDS_KEY, Integer.parseInt(nbSecEditText.getText().toString()) + Constant.MAX_NB_SECONDS);
        }
        //tells everything was ok

        setResult(RESULT_OK, out);

        super.finish();
    }

    private void Cancel(){
        Intent out = new Intent();
        setResult(RESULT_CANCELED, out);
        finish();
    }

}
