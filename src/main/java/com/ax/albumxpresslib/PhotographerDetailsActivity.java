/*
 * Shows one photographer's profile, read from a JSON file stored under the photographer's id on
 * external storage, and offers call, email, message share, map, add-contact and sample-album
 * actions. onCreate reads the id from the launching intent, wires the views and listeners, then
 * calls displayDetails. When no profile can be parsed, refreshCall starts
 * LongRunningPhotographerService, whose result comes back through
 * LongRunningPhotographerServiceComplete and leads either to another displayDetails or to an
 * alert. displayDetails fills the name, phone and email fields that the click handlers read, and
 * stores each sample album's JSON in its image view's tag for the album buttons. The back and
 * sample-album paths end in backClick or callSample, which return RESULT_OK with the same three
 * extras so the caller can tell a sample-album request from a plain exit.
 */
package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the service's completion callback so that a refresh started here reports back to this
 * same instance.
 */
public class PhotographerDetailsActivity extends AppCompatActivity implements LongRunningPhotographerService.LongRunningPhotographerServiceHandler {

    /**
     * Id from the launching intent's photographerId extra; it names both the folder and the JSON
     * file read by displayDetails, and a successful refresh replaces it with the id the service
     * returns.
     */
    String myPhotographerId;
    ImageView myImageViewPhotographerDetailsPreview, myImageButtonPhotographerDetailsSampleAlbum1, myImageButtonPhotographerDetailsSampleAlbum2, myImageButtonPhotographerDetailsSampleAlbum3, myImageButtonPhotographerDetailsSampleAlbum4, myImageButtonPhotographerDetailsSampleAlbum5;
    TextView myTextViewPhotographerDetailsName, myTextViewPhotographerDetailsCompanyName, myTextViewPhotographerDetailsProfileNote, myTextViewPhotographerDetailsPhone, myTextViewPhotographerDetailsEmail, myTextViewPhotographerDetailsAddress, myTextViewPhotographerDetailsWebsite;
    /**
     * Last successfully parsed profile; a failed parse leaves any earlier object in place, so the
     * null checks only fire when no parse has succeeded in this instance.
     */
    JSONObject myPhotographerJsonObject;
    private LinearLayout myLinearLayoutPhotographerDetailsSampleAlbum;
    private TextView myTextViewPhotographerDetailsSampleAlbum;
    private RelativeLayout myRelativeLayoutPhotographerDetailsWebsite;
    private View myViewWebsiteSeparator;

    /**
     * Read by the call, email and add-contact handlers; displayDetails overwrites them with the
     * Name, Mobile and Email values once the profile parses.
     */
    String myPhotographerName = "abc", myPhotographerPhone = "12345", myPhotographerEmail = "m@p.example";
    /**
     * Set only after a successful refresh, and returned to the caller in the photographerUpdated
     * extra by both exit paths.
     */
    private boolean isPhotographerUpdated = false;

