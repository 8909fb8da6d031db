/*
 * Activity that searches a reseller list for text the user types and shows the matches in a grid.
 * On Find, the reseller JSON file is copied from assets to CommonUtils.SDCardBasePath if it is not
 * already there, read back, parsed, and handed to LongRunningSearch with the search text. That
 * search reports back through LongRunningSearchComplete with a JSON string whose SearchedContacts
 * array feeds a new ContactsAdapter. Empty input, unparsable data and an empty result each raise
 * an alert through CommonUtils.showAlertDialogWithFinishActivity.
 */
package com.ax.albumxpresslib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity implements LongRunningSearch.LongRunningSearchHandler {
    TextView myTextViewMsgContact;
    TextView myTextViewORContact;
    EditText myEditTextFindContact;
    GridView myGridViewContacts;

    /**
     * Replaced by the file's contents on each Find, so edits to the file on storage take effect at
     * the next search.
     */
    String myResellerDetailsJsonString = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // Runs before any click handler reads CommonUtils.SDCardBasePath.
        CommonUtils.setCommonVariables(this);

        // Initialize grid view
        myTextViewMsgContact = (TextView) findViewById(R.id.textViewMsgContact);
        myTextViewORContact = (TextView) findViewById(R.id.textViewORContact);
        myEditTextFindContact = (EditText) findViewById(R.id.editTextFindContact);
        myGridViewContacts = (GridView) findViewById(R.id.gridViewContacts);

        // On Clicking back
        findViewById(R.id.buttonBackContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fixed contact text shown until the first non-empty search hides it and the OR label.
        myTextViewMsgContact.setText(Html.fromHtml("<b><big>Sample Imaging Company</big></b>" +
                "<br></br><br></br><b>Address:</b> 12, Example Street, Sample City - 000000."));

        // On clicking find
        findViewById(R.id.buttonFindContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking the search string
                String searchStr = myEditTextFindContact.getText().toString();
                // Only a truly empty field is rejected; a string of spaces is passed on to the
                // search.
                if (!searchStr.isEmpty()){
                myTextViewMsgContact.setVisibility(View.GONE);
                myTextViewORContact.setVisibility(View.GONE);

                File resellerJsonFileFromSDCard = new File(CommonUtils.SDCardBasePath + "/imxresellersdetails.json");
                AssetManager assetManager = getAssets();
                // The asset is copied only when no file exists, so an existing copy on storage is
                // never refreshed from the asset.
                if (!resellerJsonFileFromSDCard.exists()) {
                    CommonUtils.copyFilefromAsset(assetManager, "imxresellersdetails.json", CommonUtils.SDCardBasePath + "/imxresellersdetails.json", "Data");
                }

                // Read from storage whether or not the copy just attempted succeeded.
                myResellerDetailsJsonString = CommonUtils.readFile(String.format("%s/imxresellersdetails.json", CommonUtils.SDCardBasePath));

                    // Stays null if parsing fails, which routes to the 7001 alert below.
                    JSONObject AllResellersJsonObject = null;
                    try {
                        AllResellersJsonObject = new JSONObject(myResellerDetailsJsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(AllResellersJsonObject!=null){
                        // Arguments are the context, the progress message, the search text, the
                        // parsed reseller data and an empty string; the result arrives later in
                        // LongRunningSearchComplete.
                        LongRunningSearch processObject = new LongRunningSearch(ContactActivity.this, "Please wait, while searching...", searchStr, AllResellersJsonObject, "");
                        processObject.execute();
                    }else {
                        CommonUtils.showAlertDialogWithFinishActivity(ContactActivity.this, "7001 - Error : Unable to find reseller, kindly restart/reinstall app.", CommonUtils.AlertTitle, false, -5, null);
                    }
                } else {
                    CommonUtils.showAlertDialogWithFinishActivity(ContactActivity.this, "7002 - Error : Please enter City / Division.", CommonUtils.AlertTitle, false, -5, null);
                }

            }
        });

        // Make flag to overlay the softkeyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps CommonUtils.Orientation in step with the screen for code that reads it later.
        super.onConfigurationChanged(newConfig);
        // Getting the current screen orientation and setting to the common variable
        CommonUtils.Orientation = newConfig.orientation;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact, menu);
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
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Contacts Adapter
    public class ContactsAdapter extends BaseAdapter {
        /**
         * Adapter over the SearchedContacts array, giving one grid cell per array element.
         */
        private LayoutInflater mInflater;
        private JSONArray myContactsJsonArray;

        public ContactsAdapter(Context context, JSONArray SearchedContactsJsonArray) {
            myContactsJsonArray = SearchedContactsJsonArray;
            mInflater = LayoutInflater.from(context);
        }

        class ViewHolder {
            private TextView textViewContactData;
        }

        @Override
        public int getCount() {
            // Matches the array length, so an empty array shows no cells.
            return myContactsJsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the contact object; callers that need the data read the
            // array themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Only a fresh cell is inflated and gets a ViewHolder; a recycled cell reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contacts_item_layout, null);
                holder = new ViewHolder();

                // Initialize controls
                holder.textViewContactData = (TextView) convertView.findViewById(R.id.textViewContactData);

                convertView.setTag(holder);
            }

            // Always non-null here, since a null convertView was just inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();

                // Getting contact json object
                JSONObject contactJsonObject = null;
                // Stays empty if the element cannot be read, so that cell shows blank instead of
                // failing.
                String contactDataStr = "";
                try {
                    contactJsonObject = myContactsJsonArray.getJSONObject(position);
                    // Builds HTML with the firm name bold and large, then person and number, then
                    // smaller address and email, then the division; a missing key gives an empty
                    // piece, e.g. no Contact_no yields "Name ( )".
                    contactDataStr = "<b><big>" + CommonUtils.getStringFromJson(contactJsonObject, "Firm_Name", "") + "</big></b>" +
                            "<br></br>" + CommonUtils.getStringFromJson(contactJsonObject, "Contact_Person", "") + " (" + CommonUtils.getStringFromJson(contactJsonObject, "Contact_no", "") + " )" +
                            "<br></br><small>" + CommonUtils.getStringFromJson(contactJsonObject, "Address", "") + "<br></br>" + CommonUtils.getStringFromJson(contactJsonObject, "Email_Id", "") + "</small>" +
                            "<br></br>Division :- " + CommonUtils.getStringFromJson(contactJsonObject, "Division", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.textViewContactData.setText(Html.fromHtml(contactDataStr));
            }
            return convertView;
        }
    }

    @Override
    public void LongRunningSearchComplete(String contactsDataJsonStr, String searchStr) {
        try {
            JSONObject ResultJsonObject = new JSONObject(contactsDataJsonStr);
            JSONArray SearchedContactsJsonArray = ResultJsonObject.getJSONArray("SearchedContacts");

            // On no matches, the grid of an earlier search is hidden.
            if (SearchedContactsJsonArray != null && SearchedContactsJsonArray.length() > 0) {
                myGridViewContacts.setVisibility(View.VISIBLE);

                // A new adapter per search replaces the previous results entirely.
                ContactsAdapter contactsAdapter = new ContactsAdapter(this, SearchedContactsJsonArray);
                myGridViewContacts.setAdapter(contactsAdapter);

            } else {
                myGridViewContacts.setVisibility(View.GONE);
                // The message includes the searched text, so the user sees what found nothing.
                CommonUtils.showAlertDialogWithFinishActivity(this, "7003 - Error : No resellers found for " + searchStr + ".", CommonUtils.AlertTitle, false, -5, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
