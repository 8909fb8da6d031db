/*
 * Fragment that sets up a prebuilt row of button frames from a JSON string passed in its arguments
 * under fragmentString, and forwards clicks to the host activity. onActivityCreated reads that
 * string, casts the activity to FragmentButtonClickHandler, finds linearLayoutFragmentParent in
 * the activity's view tree, and then calls initializeFragment. In that parent, child 0 is a
 * message TextView and each later child is a RelativeLayout holding title, image and symbol views
 * at fixed positions. The 1-based position stored as each frame's plain tag selects which of the
 * five handler callbacks a click invokes.
 */
package com.ax.albumxpresslib;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonsFragment extends Fragment {

    /**
     * Stays empty when no arguments are given, and an empty string makes initializeFragment
     * configure nothing.
     */
    String myFragmentString = "";
    /**
     * Looked up through the activity rather than this fragment's own view, so the inflated layout
     * must already be attached when onActivityCreated runs.
     */
    LinearLayout myLinearLayoutFragmentParent;

    // This is the handler that will manager to process the button click
    // for fragment
    private FragmentButtonClickHandler handler;

    /**
     * Child indices inside each button RelativeLayout; the layout's child order has to match them
     * or the casts in initializeFragment fail.
     */
    int TEXT_VIEW_ITEM_TITLE_POSITION = 0;
    int IMAGE_VIEW_ITEM_IMAGE_POSITION = 1;
    int TEXT_VIEW_ITEM_SYMBOL_POSITION = 2;

    /**
     * The host activity must implement this, because onActivityCreated casts getActivity() to it
     * and a host that does not throws ClassCastException. Each callback receives the full JSON
     * string, the clicked frame's Id value and the clicked view.
     */
    public interface FragmentButtonClickHandler {
        void FragmentButtonClickOneComplete(String myFragmentString, String tagStr, View v);

        void FragmentButtonClickTwoComplete(String myFragmentString, String tagStr, View v);

        void FragmentButtonClickThreeComplete(String myFragmentString, String tagStr, View v);

        void FragmentButtonClickFourComplete(String myFragmentString, String tagStr, View v);

        void FragmentButtonClickFiveComplete(String myFragmentString, String tagStr, View v);
    }

    public ButtonsFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_buttons, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the json buttons array here
        Bundle mBundle = getArguments();

        // With no arguments the string keeps its empty default.
        if (mBundle != null) {

            myFragmentString = mBundle.getString("fragmentString", "");
        }

        // Loading the handler
        handler = (FragmentButtonClickHandler) getActivity();

        // Find the linear layout parent view
        myLinearLayoutFragmentParent = (LinearLayout) getActivity().findViewById(R.id.linearLayoutFragmentParent);

        // Runs here, not in onCreateView, because it needs both the activity (as handler) and the
        // parent layout found in the activity's views.
        initializeFragment(myFragmentString);
    }

    /**
     * Applies the JSON keys ShowTextView and TextViewString to the message view, then walks
     * BarButtonInitJsonArray, whose entries may hold Id, Tag, VisibleState, BackgroundImage,
     * ButtonTitle, ButtonImage and ButtonSymbol. Any exception, such as malformed JSON, a missing
     * array or a child of an unexpected type, is only printed, so frames configured before it keep
     * their new state and later ones stay as they were.
     */
    void initializeFragment(String theFragmentString) {
        // Getting the root package of the app
        String package_of_app = getActivity().getApplicationContext().getPackageName();

        if (!theFragmentString.isEmpty()) {
            try {
                Resources resources = getResources();
                JSONObject jobject = new JSONObject(theFragmentString);
                String showTextViewStr = CommonUtils.getStringFromJson(jobject, "ShowTextView", "false");
                String textViewStr = CommonUtils.getStringFromJson(jobject, "TextViewString", "");

                // If we need to show the text view within frame buttons
                // Setting the message or text to the text view
                TextView mTextViewMsg = (TextView) myLinearLayoutFragmentParent.getChildAt(0);
                // Only the exact string "true" shows the message; the default "false" or any other
                // value hides it with GONE, which frees its space.
                if (showTextViewStr.equals("true")) {
                    mTextViewMsg.setVisibility(View.VISIBLE);
                    mTextViewMsg.setText(textViewStr);
                } else {
                    mTextViewMsg.setVisibility(View.GONE);
                }

                // Initializing the standard bar button init json array
                JSONArray barButtonInitJsonArray = jobject.getJSONArray("BarButtonInitJsonArray");
                for (int i = 0; i < barButtonInitJsonArray.length(); ++i) {
                    JSONObject bObject = barButtonInitJsonArray.getJSONObject(i);
                    // Array index i maps to child i + 1 because child 0 is the message view; an
                    // entry with no matching child gets null and is skipped.
                    RelativeLayout rl = (RelativeLayout) myLinearLayoutFragmentParent.getChildAt(i + 1);

                    if (rl != null) {
                        // The click listener parses this tag to choose the callback, e.g. array
                        // index 2 gives tag 3, which calls FragmentButtonClickThreeComplete.
                        int viewCountTag = i + 1;
                        rl.setTag(viewCountTag);

                        // Setting the frame tag value
                        String jsonStr = CommonUtils.getStringFromJson(bObject, "Id", "");
                        // Read back in onClick and passed to the handler as tagStr.
                        rl.setTag(R.string.view_id, jsonStr);

                        // Setting the buttons click tag
                        jsonStr = CommonUtils.getStringFromJson(bObject, "Tag", "");
                        // Stored for other code; the click listener set below does not read it.
                        rl.setTag(R.string.view_click, jsonStr);

                        // Getting the child views of the button
                        TextView txtTitle = (TextView) rl.getChildAt(TEXT_VIEW_ITEM_TITLE_POSITION);
                        ImageView imgImage = (ImageView) rl.getChildAt(IMAGE_VIEW_ITEM_IMAGE_POSITION);
                        TextView txtImageSymbol = (TextView) rl.getChildAt(TEXT_VIEW_ITEM_SYMBOL_POSITION);

                        // Setting the visibility of the button
                        String VisibleStateStr = CommonUtils.getStringFromJson(bObject, "VisibleState", "gone");
                        // "visible" configures content and a listener; "invisible" hides the frame
                        // but keeps its space; anything else, including the default "gone",
                        // removes it from layout without a listener.
                        if (VisibleStateStr.equals("visible")) {
                            rl.setVisibility(View.VISIBLE);

                            // Getting the image name here
                            jsonStr = CommonUtils.getStringFromJson(bObject, "BackgroundImage", "");

                            // If we have background image for the button
                            // Setting the image to the button
                            if (!jsonStr.isEmpty()) {
                                // getIdentifier returns 0 when no drawable of that name exists,
                                // and a background resource of 0 leaves the frame without a
                                // background.
                                int resId = resources.getIdentifier(package_of_app + ":drawable/" + jsonStr, null, null);
                                rl.setBackgroundResource(resId);
                            }

                            // Adding the button title to the button
                            jsonStr = CommonUtils.getStringFromJson(bObject, "ButtonTitle", "");
                            // An empty title hides the title view so it takes no space.
                            if (jsonStr.isEmpty()) {
                                txtTitle.setVisibility(View.GONE);
                            } else {
                                txtTitle.setVisibility(View.VISIBLE);
                                txtTitle.setText(jsonStr);
                            }

                            // Getting the fragment button image
                            jsonStr = CommonUtils.getStringFromJson(bObject, "ButtonImage", "");
                            // Without ButtonImage the frame falls back to a text symbol shown in
                            // place of the image.
                            if (jsonStr.isEmpty()) {
                                imgImage.setVisibility(View.GONE);
                                txtImageSymbol.setVisibility(View.VISIBLE);

                                // Adding the button symbol to the button
                                jsonStr = CommonUtils.getStringFromJson(bObject, "ButtonSymbol", "");
                                txtImageSymbol.setText(jsonStr);
                                // Frames are larger when CommonUtils.cuBottomViewHeight is 100 or
                                // more, so the symbol grows from 15 to 20 dip.
                                if (CommonUtils.cuBottomViewHeight >= 100) {
                                    txtImageSymbol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                } else {
                                    txtImageSymbol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                }
                            } else {
                                // The ButtonImage value is appended directly after the package
                                // name, so it must itself carry the rest of a full resource name,
                                // such as ":drawable/name".
                                int resId = resources.getIdentifier(package_of_app + jsonStr, null, null);
                                imgImage.setImageResource(resId);
                                imgImage.setVisibility(View.VISIBLE);
                                txtImageSymbol.setVisibility(View.GONE);
                            }

                            // Adding the listener to the button
                            rl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The Id value saved under R.string.view_id, not the plain
                                    // position tag used below.
                                    String tagStr = v.getTag(R.string.view_id).toString();

                                    // Calling the method based on the click tag
                                    if (Integer.parseInt(v.getTag().toString()) == 1) {
                                        handler.FragmentButtonClickOneComplete(theFragmentString, tagStr, v);
                                    } else if (Integer.parseInt(v.getTag().toString()) == 2) {
                                        handler.FragmentButtonClickTwoComplete(theFragmentString, tagStr, v);
                                    } else if (Integer.parseInt(v.getTag().toString()) == 3) {
                                        handler.FragmentButtonClickThreeComplete(theFragmentString, tagStr, v);
                                    } else if (Integer.parseInt(v.getTag().toString()) == 4) {
                                        handler.FragmentButtonClickFourComplete(theFragmentString, tagStr, v);
                                    } else if (Integer.parseInt(v.getTag().toString()) == 5) {
                                        handler.FragmentButtonClickFiveComplete(theFragmentString, tagStr, v);
                                    }
                                }
                            });

                        } else {
                            if (VisibleStateStr.equals("invisible"))
                                rl.setVisibility(View.INVISIBLE);
                            else
                                rl.setVisibility(View.GONE);
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are printed and then ignored; no message reaches the user.
                e.printStackTrace();
            }
        }
    }
}
