/*
 * Shows an order screen for one album: its preview image and title come from the Intent, a spinner
 * offers three order types, and three fields take the customer's name, mobile and email. The order
 * button checks the fields and starts LongRunningPlaceOrderService with OrderActivity.this as its
 * context. The service reports back through LongRunningPlaceOrderServiceComplete, which shows the
 * outcome in an alert dialog. The spinner's adapter reads the myOrderArrayList that
 * addItemToOrderList fills, so the list must be built before the adapter is set.
 */
package com.ax.albumxpresslib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class OrderActivity extends AppCompatActivity implements LongRunningPlaceOrderService.LongRunningPlaceOrderServiceHandler
{

    private Button myButtonOrderBack, myButtonOrder;
    ImageLoader imageLoaderSdCard;
    private ImageView myImageViewOrderPreview;
    AlbumData myAlbumData;
    private TextView myTextViewOrderTitle;
    private OrderAdapter myOrderAdapter;
    private Spinner mySpinnerPlaceOrder;
    private ArrayList<String> myOrderArrayList = null;
    private EditText myEditTextOrderName, myEditTextOrderEmail, myEditTextOrderMobile;
    String myAlbumName = "", myPhotoGrapherId = "", myAlbumId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        CommonUtils.setCommonVariables(this);
        CommonUtils.closeOnCrashApp(this);

        // Without extras the album name, photographer id and album id stay ""; with extras, a
        // missing key gives null.
        Bundle b = this.getIntent().getExtras();
        if (b != null)
        {
            myAlbumName = b.getString("album_name");
            myPhotoGrapherId = b.getString("photographerId");
            myAlbumId = b.getString("AlbumId");
        }

        // The "album_data" extra must be present, because albumPreview is read from it below.
        myAlbumData = (AlbumData) this.getIntent().getSerializableExtra("album_data");


        myButtonOrderBack = (Button) findViewById(R.id.buttonOrderBack);
        myImageViewOrderPreview = (ImageView) findViewById(R.id.imageViewOrderPreview);
        myTextViewOrderTitle = (TextView) findViewById(R.id.textViewOrderTitle);
        mySpinnerPlaceOrder = (Spinner) findViewById(R.id.spinnerPlaceOrder);

        myEditTextOrderName = (EditText) findViewById(R.id.editTextOrderName);
        myEditTextOrderEmail = (EditText) findViewById(R.id.editTextOrderEmail);
        myEditTextOrderMobile = (EditText) findViewById(R.id.editTextOrderMobile);

        myButtonOrder = (Button) findViewById(R.id.buttonOrder);


        imageLoaderSdCard = new ImageLoader(getApplicationContext(), AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 700, R.drawable.damaged_image,
                CommonUtils.AppFolderName + "/cacheSdCard");


        // The preview is loaded only when albumPreview is non-empty; otherwise the ImageView keeps
        // what the layout gives it.
        if (myAlbumData.albumPreview != null && !myAlbumData.albumPreview.isEmpty())
            imageLoaderSdCard.DisplayImage(myAlbumData.albumPreview, myImageViewOrderPreview);

        myTextViewOrderTitle.setText(myAlbumName);


        addItemToOrderList();

        // The list always holds three items here, so the adapter is always set; the order click
        // relies on this, because getSelectedItem would otherwise return null.
        if (myOrderArrayList.size() > 0)
        {
            myOrderAdapter = new OrderAdapter(this);
            mySpinnerPlaceOrder.setAdapter(myOrderAdapter);
        }


        myButtonOrderBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        myButtonOrder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String myOrderListItem = mySpinnerPlaceOrder.getSelectedItem().toString();
                String myName = myEditTextOrderName.getText().toString();
                String myMobile = myEditTextOrderMobile.getText().toString();
                String myEmail = myEditTextOrderEmail.getText().toString();

                // Fields are checked in the order name, mobile, email, and only the first empty
                // one is reported; text made only of spaces counts as filled.
                if (myName.isEmpty())
                {
                    CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, "2308 - Error : Please enter your Name.", CommonUtils.AlertTitle, false, -5, null);
                } else if (myMobile.isEmpty())
                {
                    CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, "2309 - Error : Please enter your Mobile.", CommonUtils.AlertTitle, false, -5, null);
                } else if (myEmail.isEmpty())
                {
                    CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, "2310 - Error : Please enter your Email.", CommonUtils.AlertTitle, false, -5, null);
                } else
                {
                    // The plugin id sent with the order is the app_name string resource.
                    String myPlugin = getResources().getString(R.string.app_name);
                    LongRunningPlaceOrderService longPlaceOrder = new LongRunningPlaceOrderService(OrderActivity.this, "Please wait...", myOrderListItem, myName, myMobile, myEmail, myPhotoGrapherId, myAlbumId, myPlugin);
                    longPlaceOrder.execute();
                }
            }
        });

    }

    /**
     * Fills the spinner's choices; getView shows each string as it stands, and the selected string
     * is what the order button sends.
     */
    private void addItemToOrderList()
    {
        myOrderArrayList = new ArrayList<String>();
        myOrderArrayList.add("Album");
        myOrderArrayList.add("Photos");
        myOrderArrayList.add("Photo Shoot");

    }

    /**
     * Spinner adapter over myOrderArrayList, using the position as the item id.
     */
    private class OrderAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater mInflater;


        public OrderAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }


        public int getCount()
        {
            return myOrderArrayList.size();
        }

        public Object getItem(int i)
        {
            return myOrderArrayList.get(i);
        }

        public long getItemId(int i)
        {
            return i;
        }

        public View getView(final int i, View convertView, ViewGroup parent)
        {

            // A row is inflated only when no view is offered for reuse; its TextView is kept in a
            // ViewHolder tag so reused rows skip findViewById.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.order_spinner_list, null);
                OrderActivity.ViewHolder holder = new OrderActivity.ViewHolder();
                holder.mTextViewOrderItem = (TextView) convertView.findViewById(R.id.textViewOrderItem);
                convertView.setTag(holder);
            }
            if (convertView != null)
            {
                OrderActivity.ViewHolder holder = (OrderActivity.ViewHolder) convertView.getTag();


                String orderName = myOrderArrayList.get(i);
                holder.mTextViewOrderItem.setText(orderName);
            }

            return convertView;

        }
    }

    /**
     * Inner holder for the single TextView of a spinner row.
     */
    class ViewHolder
    {
        private TextView mTextViewOrderItem;

    }

    /**
     * Both failure branches show the same alert; only the success path passes true as the fourth
     * argument to showAlertDialogWithFinishActivity.
     */
    @Override
    public void LongRunningPlaceOrderServiceComplete(boolean success, boolean isException, String theMessageText, String theDetailsCode)
    {
        if (success)
        {
            CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, theMessageText, CommonUtils.AlertTitle, true, -5, null);
        } else
        {
            if (isException)
                CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, theMessageText, CommonUtils.AlertTitle,false, -5,null);
            else
                CommonUtils.showAlertDialogWithFinishActivity(OrderActivity.this, theMessageText, CommonUtils.AlertTitle,false, -5,null);
        }

    }
}
