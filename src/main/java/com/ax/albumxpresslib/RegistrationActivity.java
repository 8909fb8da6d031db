/*
 * Shows a registration form, fills it from a private XML properties file, and lets the user submit
 * name, email and mobile. onCreate reads the stored "registration" flag and contact fields and
 * calls setVisibility to make the form either editable or read-only. A Register tap runs
 * callDownload, which validates the input and starts LongRunningRegistrationService. That service
 * reports back through LongRunningRegistrationServiceComplete, which writes the preferences,
 * returns a result or shows an alert, then re-reads the file to refresh the form.
 */
package com.ax.albumxpresslib;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class RegistrationActivity extends AppCompatActivity implements LongRunningRegistrationService.LongRunningRegistrationServiceHandler{

    EditText myEditTextEmailRegistration;
    EditText myEditTextNameRegistration;
    EditText myEditTextMobileRegistration;
    EditText myEditTextReEnterMobileRegistration;

    TextView myTextViewEmailRegistration;
    TextView myTextViewMobileRegistration;
    TextView myTextViewMobileOptionalRegistration;
    TextView myTextViewReEnterMobileRegistration;
    TextView myTextViewNoteRegistration;
    TextView myTextViewMsgRegistration;

    Button myButtonRegister;

    /**
     * Static, so it is shared by every instance of this activity; onCreate and the completion
     * callback each replace it with a fresh Properties before loading.
     */
    private static Properties myPreferenceProperties;
    private File myFilePreference;
    String myRegistration = "";

    String myRegistrationName = "";
    String myRegistrationEmail = "";
    /**
     * setVisibility(false) also reads this to decide whether the mobile views are hidden.
     */
    String myRegistrationMobile = "";

    private boolean myShowMsg = false;
    /**
     * Set only from the launching intent; when true, a successful registration returns to the
     * caller instead of showing an alert.
     */
    private boolean myIsAddAlbum = false;

    private String myAccessCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        Bundle extras = getIntent().getExtras();

        // Bundle.getBoolean gives false for a missing key and getString gives null, so
        // myAccessCode can become null here.
        if (extras != null) {
            myShowMsg = extras.getBoolean("show_reg_msg");
            myIsAddAlbum = extras.getBoolean("add_album");
            myAccessCode = extras.getString("access_code");

        }

        CommonUtils.setCommonVariables(this);

        myTextViewEmailRegistration = (TextView) findViewById(R.id.textViewEmailRegistration);
        myTextViewMobileRegistration = (TextView) findViewById(R.id.textViewMobileRegistration);
        myTextViewMobileOptionalRegistration = (TextView) findViewById(R.id.textViewMobileOptionalRegistration);
        myTextViewReEnterMobileRegistration = (TextView) findViewById(R.id.textViewReEnterMobileRegistration);
        myTextViewNoteRegistration = (TextView) findViewById(R.id.textViewNoteRegistration);


        myEditTextEmailRegistration = (EditText) findViewById(R.id.editTextEmailRegistration);
        myEditTextNameRegistration = (EditText) findViewById(R.id.editTextNameRegistration);
        myEditTextMobileRegistration = (EditText) findViewById(R.id.editTextMobileRegistration);
        myEditTextReEnterMobileRegistration = (EditText) findViewById(R.id.editTextReEnterMobileRegistration);

        myTextViewMsgRegistration = (TextView) findViewById(R.id.textViewMsgRegistration);

        myButtonRegister = (Button) findViewById(R.id.buttonRegister);

        if (myShowMsg) {
            myTextViewMsgRegistration.setVisibility(View.VISIBLE);

        } else {

            myTextViewMsgRegistration.setVisibility(View.GONE);
        }


        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // change the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.activity_theam_color));

        }

        // getFileStreamPath resolves the name inside the app's private files directory; the
        // exists() check avoids opening a file that was never written.
        myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
        myPreferenceProperties = new Properties();
        if (myFilePreference.exists())
        {
            try
            {
                //load preference
                InputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
                // A failing loadFromXML leaves the fields at their "" defaults.
                try
                {
                    // The finally block closes the stream even when parsing throws, and the outer
                    // catch then skips the getProperty calls.
                    myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
                }
                finally
                {
                    lStreamPreferencesInput.close();
                }

                // A missing key defaults to "false", which keeps the form editable.
                myRegistration = myPreferenceProperties.getProperty("registration", "false");

                myRegistrationName = myPreferenceProperties.getProperty("reg_name", "");
                myRegistrationEmail = myPreferenceProperties.getProperty("reg_email", "");
                myRegistrationMobile = myPreferenceProperties.getProperty("reg_mobile", "");


            }
            catch (Exception excp)
            {
                excp.printStackTrace();
            }
        }

        myEditTextNameRegistration.setText(myRegistrationName);
        myEditTextEmailRegistration.setText(myRegistrationEmail);
        myEditTextMobileRegistration.setText(myRegistrationMobile);
        // The re-enter field gets the same stored number so both mobile fields start out matching.
        myEditTextReEnterMobileRegistration.setText(myRegistrationMobile);

        // The comparison is exact and case-sensitive, so any value other than "true" leaves the
        // form editable.
        if (myRegistration.equals("true")) {
            setVisibility(false);
        } else {
            setVisibility(true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                callDownload();
            }
        });

        findViewById(R.id.buttonRegistrationBack).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                RegistrationActivity.this.finish();
            }
        });

    }

    /**
     * Checks run in order (name, email, connectivity) and only the first failure is reported, e.g.
     * an empty name with a bad email shows only 0001. Hidden fields skip their check, and the
     * mobile fields are not checked here.
     */
    private void callDownload() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String NameText = myEditTextNameRegistration.getText().toString();
        String EmailText = myEditTextEmailRegistration.getText().toString();
        String MobileText = myEditTextMobileRegistration.getText().toString();

        String ReEnterMobileText = myEditTextReEnterMobileRegistration.getText().toString();

        if ((myEditTextNameRegistration.getVisibility() == View.VISIBLE) &&NameText.isEmpty()) {

            CommonUtils.showAlertDialogWithFinishActivity(RegistrationActivity.this, "0001 : Please enter name.", CommonUtils.AlertTitle, false,-5,null);
        }

        else  if ((myEditTextEmailRegistration.getVisibility() == View.VISIBLE) &&( EmailText.isEmpty() || (!CommonUtils.ValidEmail(EmailText)))) {

            CommonUtils.showAlertDialogWithFinishActivity(RegistrationActivity.this, "0002 : Please enter correct email.", CommonUtils.AlertTitle, false,-5,null);
        }

        else if (CommonUtils.isConnected(RegistrationActivity.this)) {

            // The activity is passed as both context and result handler. The publisher id is sent
            // with the prefix "ZD", and the remaining two arguments are empty strings.
            LongRunningRegistrationService myService = new LongRunningRegistrationService(RegistrationActivity.this,
                    "Please wait...",
                    NameText,
                    EmailText,
                    MobileText,
                    "",
                    "ZD" + CommonUtils.PublisherId,
                    "");

            myService.execute();
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(RegistrationActivity.this, "0005 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.", CommonUtils.AlertTitle, false,-5,null);
        }


    }


        /**
         * Runs when the registration service finishes. A true Status stores the flag and the
         * returned name, email and mobile; a false Status stores only the flag.
         */
        @Override
        public void LongRunningRegistrationServiceComplete(boolean Status, String Name, String Email, String Mobile, String AccessCode, boolean IsException, String Message, String ResponseCode, String ExpiryDate, String CompleteFileSdCardPath, String PhotographerId, String HttpBasePath) {

            if(Status) {

                CommonUtils.setSettingPreference(this,"registration", "" + Status);
                CommonUtils.setSettingPreference(this,"reg_name", Name);
                CommonUtils.setSettingPreference(this,"reg_email", Email);
                CommonUtils.setSettingPreference(this,"reg_mobile", Mobile);

                // In the add-album flow the caller gets RESULT_OK, with the add_album and
                // access_code values it sent echoed back, and no alert is shown.
                if(myIsAddAlbum){
                    Intent i = new Intent();
                    i.putExtra("add_album", myIsAddAlbum);
                    i.putExtra("access_code", myAccessCode);

                    setResult(RESULT_OK, i);

                    RegistrationActivity.this.finish();
                }
                else {

                    String Msg = "0007 : Thank you for Registration.";

                    // This passes true as the fourth argument, where the failure branch passes
                    // Status, which is false.
                    CommonUtils.showAlertDialogWithFinishActivity(RegistrationActivity.this, Msg, CommonUtils.AlertTitle, true, -5, null);

                }

            } else {

                // A failed registration clears the flag to "false", and the server's
                // Message is shown as the alert text.
                CommonUtils.setSettingPreference(this,"registration", ""+Status);

                CommonUtils.showAlertDialogWithFinishActivity(RegistrationActivity.this, Message,CommonUtils.AlertTitle,Status,-5,null);

            }

            // Re-reads the file after the writes above so the form reflects what was saved; this
            // also runs after finish() in the add-album branch. Only the flag is reloaded, so
            // setVisibility(false) still uses the mobile value read in onCreate.
            myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
            myPreferenceProperties = new Properties();
            if (myFilePreference.exists())
            {
                try
                {
                    //load preference
                    InputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
                    try
                    {
                        myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
                    }
                    finally
                    {
                        lStreamPreferencesInput.close();
                    }

                    myRegistration = myPreferenceProperties.getProperty("registration", "false");

                    if (myRegistration.equals("true")) {
                        setVisibility(false);
                    } else {
                        setVisibility(true);
                    }

                }
                catch (Exception excp)
                {
                    excp.printStackTrace();
                }
            }

        }

    /**
     * true makes the form editable, and false locks it read-only. Both branches hide the re-enter
     * mobile and note views and enable or disable every field to match status. Views hidden in the
     * false branch are not made visible again in the true branch, except the Register button.
     */
    void setVisibility(boolean status) {

        if (status) {

            myEditTextNameRegistration.setEnabled(status);
            myEditTextEmailRegistration.setEnabled(status);
            myEditTextMobileRegistration.setEnabled(status);
            myEditTextReEnterMobileRegistration.setEnabled(status);
            myEditTextReEnterMobileRegistration.setVisibility(View.GONE);

            myTextViewEmailRegistration.setEnabled(status);
            myTextViewMobileRegistration.setEnabled(status);
            myTextViewMobileOptionalRegistration.setEnabled(status);
            myTextViewReEnterMobileRegistration.setEnabled(status);
            myTextViewReEnterMobileRegistration.setVisibility(View.GONE);
            myTextViewNoteRegistration.setEnabled(status);
            myTextViewNoteRegistration.setVisibility(View.GONE);

            myButtonRegister.setEnabled(status);
            myButtonRegister.setVisibility(View.VISIBLE);

        } else {

            myEditTextNameRegistration.setEnabled(status);
            myEditTextEmailRegistration.setEnabled(status);


            myEditTextMobileRegistration.setEnabled(status);
            // For example, a user registered without a mobile number sees the name and email
            // locked and the mobile label, field and optional hint all hidden.
            if(myRegistrationMobile.isEmpty()){

                myEditTextMobileRegistration.setVisibility(View.GONE);
                myTextViewMobileRegistration.setVisibility(View.GONE);
                myTextViewMobileOptionalRegistration.setVisibility(View.GONE);

            }

            myEditTextReEnterMobileRegistration.setEnabled(status);
            myEditTextReEnterMobileRegistration.setVisibility(View.GONE);

            myTextViewEmailRegistration.setEnabled(status);
            myTextViewMobileRegistration.setEnabled(status);
            myTextViewMobileOptionalRegistration.setEnabled(status);
            myTextViewReEnterMobileRegistration.setEnabled(status);
            myTextViewReEnterMobileRegistration.setVisibility(View.GONE);
            myTextViewNoteRegistration.setEnabled(status);
            myTextViewNoteRegistration.setVisibility(View.GONE);

            myButtonRegister.setEnabled(status);
            // With the button gone, a registered user cannot resubmit from this screen.
            myButtonRegister.setVisibility(View.GONE);
        }
    }

}
