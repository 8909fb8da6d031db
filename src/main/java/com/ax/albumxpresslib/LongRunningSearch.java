/*
 * Filters a contact list held in JSON by a search text, off the main thread, and hands the matches
 * to the Context, which must implement LongRunningSearchHandler. A text of the form "key=value" is
 * a prefix match on the fields mapped to that key in the specific-search JSON, when that JSON is
 * given. Any other text is a case-insensitive substring match on the fields named under
 * "SearchFields", or on every field of each contact. onPostExecute returns the matches as
 * {"SearchedContacts":[...]} together with the original search text.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongRunningSearch extends AsyncTask<String, String, String>
{

    public interface LongRunningSearchHandler
    {
        void LongRunningSearchComplete(String theJsonSearchedData, String theSearchString);
    }

    protected Context ctx;
    private LongRunningSearchHandler handler;
    protected ProgressDialog progressDlg;
    private String myInfo;
    String mySearchText;
    String mySpecificSearchJsonString;
    private JSONObject mySearchFromJsonObject;

    /**
     * theSearchFromJson must not be null and should hold a "Contacts" array; the Context is cast
     * to LongRunningSearchHandler, so any other Context makes construction fail with
     * ClassCastException.
     */
    public LongRunningSearch(Context context, String info, String searchText, JSONObject theSearchFromJson, String specificSearchJson)
    {
        ctx = context;
        myInfo = info;
        progressDlg = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDlg.setMessage(myInfo);
        progressDlg.setIndeterminate(true);
        progressDlg.setCancelable(false);
        mySearchFromJsonObject = theSearchFromJson;
        mySearchText = searchText;
        mySpecificSearchJsonString = specificSearchJson;

        handler = (LongRunningSearchHandler) context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDlg.show();
    }

    @Override
    protected String doInBackground(String... params)
    {
        JSONObject jsonSearchObj = null;
        JSONArray jsonAllContacts = null;
        int contactsLength = 0;
        // Without a "Contacts" array the exception is printed, contactsLength stays 0, and the
        // result is an empty "SearchedContacts" array.
        try
        {
            // "SearchFields" may be missing; all fields of each contact are then compared.
            jsonSearchObj = mySearchFromJsonObject.optJSONObject("SearchFields");
            jsonAllContacts = mySearchFromJsonObject.getJSONArray("Contacts");
            contactsLength = jsonAllContacts.length();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        JSONObject tmpJson = null;
        JSONArray jsarray = new JSONArray();
        Iterator<String> iter;
        // A blank text matches every contact, since every string contains "" and starts with "".
        String userSearchString = mySearchText.trim();
        String oldSlNo = null;
        for (int k = 0; k < contactsLength; k++)
        {
            JSONObject jsonInnerObj = null;
            // A Contacts entry that is not an object leaves jsonInnerObj null and is skipped.
            try
            {
                jsonInnerObj = jsonAllContacts.getJSONObject(k);
            } catch (Exception e)
            {
            }
            if (jsonInnerObj != null)
            {
                boolean specificSearch = false;
                // Specific mode needs both a specific-search JSON and an "=" in the text: for
                // "City = Pu" the key becomes "City", lowercased to "city" before comparing, and
                // the search value is " Pu", everything after the first "=" with no trimming.
                if (mySpecificSearchJsonString != null && (mySearchText.contains("=")))
                {
                    specificSearch = true;
                    int equalIndex = mySearchText.indexOf("=");
                    String jsonKey = mySearchText.substring(0, equalIndex).replaceAll(" ", "");
                    System.out.println("jsonkey:" + jsonKey);
                    ArrayList<String> specificSearchFields = new ArrayList<String>();
                    try
                    {
                        JSONObject specificSearchJson = new JSONObject(mySpecificSearchJsonString);
                        iter = specificSearchJson.keys();
                        while (iter.hasNext())
                        {
                            String key = iter.next();
                            System.out.println("key111:" + key);
                            // Keys in the specific-search JSON are compared exactly with the
                            // lowercased key, so only lowercase keys there can match; the matched
                            // value is a comma-separated field list, so "city,town" searches both
                            // fields. The list is rebuilt for every contact.
                            if (key.equals(jsonKey.toLowerCase().trim()))
                            {
                                String jsonValue = CommonUtils.getStringFromJson(specificSearchJson, key, "");
                                String[] fieldNames = jsonValue.split(",");
                                for (int s = 0; s < fieldNames.length; s++)
                                    specificSearchFields.add(fieldNames[s]);
                            }
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    userSearchString = mySearchText.substring(equalIndex + 1, mySearchText.length());

                    iter = specificSearchFields.iterator();
                } else
                {
                    // In general mode the keys come from "SearchFields" when it is present,
                    // otherwise from the contact itself.
                    if (jsonSearchObj != null)
                        iter = jsonSearchObj.keys();
                    else
                        iter = jsonInnerObj.keys();
                }

                while (iter.hasNext())
                {
                    String key = iter.next();
                    System.out.println("key:" + key);
                    System.out.println("jsonvalue:" + CommonUtils.getStringFromJson(jsonInnerObj, key, ""));
                    if (specificSearch ? CommonUtils.getStringFromJson(jsonInnerObj, key, "").toLowerCase().startsWith(userSearchString.toLowerCase()) :
                            (CommonUtils.getStringFromJson(jsonInnerObj, key, "").toLowerCase().contains(userSearchString.toLowerCase())))
                    {
                        try
                        {
                            String SlNo = CommonUtils.getStringFromJson(jsonInnerObj, "SL.no", "");
                            // Several matching fields of one contact add it only once, because its
                            // "SL.no" equals the last one added; only the previous addition is
                            // compared, so a following contact with the same "SL.no" is also left
                            // out.
                            if (!SlNo.equals(oldSlNo))
                            {
                                // A fresh object parsed from the contact's text is added, so the
                                // result does not share objects with the source list.
                                jsarray.put(new JSONObject(jsonInnerObj.toString()));
                                oldSlNo = SlNo;
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        tmpJson = new JSONObject();
        try
        {
            tmpJson.put("SearchedContacts", jsarray);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return tmpJson.toString();

    }

    @Override
    protected void onPostExecute(String result)
    {
        // The dialog is dismissed before the handler runs.
        progressDlg.dismiss();

        // hand off the data to our parent
        handler.LongRunningSearchComplete(result, mySearchText);
    }


    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
    }


}