    ImageLoader imageLoaderSdCard, imageLoaderWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photographer_details);

        // The id must be read before the loaders are built, since the web cache folder path
        // includes it; with no extras it stays null and that path contains the text null.
        Bundle theExtra = getIntent().getExtras();
        if (theExtra != null) {
            myPhotographerId = theExtra.getString("photographerId");
        }

        Window window = getWindow();
        // setStatusBarColor exists only from Lollipop on, so older versions keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.activity_theam_color));
        }

        CommonUtils.closeOnCrashApp(PhotographerDetailsActivity.this); // close app on crash

        // Loads sample album previews from the web, caching them in a folder specific to this
        // photographer.
        imageLoaderWeb = new ImageLoader(getApplicationContext(), AlbumMainActivity.IMAGE_LOAD_FROM_WEB, 100, R.drawable.damaged_image, CommonUtils.AppFolderName + "/Photographer/" + myPhotographerId + "/" + "cacheWeb");
        // Loads the profile preview from the local file path built in displayDetails, using one
        // shared cache folder.
        imageLoaderSdCard = new ImageLoader(getApplicationContext(), AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 700, R.drawable.damaged_image, CommonUtils.AppFolderName + "/cacheSdCard");
        myImageViewPhotographerDetailsPreview = (ImageView) findViewById(R.id.imageViewPhotographerDetailsPreview);
        myTextViewPhotographerDetailsName = (TextView) findViewById(R.id.textViewPhotographerDetailsName);
        myTextViewPhotographerDetailsProfileNote = (TextView) findViewById(R.id.textViewPhotographerDetailsProfileNote);
        myTextViewPhotographerDetailsPhone = (TextView) findViewById(R.id.textViewPhotographerDetailsPhone);
        myTextViewPhotographerDetailsEmail = (TextView) findViewById(R.id.textViewPhotographerDetailsEmail);
        myTextViewPhotographerDetailsAddress = (TextView) findViewById(R.id.textViewPhotographerDetailsAddress);
        myTextViewPhotographerDetailsCompanyName = (TextView) findViewById(R.id.textViewPhotographerDetailsCompanyName);
        myTextViewPhotographerDetailsWebsite = (TextView) findViewById(R.id.textViewPhotographerDetailsWebsite);

        myImageButtonPhotographerDetailsSampleAlbum1 = (ImageView) findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum1);
        myImageButtonPhotographerDetailsSampleAlbum2 = (ImageView) findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum2);
        myImageButtonPhotographerDetailsSampleAlbum3 = (ImageView) findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum3);
        myImageButtonPhotographerDetailsSampleAlbum4 = (ImageView) findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum4);
        myImageButtonPhotographerDetailsSampleAlbum5 = (ImageView) findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum5);

        myLinearLayoutPhotographerDetailsSampleAlbum = (LinearLayout) findViewById(R.id.linearLayoutPhotographerDetailsSampleAlbum);
        myTextViewPhotographerDetailsSampleAlbum = (TextView) findViewById(R.id.textViewPhotographerDetailsSampleAlbum);
        myRelativeLayoutPhotographerDetailsWebsite = (RelativeLayout) findViewById(R.id.relativeLayoutPhotographerDetailsWebsite);
        myViewWebsiteSeparator = findViewById(R.id.viewWebsiteSeparator);


        ViewGroup.LayoutParams aParams;
        aParams = myLinearLayoutPhotographerDetailsSampleAlbum.getLayoutParams();
        // Integer arithmetic with the multiply done first: a bottom view height of 81 gives 81 *
        // 125 = 10125, then 10125 / 100 = 101, a quarter taller than the bottom view, rounded
        // down.
        aParams.height = CommonUtils.cuBottomViewHeight * 125 / 100;
        myLinearLayoutPhotographerDetailsSampleAlbum.setLayoutParams(aParams);

        // Must run after every view lookup because it writes into those views; it may also start a
        // refresh when no profile file can be parsed.
        displayDetails();

        findViewById(R.id.imageButtonPhotographerDetailsCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String thePhone = myPhotographerPhone;

                // The character class matches commas and slashes, so "111,222/333" splits into
                // three numbers, while a value with no separator yields one element and is dialled
                // directly.
                String[] thePhoneArray = thePhone.trim().split("[,/\\/]");
                int thePhoneArrayLength = thePhoneArray.length;

                if (thePhoneArrayLength > 1) {
                    ArrayList<String> phoneNumberForArray = new ArrayList<String>();
                    for (int i = 0; i < thePhoneArrayLength; i++) {
                        // Empty pieces, such as the one between two adjacent commas, are left out
                        // of the choice list.
                        if (!thePhoneArray[i].isEmpty()) {
                            phoneNumberForArray.add(thePhoneArray[i]);
                        }
                    }
                    callPhoneSelectionDialog(PhotographerDetailsActivity.this, phoneNumberForArray);
                } else {
                    callOnNumber(myPhotographerPhone);
                }
            }
        });

        findViewById(R.id.imageButtonPhotographerDetailsEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.sendEmail(PhotographerDetailsActivity.this, myPhotographerEmail);
            }
        });
        findViewById(R.id.imageButtonPhotographerDetailsWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Restricting the share intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which the catch turns into a
                // toast instead of a crash.
                intent.setPackage("com.whatsapp");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
                intent.setType("text/plain");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(PhotographerDetailsActivity.this, "3003 : Please install WhatsApp", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.imageButtonPhotographerDetailsAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The geo:0,0 form with a q parameter asks for a search on the encoded address;
                // the text comes from the view, so it is the formatted two-line address built in
                // displayDetails.
                Uri aLocation = Uri.parse("geo:0,0?q=" + Uri.encode(myTextViewPhotographerDetailsAddress.getText().toString()));
                try {
                    Intent aIntent = new Intent(Intent.ACTION_VIEW, aLocation);
                    // The maps activity is first targeted by explicit component. If that app is
                    // absent, any app that shows the address is tried, and the toast only shows
                    // when both fail.
                    aIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(aIntent);
                } catch (ActivityNotFoundException anf) {
                    try {
                        Intent aIntent = new Intent(Intent.ACTION_VIEW, aLocation);
                        startActivity(aIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(PhotographerDetailsActivity.this, "3001 : Please install a maps application", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        findViewById(R.id.textViewPhotographerDetailsContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact = myPhotographerPhone;
                contact = contact.trim();
                // Each non-empty piece of the phone field becomes a separate contact with the same
                // name, so "111,222" adds two contacts and shows two toasts.
                String[] splitPhones = contact.split("[,/\\/]");
                for (int i = 0; i < splitPhones.length; i++) {
                    if (!splitPhones[i].isEmpty()) {
                        addContact(myPhotographerName, splitPhones[i]);
                    }
                }
            }
        });

        findViewById(R.id.buttonPhotographerDetailsRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCall();
            }
        });

        findViewById(R.id.buttonPhotographerDetailsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });


        // All five sample buttons share the same handler; the view passed in carries its album
        // JSON in the tag set by displayDetails.
        myImageButtonPhotographerDetailsSampleAlbum1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, v1);
            }
        });
        myImageButtonPhotographerDetailsSampleAlbum2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, v1);
            }
        });
        myImageButtonPhotographerDetailsSampleAlbum3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, v1);
            }
        });
        myImageButtonPhotographerDetailsSampleAlbum4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, v1);
            }
        });
        myImageButtonPhotographerDetailsSampleAlbum5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, v1);
            }
        });
    }

    /**
     * Lists the split phone numbers in a title-less dialog; tapping one dials it and closes the
     * dialog.
     */
    private void callPhoneSelectionDialog(final Context context, ArrayList<String> thePhoneNumberArray) {
        final Dialog aDialog = new Dialog(context);
        aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aDialog.setContentView(R.layout.dialog_phone_number_selection);

        ListView listViewPhoneSelection = (ListView) aDialog.findViewById(R.id.listViewPhoneSelection);
        final ArrayAdapter listAdapterPhoneSelection = new ArrayAdapter<>(PhotographerDetailsActivity.this, android.R.layout.simple_list_item_1, thePhoneNumberArray);
        listAdapterPhoneSelection.setDropDownViewResource(android.R.layout.simple_list_item_1);
        listViewPhoneSelection.setAdapter(listAdapterPhoneSelection);
        listViewPhoneSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps the list passed in, so the tapped position maps straight to
                // one number.
                String aSelectedPhone = listAdapterPhoneSelection.getItem(position).toString();
                callOnNumber(aSelectedPhone);
                aDialog.cancel();
            }
        });

        aDialog.show();
    }

    private void callOnNumber(String theSelectedPhone) {
        // ACTION_CALL places the call without a dialer confirmation step, and the platform
        // requires the CALL_PHONE permission for it.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + theSelectedPhone));
        startActivity(callIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate call each time the activity returns to the foreground.
        CommonUtils.closeOnCrashApp(PhotographerDetailsActivity.this); // close app on crash
    }

    private void refreshCall() {
        // execute runs the service asynchronously, so this returns at once and the outcome arrives
        // later in LongRunningPhotographerServiceComplete.
        new LongRunningPhotographerService(PhotographerDetailsActivity.this, "Please wait...", myPhotographerId).execute();
    }

    /**
     * Decides whether a sample album can go back to the caller at once or needs a download
     * confirmation first, based on a marker file in the album's local folder.
     */
    private void sampleAlbumDownloadCall(final Context theContext, View theSampleAlbumButton) {
        String theJsonString = theSampleAlbumButton.getTag().toString();
        String aCompleteDownload = "";
        try {
            JSONObject theJson = new JSONObject(theJsonString);
            String theAccessCode = CommonUtils.getStringFromJson(theJson, "AccessCode", "");
            String theCompleteFileName = theAccessCode + ".complete";
            // For an AccessCode of X1 this gives SDCardBasePath/SampleAlbum/X1/X1.complete, whose
            // JSON holds the CompleteDownload flag.
            String theFilePath = CommonUtils.SDCardBasePath + "/SampleAlbum/" + theAccessCode + "/" + theCompleteFileName;
            String theFileContent;
            if (theFilePath.endsWith(".xcomplete")) {
                theFileContent = CommonUtils.getDecryptData(theFilePath);
            } else {
                theFileContent = CommonUtils.readFile(theFilePath);
            }

            theJson = new JSONObject(theFileContent);
            aCompleteDownload = CommonUtils.getStringFromJson(theJson, "CompleteDownload", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the exact string "1" counts as fully downloaded; any other value, including a
        // missing key, asks the user first.
        if (aCompleteDownload.equals("1")) {
            callSample(theSampleAlbumButton);
        } else {
            // The dialog is built fresh on each tap, and No simply cancels it.
            final Dialog aDialog = new Dialog(theContext);
            aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            aDialog.setContentView(R.layout.dilaog_sample_album_download);
            TextView theTextViewDialogSampleDownloadMsg = (TextView) aDialog.findViewById(R.id.textViewDialogSampleDownloadMsg);
            Button theButtonDialogSampleAlbumYes = (Button) aDialog.findViewById(R.id.buttonDialogSampleAlbumYes);
            Button theButtonDialogSampleAlbumNo = (Button) aDialog.findViewById(R.id.buttonDialogSampleAlbumNo);

            theButtonDialogSampleAlbumYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View theV) {
                    // Yes hands the album to the caller through callSample, the same path as an
                    // album that is already complete.
                    callSample(theSampleAlbumButton);
                }
            });
            theButtonDialogSampleAlbumNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    aDialog.cancel();
                }
            });
            aDialog.show();
        }
    }

    /**
     * Returns the tapped album's JSON with downloadSampleAlbum set to true and finishes; backClick
     * sends the same keys with an empty string and false.
     */
    private void callSample(View theSampleAlbumButton) {
        String theJsonString = theSampleAlbumButton.getTag().toString();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("sampleAlbumJsonString", theJsonString);
        resultIntent.putExtra("downloadSampleAlbum", true);
        resultIntent.putExtra("photographerUpdated", isPhotographerUpdated);
        // Both exits use RESULT_OK, so the caller must read downloadSampleAlbum rather than the
        // result code to tell them apart.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void backClick() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("photographerUpdated", isPhotographerUpdated);
        resultIntent.putExtra("sampleAlbumJsonString", "");
        resultIntent.putExtra("downloadSampleAlbum", false);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through backClick so the photographerUpdated flag still
        // reaches the caller.
        backClick();
    }

    private void displayDetails() {
        // The profile sits at SDCardBasePath/Photographer/<id>/<id>.json, the same folder that
        // holds the preview image read below.
        String aPhotographerFileFullPath = CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + myPhotographerId + ".json";
        String theJsonString = CommonUtils.readFile(aPhotographerFileFullPath);

        try {
            myPhotographerJsonObject = new JSONObject(theJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no parsed profile there is nothing to show, so the details are fetched again; the
        // service callback re-runs displayDetails when that succeeds.
        if (myPhotographerJsonObject == null)
            refreshCall();
        else {
            try {
                String thePhotoPreview = CommonUtils.getStringFromJson(myPhotographerJsonObject, "PhotoPreview", "");
                // Only the last path segment of PhotoPreview is kept, so a value like a/b/p1.jpg
                // becomes p1.jpg and is looked up in the photographer's local folder.
                thePhotoPreview = new File(thePhotoPreview).getName();
                String aFileNameWithPath = CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + thePhotoPreview;
                imageLoaderSdCard.clearSingleFile(aFileNameWithPath);
                imageLoaderSdCard.DisplayImage(aFileNameWithPath, myImageViewPhotographerDetailsPreview);

                String theName = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Name", "");
                String theCompanyName = CommonUtils.getStringFromJson(myPhotographerJsonObject, "CompanyName", "");
                String theProfileNote = CommonUtils.getStringFromJson(myPhotographerJsonObject, "ProfileNote", "");
                String thePhone = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Mobile", "");
                String theEmail = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Email", "");
                String theAddress = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Address", "");
                String theCity = CommonUtils.getStringFromJson(myPhotographerJsonObject, "City", "");
                String theState = CommonUtils.getStringFromJson(myPhotographerJsonObject, "State", "");
                String theCountry = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Country", "");
                String theZip = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Zip", "");
                String theWebsite = CommonUtils.getStringFromJson(myPhotographerJsonObject, "Website", "");

                // Produces two lines, for example "Street 1" then "City, State, Country-12345";
                // the dash and zip are added only for a non-empty zip, while empty city, state or
                // country still leave their commas.
                String theFullAddress = theAddress + "\n" + theCity + ", " + theState + ", " + theCountry;
                if (!theZip.isEmpty()) theFullAddress += "-" + theZip;

                // These fields feed the call, email and add-contact handlers set up in onCreate.
                myPhotographerName = theName;
                myPhotographerPhone = thePhone;
                myPhotographerEmail = theEmail;

                myTextViewPhotographerDetailsName.setText(theName);
                myTextViewPhotographerDetailsProfileNote.setText(theProfileNote);
                myTextViewPhotographerDetailsPhone.setText(thePhone);
                myTextViewPhotographerDetailsEmail.setText(theEmail);
                myTextViewPhotographerDetailsAddress.setText(theFullAddress);
                myTextViewPhotographerDetailsCompanyName.setText(theCompanyName);
                myTextViewPhotographerDetailsWebsite.setText(theWebsite);
                // Only an empty website hides the row and its separator; a non-empty one leaves
                // the row as the layout defines it.
                if (theWebsite.isEmpty()) {
                    myRelativeLayoutPhotographerDetailsWebsite.setVisibility(View.GONE);
                    myViewWebsiteSeparator.setVisibility(View.GONE);
                }

                // getJSONArray throws when the key is missing or not an array, and the outer catch
                // then skips the album section after the text fields are already filled.
                JSONArray theSampleAlbums = myPhotographerJsonObject.getJSONArray("SampleAlbums");
                int aSampleAlbumLength = theSampleAlbums.length();
                if (aSampleAlbumLength > 0) {
                    // Indexes 0 to 3 go to buttons 1 to 4 and every later index goes to button 5,
                    // so with seven albums indexes 4, 5 and 6 each overwrite button 5 and index 6
                    // remains.
                    for (int i = 0; i < aSampleAlbumLength; i++) {
                        if (i == 0) {
                            JSONObject aSampleAlbum = theSampleAlbums.getJSONObject(i);
                            String thePreviewImage = CommonUtils.getStringFromJson(aSampleAlbum, "PreviewImage", "");
                            imageLoaderWeb.DisplayImage(thePreviewImage, myImageButtonPhotographerDetailsSampleAlbum1);
                            // The album JSON stored as the tag is what sampleAlbumDownloadCall and
                            // callSample read back when this button is tapped.
                            myImageButtonPhotographerDetailsSampleAlbum1.setTag(aSampleAlbum.toString());
                            myImageButtonPhotographerDetailsSampleAlbum1.setVisibility(View.VISIBLE);
                        } else if (i == 1) {
                            JSONObject aSampleAlbum = theSampleAlbums.getJSONObject(i);
                            String thePreviewImage = CommonUtils.getStringFromJson(aSampleAlbum, "PreviewImage", "");
                            imageLoaderWeb.DisplayImage(thePreviewImage, myImageButtonPhotographerDetailsSampleAlbum2);
                            myImageButtonPhotographerDetailsSampleAlbum2.setTag(aSampleAlbum.toString());
                            myImageButtonPhotographerDetailsSampleAlbum2.setVisibility(View.VISIBLE);
                        } else if (i == 2) {
                            JSONObject aSampleAlbum = theSampleAlbums.getJSONObject(i);
                            String thePreviewImage = CommonUtils.getStringFromJson(aSampleAlbum, "PreviewImage", "");
                            imageLoaderWeb.DisplayImage(thePreviewImage, myImageButtonPhotographerDetailsSampleAlbum3);
                            myImageButtonPhotographerDetailsSampleAlbum3.setTag(aSampleAlbum.toString());
                            myImageButtonPhotographerDetailsSampleAlbum3.setVisibility(View.VISIBLE);
                        } else if (i == 3) {
                            JSONObject aSampleAlbum = theSampleAlbums.getJSONObject(i);
                            String thePreviewImage = CommonUtils.getStringFromJson(aSampleAlbum, "PreviewImage", "");
                            imageLoaderWeb.DisplayImage(thePreviewImage, myImageButtonPhotographerDetailsSampleAlbum4);
                            myImageButtonPhotographerDetailsSampleAlbum4.setTag(aSampleAlbum.toString());
                            myImageButtonPhotographerDetailsSampleAlbum4.setVisibility(View.VISIBLE);
                        } else {
                            JSONObject aSampleAlbum = theSampleAlbums.getJSONObject(i);
                            String thePreviewImage = CommonUtils.getStringFromJson(aSampleAlbum, "PreviewImage", "");
                            imageLoaderWeb.DisplayImage(thePreviewImage, myImageButtonPhotographerDetailsSampleAlbum5);
                            myImageButtonPhotographerDetailsSampleAlbum5.setTag(aSampleAlbum.toString());
                            myImageButtonPhotographerDetailsSampleAlbum5.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // An empty array hides both the album strip and its heading.
                    myLinearLayoutPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
                    myTextViewPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes through the Contacts.People provider: the first insert creates the person with name,
     * number and a custom label, and its returned URI is the parent under which the second insert
     * adds a mobile phone row.
     */
    private void addContact(String displayName, String mobileNumber) {
        ContentValues values = new ContentValues();
        values.put(Contacts.People.NUMBER, mobileNumber);
        values.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM);
        values.put(Contacts.People.LABEL, displayName);
        values.put(Contacts.People.NAME, displayName);
        Uri aUri = getContentResolver().insert(Contacts.People.CONTENT_URI, values);
        Uri aNumberUri = Uri.withAppendedPath(aUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        values.clear();
        values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
        values.put(Contacts.People.Phones.NUMBER, mobileNumber);
        getContentResolver().insert(aNumberUri, values);
        Toast.makeText(PhotographerDetailsActivity.this, "Contact Added.", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photographer_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void LongRunningPhotographerServiceComplete(boolean isSuccess, boolean isUpdate, String message, String aJsonApiMessage, String theId) {
        if (isSuccess) {
            isPhotographerUpdated = true;
            // The id is replaced before displayDetails because that method builds the file path
            // from this field.
            myPhotographerId = theId;
            displayDetails();
        } else {
            // Re-reading lets a usable local copy decide which alert text is shown even though the
            // service reported failure.
            String aPhotographerFileFullPath = CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + myPhotographerId + ".json";
            String theJsonString = CommonUtils.readFile(aPhotographerFileFullPath);
            try {
                myPhotographerJsonObject = new JSONObject(theJsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Still null means no copy has parsed in this instance; the second alert is passed
            // isSuccess, which is false on this branch.
            if (myPhotographerJsonObject == null)
                CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this, "3002 - Error : Due to unexpected reason, unable to load app files, Please try again.", CommonUtils.AlertTitle, true, -5, null);
            else
                CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this, message, CommonUtils.AlertTitle, isSuccess, -5, null);
        }
    }
}
