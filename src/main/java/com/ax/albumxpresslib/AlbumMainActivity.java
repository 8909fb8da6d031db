/*
 * Shows the albums stored under the SD card Album folder as a grid of covers and handles getting
 * new ones: typing an access key, opening a shared album zip, or following a link that carries a
 * key. An album folder is listed only if it holds a JSON complete file, either plain .complete or
 * encrypted .xcomplete, that lists the album's files with Downloaded flags. Most methods read and
 * rewrite that file. Tapping an album that isn't fully downloaded goes through
 * selectDownloadTypeDialog to addAlbumsInQueue, which fills myDownloadQueueArrayList.
 * callQueueDownload then runs one LongRunningDownload at a time, and each task's onPostExecute
 * records the file's status and calls callQueueDownload again until the queue is empty. A
 * non-empty queue blocks starting another album and blocks opening or deleting a queued album.
 */
package com.ax.albumxpresslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the registration-service callback so that the key check started in downloadDialog
 * reports back to LongRunningRegistrationServiceComplete on this activity.
 */
public class AlbumMainActivity extends AppCompatActivity implements LongRunningRegistrationService.LongRunningRegistrationServiceHandler  {

	private ImageView myImageButtonAlbumXpressDgSupport;
	private ProgressBar myProgressBarImxMainLineDownload;
	private EditText myEditTextImxMainPercent;
	private RelativeLayout myRelativeLayoutProgressBar;
	private RelativeLayout myRelativeLayoutMXFooter;
	private TextView myTextViewImxMainDownloadPercent;
	private TextView myTextViewAlbumMainDownloadNoFiles;
	GridView myGridViewContentAlbumMain;
	/**
	 * Holds the LongRunningDownload started most recently so back and destroy can cancel it;
	 * callQueueDownload replaces it each time it starts the next file.
	 */
	AsyncTask myLongRunningDownloadAsyncTask;
	/**
	 * The head entry is the file being downloaded and stays in the list until its task's
	 * onPostExecute removes it. Any non-empty size is the busy test used by the FAB, grid taps and
	 * activity results.
	 */
	private ArrayList<DownloadQueue> myDownloadQueueArrayList;
	/**
	 * Registration flag as read from preferences: only the exact text "true" counts as registered,
	 * and a missing key reads as "false".
	 */
	String myRegistration ="";
	String myCouponCodeName ="";
	String myCouponCodeEmail = "";
	String myCouponCodeMobile ="";
	String myCouponCodeExpiryDate ="";
	String myCouponCode ="";
	private File myFilePreference;
	/**
	 * Static, so every instance shares it; each preference read replaces it with a new Properties
	 * loaded from the XML file.
	 */
	private static Properties myPreferenceProperties;
	
	/**
	 * Grid metrics recomputed by onOrientationChange: the requested column width from the layout
	 * decides how many columns and rows fit, and getView sizes cells from myColumnWidth and
	 * myViewPadding.
	 */
	int myRequestedColumnWidth = 100;
	/**
	 * -1 matches no real orientation, so the first configuration change always triggers a
	 * recompute.
	 */
	int myCurrentOrientation = -1;
	int myGridColumns = 2;
	int myGridRows = 1;
	int myAlbumCoverImageViewWidth = 200;
	int myColumnWidth = 200;
	int myViewPadding = 20;
	/**
	 * Load modes for ImageLoader; only IMAGE_LOAD_FROM_FILE is used in this class, for covers read
	 * from the SD card.
	 */
	public static final int IMAGE_LOAD_FROM_FILE=0;
	public static final int IMAGE_LOAD_FROM_ASSET=1;
	public static final int IMAGE_LOAD_FROM_WEB=3;
	private boolean myCheckValidation =true;
	/**
	 * True from a task's onPreExecute until its onPostExecute or a failure clears it;
	 * callQueueDownload refuses to start a file while it is set.
	 */
	private boolean myIsDownloadOn=false;
	FloatingActionButton fab;
	/**
	 * myTotalFilesToDownload and the 1-based myDownloadingFileNo feed the "n/total" label; both
	 * are reset in addAlbumsInQueue.
	 */
	private int myTotalFilesToDownload =0;
	private int myDownloadingFileNo =1;
	/**
	 * One-shot flag set by the download type dialog and read then cleared by addAlbumsInQueue.
	 */
	private boolean myIsMinimalDownload=false;
	ArrayList<AlbumData> myArrayListAlbum;
	/**
	 * Set when a LongRunningDownload is constructed; back and destroy cancel the stored task only
	 * while it is true.
	 */
	Boolean myIsLongRunningDownloadProcess =false;
	
	/**
	 * Album-wide byte totals for the progress percent: the sum of all listed sizes, and the sizes
	 * of files already finished or skipped.
	 */
	private long myTotalBytesToDownload =0;
	private long myCompleteFileDownloadedBytes =0;
	
	/**
	 * Taken from the start intent extra "SendAlbumFileString". It is either the path of a shared
	 * album zip or a link that carries "key=" followed by an album key.
	 */
	String mySendAlbumPathUriString="";

	
	/**
	 * Builds the screen, loads registration details, acts on the incoming extra, then wires the
	 * grid and toolbar buttons. showAlbums runs last, so the grid is built even while an unzip
	 * started here is still running; LongRunningUnzip refreshes the grid again when it ends.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_main);

		CommonUtils.setCommonVariables(this);
		CommonUtils.closeOnCrashApp(this);
		// Created before any listener can read it, since a listener's size check on a null list
		// would throw.
		myDownloadQueueArrayList = new ArrayList<DownloadQueue>() ;

		mySendAlbumPathUriString="";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getString returns null when the extra is missing, which the null check further down
			// handles.
			mySendAlbumPathUriString = extras.getString("SendAlbumFileString");
		}

		Window window = this.getWindow();
		// The status bar color can only be set on Lollipop and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.activity_theam_color));
		}		
		// The FAB starts a new key entry. It is hidden while the progress bar shows and comes back
		// when the queue ends or a download is cancelled.
		fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A non-empty queue means a file is downloading or waiting, so a second key entry
				// is refused.
				if (myDownloadQueueArrayList.size() > 0) {
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1001 : Please wait while downloading current album.", CommonUtils.AlertTitle, false,-5,null);
				}
				else {
					// An empty key opens the download dialog with both key fields blank.
					checkRegistrationAndCallDownload("");
				}
			}
		});
		
		myGridViewContentAlbumMain = (GridView)findViewById(R.id.gridViewContentAlbumMain);
		myRelativeLayoutProgressBar = (RelativeLayout)findViewById(R.id.relativeLayoutProgressBar);
		myProgressBarImxMainLineDownload = (ProgressBar)findViewById(R.id.progressBarAlbumMainLineDownload);
		 myEditTextImxMainPercent=(EditText)findViewById(R.id.editTextAlbumMainPercent);
		
		// A determinate bar with range 0 to 100, so onProgressUpdate can pass the percent as an
		// int directly.
		myProgressBarImxMainLineDownload.setIndeterminate(false);
		myProgressBarImxMainLineDownload.setMax(100);
		myTextViewImxMainDownloadPercent = (TextView) findViewById(R.id.textViewAlbumMainDownloadPercent);
		
		myTextViewAlbumMainDownloadNoFiles = (TextView) findViewById(R.id.textViewAlbumMainDownloadNoFiles);
		myImageButtonAlbumXpressDgSupport = (ImageView)findViewById(R.id.imageButtonAlbumXpressDgSupport);
		myRelativeLayoutMXFooter = (RelativeLayout)findViewById(R.id.relativeLayoutMXFooter);
		// Read before onOrientationChange, which divides the screen width and height by it.
		myRequestedColumnWidth = myGridViewContentAlbumMain.getRequestedColumnWidth();
		// Lays out the grid once at startup; myCurrentOrientation is still -1 here and is left
		// unchanged.
		onOrientationChange(myCurrentOrientation);
		
		// get preferences 
	    myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
		// Preferences live in an XML Properties file in app storage. A missing file leaves every
		// registration field at its empty default, and a read failure is only logged, so the
		// fields keep their defaults.
		myPreferenceProperties = new Properties();
		if(myFilePreference.exists()){
			try {
				FileInputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
				myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
				lStreamPreferencesInput.close();
				
				myRegistration = myPreferenceProperties.getProperty("registration", "false");
				myCouponCodeName = myPreferenceProperties.getProperty("reg_name", "");
				myCouponCodeEmail = myPreferenceProperties.getProperty("reg_email", "");
				myCouponCodeMobile = myPreferenceProperties.getProperty("reg_mobile", "");
				myCouponCodeExpiryDate = myPreferenceProperties.getProperty("reg_expiry_date", "");
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
		
		if(mySendAlbumPathUriString!=null && !mySendAlbumPathUriString.isEmpty()){
			// A path ending in the shared-album extension is unpacked as a zip; anything else is
			// treated as a link that carries an album key.
			if(mySendAlbumPathUriString.endsWith(CommonUtils.SendAlbumFileExtension)){
				if(mySendAlbumPathUriString.startsWith("file:///")){
					mySendAlbumPathUriString = mySendAlbumPathUriString.substring(7);	
				}
				 // Only %20 is decoded; any other percent escape stays as it is.
				 mySendAlbumPathUriString = mySendAlbumPathUriString.replaceAll("%20", " "); 
				 // When registration is required and not yet done, the registration screen opens
				 // instead of the unzip, and the shared path is not passed to it.
				 if(CommonUtils.IsShowRegistration==true){
					 if(myRegistration.equals("false") || myRegistration.equals("")){
						 callRegistration(false,false,"");		 
					 }
					 else {
						 addAlbumsFromZip(mySendAlbumPathUriString);
					 }
				 } else  addAlbumsFromZip(mySendAlbumPathUriString);
		   }
		   else {
					// Takes everything after the last "key=", so "…?key=AB12-CD34" gives
					// "AB12-CD34". Without "key=", lastIndexOf returns -1 and the substring starts
					// at index 3.
					String id = mySendAlbumPathUriString.substring(mySendAlbumPathUriString.lastIndexOf("key=")+4);
					myDownloadAlbumMessage = "Would you like to download this album?";
					// The key is also used as a folder name under Album, so isAlbumFolderName
					// requires it to resolve to a direct child of that folder.
					if ( !id.isEmpty() && isAlbumFolderName(id))
				{					
					String lAbumsCompleteFileSdCardPath = CommonUtils.SDCardBasePath + "/Album/"+id +"/" + id +".complete";
					// An album already stored is recognized only by its plain .complete file; the
					// encrypted .xcomplete form is not looked up here.
					String decFile = CommonUtils.readFile(lAbumsCompleteFileSdCardPath);				
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(decFile);
						// id is replaced by the AlbumId stored in the file only when the JSON
						// parses.
						id = CommonUtils.getStringFromJson(jsonObject, "AlbumId", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Album on disk: builds the same AlbumData that showAlbums builds and opens
					// the details screen. Otherwise the key is offered for download.
					if(jsonObject!=null){
						AlbumData albumData = new AlbumData();
						albumData.basePath = CommonUtils.SDCardBasePath+"/Album";
						albumData.bookShelfUrl = albumData.basePath +"/"+id+"/Shelf_400X400.dgpng";
						albumData.albumPreview = albumData.basePath +"/"+id+"/Shelf_700X700";
						File lfile = new File(albumData.albumPreview  +".dgpng");						
						// Prefers the .dgpng preview, falls back to .dgjpg, and stores an empty
						// path when neither exists.
						if(lfile==null || !lfile.exists()){
							lfile = new File(albumData.albumPreview  +".dgjpg");
						}
						if(lfile!=null && lfile.exists()){
							albumData.albumPreview= lfile.getAbsolutePath();						
						}
						else {
							albumData.albumPreview="";
						}
						albumData.completeFilePath = albumData.basePath+"/"+id+"/"+ id +".complete";
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
						// The modified time uses the same pattern that AlbumDateComparator parses.
						albumData.modifiedDate = dateFormat.format(new File(lAbumsCompleteFileSdCardPath).lastModified());
						Intent lIntent = new Intent(this, AlbumDetailsActivity.class);
						lIntent.putExtra("album_data", albumData);
						// Request 101 lets onActivityResult pass an AutoCloseApp result up or
						// start the sample album picker.
						startActivityForResult(lIntent, 101);
					}			
					else {
						// jsonObject stays null when the complete file is missing or doesn't
						// parse, so the key is prefilled in the download dialog instead.
						downloadDialog(AlbumMainActivity.this, id, myDownloadAlbumMessage);	
					}
		       } else{
		    	   CommonUtils.showAlertDialogWithFinishActivity(this, "1013 - Error : Problem to get access key, please try again.", CommonUtils.AlertTitle, false,-5,null);
		       }
		  }
		}
			
		// setVisibility(true) hides the progress bar, while setVisibility(false) changes nothing.
		if(myRegistration.equals("true")){
			setVisibility(false);	
		}	
		else{
			setVisibility(true);	
		}
		
		
		// Keeps the soft keyboard closed on entry, even though the layout contains an EditText for
		// the percent.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	 
		 
		 
 		 // A tap opens the details screen when the album is fully downloaded. Otherwise it resumes
 		 // or starts the album's download, asking for registration or a download type where
 		 // needed.
 		 myGridViewContentAlbumMain.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
					// getCount pads the grid with empty cells, so position - size < 0 limits
					// handling to real albums and ignores taps on padding.
					if(position-myArrayListAlbum.size()<0) {
						// An album counts as downloading if any queued entry carries its complete
						// file path, and such an album cannot be opened.
						if (isAlbumNotInQueue(position)) {
							AlbumData lAlbumData = myArrayListAlbum.get(position);

							String completeFileContents  =null;
							// The extension decides how the file is read: .xcomplete is decrypted,
							// .complete is read as plain text. Every method here that loads a
							// complete file uses the same rule.
							if (lAlbumData.completeFilePath.endsWith(".xcomplete")) {
								completeFileContents = CommonUtils.getDecryptData(lAlbumData.completeFilePath);
							}
							else {
								completeFileContents = CommonUtils.readFile(lAlbumData.completeFilePath);
							}
							try {
								JSONObject lJsonObject = new JSONObject(completeFileContents);

								String lAlbumId = CommonUtils.getStringFromJson(lJsonObject, "AlbumId", "");
								// An empty AlbumId means the file is not a usable album record;
								// the else branch below deletes it.
								if( !lAlbumId.isEmpty()) {
									String lPhotographerId = CommonUtils.getStringFromJson(lJsonObject, "PhotographerId", "");
									String lBasePath = CommonUtils.getStringFromJson(lJsonObject, "BasePath", "");
									// selectDownloadTypeDialog and addAlbumsInQueue write
									// PhotographerId and BasePath into the file. Without them no
									// file URL can be built, so the key is asked for again.
									if( !lPhotographerId.isEmpty() && !lBasePath.isEmpty()) {
										String lCompleteDownload = CommonUtils.getStringFromJson(lJsonObject, "CompleteDownload", "");
										// check if all album files are downloaded
										if(lCompleteDownload.equals("1")) {
											// CompleteDownload is "1" only after
											// writeCompleteFileToSdCard has found no file entry
											// flagged "0".
											Intent lIntent = new Intent(AlbumMainActivity.this, AlbumDetailsActivity.class);
											lIntent.putExtra("album_data", lAlbumData);
											startActivityForResult(lIntent, 101);
										}
										else {
											// Another album is downloading, and only one queue
											// runs at a time.
											if(myDownloadQueueArrayList.size()>0){
												CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1001 - Error : Album is not present currently, Please try downloading again.", CommonUtils.AlertTitle, false,-5,null);
											}
											else{
												// Both branches end the same way, except that an
												// unregistered user is sent to the registration
												// screen with add_album set when registration is
												// shown.
												if(CommonUtils.IsShowRegistration==true){
													if(myRegistration.equals("true")){
														setVisibility(false);
														// The download type is asked once per album.
														// addAlbumsInQueue sets DownloadTypeAsked to "Yes",
														// so later taps go straight into the queue and
														// resume.
														String lDownloadTypeAsked = CommonUtils.getStringFromJson(lJsonObject, "DownloadTypeAsked", "");

														// select download type if not asked previously
														if(lDownloadTypeAsked.isEmpty()) {
															selectDownloadTypeDialog(AlbumMainActivity.this, lAlbumData.completeFilePath, lPhotographerId, lBasePath);
														}
														else {
															// add album files to download queue data
															addAlbumsInQueue(lAlbumData.completeFilePath, lPhotographerId, lBasePath);
														}
													}
													else{ 
														setVisibility(true);
														// Request 102: when registration returns with
														// add_album, onActivityResult reopens the key
														// dialog.
														callRegistration(true,true,"");	
													}
												}
												else {
													// add album files to download queue data
													setVisibility(false);
													String lDownloadTypeAsked = CommonUtils.getStringFromJson(lJsonObject, "DownloadTypeAsked", "");

													// select download type if not asked previously
													if(lDownloadTypeAsked.isEmpty()) {
														selectDownloadTypeDialog(AlbumMainActivity.this, lAlbumData.completeFilePath, lPhotographerId, lBasePath);
													}
													else {
														// add album files to download queue data
														addAlbumsInQueue(lAlbumData.completeFilePath, lPhotographerId, lBasePath);
													}
												}
											}
										}
									}									
									else {
										if(myDownloadQueueArrayList.size()>0){
											CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1012 - Error : Album is not properly downloaded, please try downloading later.", CommonUtils.AlertTitle, false,-5,null);
										}
										else {
											// Passing the AlbumId prefills the key dialog. The
											// registration callback then supplies the photographer
											// id and base path again through
											// selectDownloadTypeDialog.
											checkRegistrationAndCallDownload(lAlbumId);
										}										
									}
								}								
								else {
									 CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1011 - Error : Album is not properly downloaded, please try downloading again.", CommonUtils.AlertTitle, false,-5,null);
									 // Deletion targets the complete file path rather than the
									 // album folder; showAlbums then rebuilds the list.
									 CommonUtils.DeleteRecursiveFolder(new File(lAlbumData.completeFilePath), true,true);
									 showAlbums();
								}
							}
							catch(JSONException excp){
								// A complete file that fails to parse is only logged; the user
								// sees nothing.
								excp.printStackTrace();
							} 
						}
						else {
							CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1002 : Please wait. Album is currently downloading.", CommonUtils.AlertTitle, false,-5,null);
						}
					}
				}
		   });
		   myGridViewContentAlbumMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						
						// Same padding guard as the tap handler, so a long press on an empty cell
						// is consumed without action.
						if(position-myArrayListAlbum.size()<0) {
							if (isAlbumNotInQueue(position)) {
								deleteDialogCall(AlbumMainActivity.this, position);
							}
							else {
								CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1003 : Please wait. Album is currently downloading.", CommonUtils.AlertTitle, false,-5,null);
							}
						}						
						// Returning true consumes the long press, so no tap is delivered for it as
						// well.
						return true;
					}
		   });
			findViewById(R.id.imageButtonAlbumXpressSettings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v) {
						onPopupButtonClick(v);
					}
				});
		   
		   // OEM builds and the package named here hide the support button and keep the footer.
		   // Every other build hides the footer, wires the support button and loads a banner ad.
		   if(CommonUtils.IsOEM || getApplicationContext().getPackageName().equals("com.dgflick.albumxpress")) {
				myImageButtonAlbumXpressDgSupport.setVisibility(View.GONE);
			}
			else {
				myRelativeLayoutMXFooter.setVisibility(View.GONE);
			findViewById(R.id.imageButtonAlbumXpressDgSupport).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick( View v) {
							callSupport();
						}

					});
			// Lookup your AdView as defined in your layout by it's ID
		    final AdView mAdView = (AdView) findViewById(R.id.adViewBottomAlbumMain);
			// Create an AdRequest and load it in to the AdView
			AdRequest.Builder builder = new AdRequest.Builder();
			// Ad requests from these registered device ids receive test ads.
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			builder.addTestDevice("4EAD8E1EBB941AAABBD0D3C792B93382");
			builder.addTestDevice("D2A969C271B106097BA2DD742AEBA2CE");
			builder.addTestDevice("28B4EBF2ABCB8036601CCF0E58AEEC95");
			builder.addTestDevice("023640B3913544DFA124043412D8973D");
			builder.addTestDevice("D24CF58635D85465A942094E293C47D2");
			AdRequest adRequest = builder.build();
		    mAdView.loadAd(adRequest);
		    // The ad view is made visible only after an ad has loaded.
		    mAdView.setAdListener(new AdListener() {
		      @Override
		      public void onAdLoaded() {
		            super.onAdLoaded();
		            mAdView.setVisibility(View.VISIBLE);
		      }
		    });
		}
		// Runs on every create, so the grid appears before any unzip or download finishes; both
		// refresh it again when they are done.
		showAlbums();
	}
	
	/**
	 * Text shown above the key fields when the dialog is opened from a link.
	 */
	String myDownloadAlbumMessage="";

	/**
	 * True only when the id, resolved against the Album folder, lands directly inside it. "AB12"
	 * passes, while "a/b" or "../x" resolve to a different parent and fail. An IOException from
	 * canonicalization counts as false.
	 */
	private boolean isAlbumFolderName(String theAlbumId) {
		File lAlbumBase = new File(CommonUtils.SDCardBasePath + "/Album");
		try {
			File lParent = new File(lAlbumBase, theAlbumId).getCanonicalFile().getParentFile();
			return lParent != null && lParent.equals(lAlbumBase.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The shared file's name without its extension, cut to at most 9 characters, becomes the album
	 * id and folder name: "ABCDEFGHIJK" plus the extension becomes folder "ABCDEFGHI". An existing
	 * folder triggers an overwrite prompt; otherwise unzipping starts at once.
	 */
	private void addAlbumsFromZip(final String theSendAlbumPathUriString)
	{
		String fileToShareNwihoutExt = theSendAlbumPathUriString.substring(theSendAlbumPathUriString.lastIndexOf("/")+1);					
		fileToShareNwihoutExt = CommonUtils.getFilenameWithoutExt(fileToShareNwihoutExt);
		if(fileToShareNwihoutExt.length()>9)
		{
			fileToShareNwihoutExt=fileToShareNwihoutExt.substring(0,9);
		}
		final String sendAlbumPaths = CommonUtils.SDCardBasePath+"/Album/"+fileToShareNwihoutExt;
		final String sendAlbumFileNameWithOutExt= fileToShareNwihoutExt;
		final File sendAlbumFile = new File(sendAlbumPaths);
		final String albumFilePath = CommonUtils.SDCardBasePath+"/Album";
		if(sendAlbumFile!=null && sendAlbumFile.exists())
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	if(!theSendAlbumPathUriString.isEmpty()){
			        		 // The old folder is cleared before unzipping, so files from the
			        		 // earlier copy don't mix with the new contents.
			        		 CommonUtils.DeleteRecursiveFolder(sendAlbumFile,false,true);
			        		 callForUnzipAlbum(theSendAlbumPathUriString, albumFilePath,sendAlbumFileNameWithOutExt);
			        	 }
			        	 else {
			        		 CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "3006 - Error : Enable to load album, Please share again.", CommonUtils.AlertTitle, false,-5,null);
			        	 }
				         dialog.cancel();
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        	dialog.cancel();
			            break;
	
			        }
			        
			    }
			};
	
			// The prompt can't be cancelled, so the user must answer Yes or No.
			new AlertDialog.Builder(AlbumMainActivity.this,CommonUtils.ALERT_DAILOG_THEME).setMessage("This album already exists in your collection. Do you want to overwrite ?").setCancelable(false).setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
		}
		else
		{
			callForUnzipAlbum(theSendAlbumPathUriString, albumFilePath,sendAlbumFileNameWithOutExt);
		}
	}
	
	/**
	 * Runs the unzip off the main thread; LongRunningUnzip shows a progress dialog and refreshes
	 * the grid when it ends.
	 */
	private void callForUnzipAlbum(String theSendAlbumPathUriString,String theAlbumPath,String theSendAlbumFileNameWithOutExt){
		LongRunningUnzip lLongRunningUnzip = new LongRunningUnzip(AlbumMainActivity.this,theSendAlbumPathUriString,theAlbumPath, theSendAlbumFileNameWithOutExt);
		lLongRunningUnzip.execute();
	}
	
	/**
	 * Rereads only the registration flag, since RegistrationActivity may have changed it since
	 * onCreate. Then it opens the key dialog or the registration screen, forwarding theKey to
	 * prefill the key fields.
	 */
	private void checkRegistrationAndCallDownload(String theKey){
		// get preferences 
	    myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
		myPreferenceProperties = new Properties();
		if(myFilePreference.exists()){
			try {
				FileInputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
				myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
				lStreamPreferencesInput.close();
				
				myRegistration = myPreferenceProperties.getProperty("registration", "false");
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
		
		if(CommonUtils.IsShowRegistration==true){
			if(myRegistration.equals("true")){
				downloadDialog(AlbumMainActivity.this,theKey,"");
			}
			else{
				callRegistration(true,true,theKey);
			}
		}
		else {
			downloadDialog(AlbumMainActivity.this,theKey,"");
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The same call as in onCreate, repeated each time the activity comes back to the front.
		CommonUtils.closeOnCrashApp(this);
	}
	/**
	 * Builds the settings popup. Items are matched by title text against string resources, so a
	 * menu title and its resource string must stay equal for the item to respond.
	 */
	public void onPopupButtonClick( View button) {

		PopupMenu popup = new PopupMenu(this, button);
		popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());

		Menu tMenu = popup.getMenu();
		MenuItem lSupportMenuItem = tMenu.findItem(R.id.support);
		MenuItem lWebsiteMenuItem = tMenu.findItem(R.id.website);
		MenuItem lRegisterMenuItem = tMenu.findItem(R.id.register);
		
		// The register item appears only when the build asks for registration.
		if(CommonUtils.IsShowRegistration==true){
			lRegisterMenuItem.setVisible(true);
		}
		else {
			lRegisterMenuItem.setVisible(false);
		}
		
		// OEM builds show the website item, and show the support item only when the
		// display_support_menu_in_OEM resource is "true"; other builds hide the website item.
		if(CommonUtils.IsOEM){
			lWebsiteMenuItem.setVisible(true);
			if(getResources().getString(R.string.display_support_menu_in_OEM).equals("true")){
				lSupportMenuItem.setVisible(true);
			}
			else {
				lSupportMenuItem.setVisible(false);
			}
		}
		else{
			lWebsiteMenuItem.setVisible(false);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if ( item.getTitle().equals( getResources().getString(R.string.menu_register))) {
					 	callRegistration(false,false,"");
					} 
					else if ( item.getTitle().equals( getResources().getString(R.string.menu_support))) {
					 callSupport();
					}
					else if ( item.getTitle().equals( getResources().getString(R.string.menu_website))) {
						 Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://" +getResources().getString(R.string.menu_website)) );
						  startActivity( Intent.createChooser( browse, "Chose browser") );
						}
					return true;
				}
			});

		popup.show();
	}

	
	private void callSupport() {
		Intent lIntent = new Intent(this, ContactActivity.class);
		startActivity(lIntent);
	}
	
	
	/**
	 * Opens RegistrationActivity under request 102 with three extras. onActivityResult later reads
	 * add_album and access_code back from the result so the key dialog can reopen with the same
	 * key.
	 */
	private void callRegistration(boolean theShowRegistrationMsgFlag,boolean theCallDownloadFlag,String theKey) {
		Intent lIntent = new Intent(this, RegistrationActivity.class);
		lIntent.putExtra("show_reg_msg", theShowRegistrationMsgFlag);
		lIntent.putExtra("add_album", theCallDownloadFlag);
		lIntent.putExtra("access_code", theKey);
		startActivityForResult(lIntent, 102);
	}
	
	 /**
	  * Scans the queue linearly, comparing complete file paths, and returns true when no queued
	  * entry belongs to the album at that position. The position must be a real album index, which
	  * every caller checks first.
	  */
	 private boolean isAlbumNotInQueue(int thePosition){
		 
		 AlbumData lAlbumData =myArrayListAlbum.get(thePosition);
		 
		 boolean lIsAlbumPresent = false;
		 for(int counter=0 ;counter<myDownloadQueueArrayList.size();counter++){
			 DownloadQueue lDownloadQueue = myDownloadQueueArrayList.get(counter);
			 if ( lDownloadQueue.completeFileSdCardPath.equals(lAlbumData.completeFilePath) ) {
				 lIsAlbumPresent = true;
				 break;
			 }
		 }
	     return  (!lIsAlbumPresent);
	 }
	 /**
	  * Rebuilds myArrayListAlbum from disk and installs a new adapter. A subfolder N counts as an
	  * album only if N/N.complete or N/N.xcomplete exists, and the plain file wins when both do.
	  * Plain files and other folders are skipped.
	  */
	 private void showAlbums() {
			myArrayListAlbum = new ArrayList<AlbumData>();
			String lAlbumBasePath = CommonUtils.SDCardBasePath+"/Album";
			File file = new File(lAlbumBasePath);
			File[] listFile = file.listFiles();
			if (listFile != null && listFile.length > 0) {
				boolean lIsCompleteFilePresent = false;
				boolean lIscompleteFileExtPresent = false;
				for (int i = 0; i < listFile.length; i++) {
					if (listFile[i].isDirectory()) {
						String lCompleteFilePath = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() +"/"+ new File(listFile[i].toString()).getName() +".complete";
						File lCompeteFile = new File(lCompleteFilePath);
						if ( lCompeteFile.exists()) {
							// Both flags are reset for each folder, so one folder's result doesn't
							// carry into the next.
							lIscompleteFileExtPresent = false;
							lIsCompleteFilePresent = true;
						} else {
							lCompleteFilePath = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() +"/"+ new File(listFile[i].toString()).getName() +".xcomplete";
							lCompeteFile = new File(lCompleteFilePath);
							lIscompleteFileExtPresent = lCompeteFile.exists();
							lIsCompleteFilePresent = false;
						}

						if (lIsCompleteFilePresent || lIscompleteFileExtPresent) {
							AlbumData dataItem = new AlbumData();
							dataItem.basePath = lAlbumBasePath;
							dataItem.bookShelfUrl = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() + "/Shelf_400X400.dgpng";
							// The preview lookup matches onCreate: .dgpng first, then .dgjpg,
							// otherwise an empty path.
							dataItem.albumPreview = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() + "/Shelf_700X700";
							File lfile = new File(dataItem.albumPreview  +".dgpng");
							
							if(lfile==null || !lfile.exists()){
								lfile = new File(dataItem.albumPreview  +".dgjpg");
							}
							if(lfile!=null && lfile.exists()){
								dataItem.albumPreview= lfile.getAbsolutePath();						
							}
							else {
								dataItem.albumPreview="";
							}
							
							DateFormat dateFormat;
							// The two branches differ only in the stored extension; the date comes
							// from whichever complete file was found.
							if (lIscompleteFileExtPresent) {
								dataItem.completeFilePath = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() +"/"+ new File(listFile[i].toString()).getName() +".xcomplete";
								dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
								dataItem.modifiedDate = dateFormat.format(lCompeteFile.lastModified());
							} else {
								dataItem.completeFilePath = lAlbumBasePath+"/" + new File(listFile[i].toString()).getName() +"/"+ new File(listFile[i].toString()).getName() +".complete";
								dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
								dataItem.modifiedDate = dateFormat.format(lCompeteFile.lastModified());
							}
							myArrayListAlbum.add(dataItem);

						} else {
							continue;
						}
					}
				}

				// Sorted newest first by the complete file's modification time.
				Collections.sort(myArrayListAlbum, new AlbumDateComparator());

			}
			// A new adapter on each call makes the grid reread myArrayListAlbum and the current
			// grid metrics.
			AlbumAdapter adapter = new AlbumAdapter(this);
			myGridViewContentAlbumMain.setAdapter(adapter);
	  }
	 /**
	  * Routes results by request code: 101 from album details, 102 from registration, 105 from the
	  * sample album picker. An AutoCloseApp result from 101 or 105 is passed on to this activity's
	  * caller, and the activity finishes.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,
	   Intent data)
	 {
	  super.onActivityResult(requestCode, resultCode, data);
	  boolean lReturnValue = false;
	  if(requestCode==101){
		  if(data!=null){
			  lReturnValue = data.getBooleanExtra("AutoCloseApp", false);
			  if(lReturnValue){		
				  Intent resultIntent = new Intent(); 
				  resultIntent.putExtra("AutoCloseApp", true);
				  setResult(RESULT_OK, resultIntent);
				  finish();
				  return;
			  }
			  else  {
				  // Otherwise the details screen may ask for the sample album picker. The picker
				  // gets back the JSON string the details screen returned and reports under 105.
				  lReturnValue = data.getBooleanExtra("downloadSampleAlbum", false);
				  if(lReturnValue){		
					  final String lJsonString = data.getStringExtra("sampleAlbumJsonString");
					  Intent lSampleSelectorIntent = new Intent(this, SampleAlbumActivity.class);
					  lSampleSelectorIntent.putExtra("sampleAlbumJsonString",lJsonString);
					  lSampleSelectorIntent.putExtra("downloadSampleAlbum",true);
					  startActivityForResult(lSampleSelectorIntent, 105);
					  return;
				  }
			  }
		  }
	   }
	   else if(requestCode==102){
		   if(data!=null){
			   lReturnValue = data.getBooleanExtra("add_album", false);
			  // Registration asked to add an album. The key dialog reopens with the returned
			  // access code, but only if nothing is queued and preferences now say registered.
			  if(lReturnValue){
				  String lKey = data.getStringExtra("access_code");
				  if(myDownloadQueueArrayList.size()>0){
					  CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1004 : Please wait till downloading current album.", CommonUtils.AlertTitle, false,-5,null);
				  }
				  else {
						// get preferences 
					    myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
						myPreferenceProperties = new Properties();
						if(myFilePreference.exists()){
							try {
								FileInputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
								myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
								lStreamPreferencesInput.close();
								
								myRegistration = myPreferenceProperties.getProperty("registration", "false");
							}
							catch(Exception excp){
								excp.printStackTrace();
							}
						}
						if(myRegistration.equals("true")){
					    	downloadDialog(AlbumMainActivity.this,lKey,"");
					    }
				  }
			  }
		  }
	   }
	  
	   // Checked outside the if/else chain above; 105 matches neither of the branches there
	   // anyway.
	   if(requestCode == 105){
	    	if(data!=null){
	   		 lReturnValue = data.getBooleanExtra("AutoCloseApp", false);
	   		 if(lReturnValue){		
	   			 Intent resultIntent = new Intent(); 
				 resultIntent.putExtra("AutoCloseApp", true);
				 setResult(RESULT_OK, resultIntent);
				 finish();
				 return;
	   		 }
	   	}
	   }
	}
		/**
		 * While a download task exists, back cancels it and empties the queue instead of leaving.
		 * Otherwise the task is moved to the background rather than finished.
		 */
		@Override
		public void onBackPressed() {
			if(myIsLongRunningDownloadProcess == true){
				// cancel(true) interrupts doInBackground, which also checks isCancelled between
				// chunks. onPostExecute is then skipped, so the queue is cleared here. The partial
				// .myTmp file stays, and a later attempt resumes from its length.
				myLongRunningDownloadAsyncTask.cancel(true);
				myDownloadQueueArrayList.clear();
				myRelativeLayoutProgressBar.setVisibility(View.GONE);
				fab.setVisibility(View.VISIBLE);
				myIsDownloadOn=false;
				
			}
			else if(myGridViewContentAlbumMain.getVisibility()==View.VISIBLE){
				moveTaskToBack(true);
			}
		}
		
		/**
		 * Cancels a running download and clears the queue before the activity goes away; the temp
		 * file is kept for a later resume.
		 */
		@Override
		protected void onDestroy() {
			if(myIsLongRunningDownloadProcess == true){
				myLongRunningDownloadAsyncTask.cancel(true);
				myDownloadQueueArrayList.clear();
				myIsDownloadOn=false;
				myRelativeLayoutProgressBar.setVisibility(View.GONE);
				fab.setVisibility(View.VISIBLE);
			}
			super.onDestroy();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_album_main, menu);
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
				// The settings item is consumed with no action.
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Recomputes only on a real orientation change. onOrientationChange updates both the
			// column count and the cell sizes that getView reads.
			if (newConfig.orientation != myCurrentOrientation) {
				myCurrentOrientation = newConfig.orientation;
				onOrientationChange(myCurrentOrientation);
			}
		}
		private void onOrientationChange(int orientation) {
			
			// Pixel sizes for 125 dp and 526 dp bound the bottom view height. Suppose the smaller
			// screen side is 1080 px, 125 dp is 375 px, 526 dp is 1578 px and 100 dp is 300 px.
			// Then max width = min(1578, 1060) = 1060, margin = min(375, (1060+6-24)/4 = 260) =
			// 260, and cuBottomViewHeight = min(300, 260*300/375 = 208) = 208.
			final int minDp = CommonUtils.dpsToPixal(this, 125);
			final int maxDp = CommonUtils.dpsToPixal(this, 526);
			 
			// bottom view height from the smaller display side
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);	
			int lDisplayminSize = Math.min(m.widthPixels, m.heightPixels);
			int lDisplayMaxWidth = Math.min(maxDp,lDisplayminSize-20);
			
			int lMarginWidth = Math.min(minDp, (lDisplayMaxWidth + 6 - 24)/4);
			CommonUtils.cuBottomViewHeight = Math.min(CommonUtils.dpsToPixal(this, 100), (lMarginWidth*CommonUtils.dpsToPixal(this, 100))/minDp);
			
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);

			int lScreenWidth = point.x ;
			int lScreenHeight = point.y ;
			
			// Rows include one extra, partly visible row; columns count whole cells only. For a
			// 1080x1920 window and a requested width of 300: rows = 1920/300+1 = 7, columns = 3.
			myGridRows = (lScreenHeight/myRequestedColumnWidth)+1;
			myGridColumns = (lScreenWidth/myRequestedColumnWidth);
		    // At least two columns, so a narrow window or a wide requested width still shows a
		    // pair.
		    if(myGridColumns == 0 || myGridColumns == 1){
		    	myGridColumns =2;
		    }
			
		    // Cells split the width evenly: 1080/3 = 360, padding 360*0.0584 ≈ 21, cover width
		    // 339.
		    myColumnWidth = lScreenWidth/myGridColumns;
			
		    // Padding is a fixed fraction of the cell width, so spacing scales with the cell.
		    myViewPadding = (int)(myColumnWidth * .058441557f);
			myAlbumCoverImageViewWidth = myColumnWidth - myViewPadding;
			
			myGridViewContentAlbumMain.setNumColumns(myGridColumns);
		}
			 
		/**
		 * Called back by LongRunningRegistrationService after a key check. On success the
		 * registration details go to preferences, showAlbums refreshes the grid, and the album
		 * named by theCompleteFileSdCardPath goes through the download type step with the
		 * photographer id and base path that were returned. Every failure shows theMessage.
		 */
		@Override
		public void LongRunningRegistrationServiceComplete(boolean theSuccessFulRegistration, String theName, String theEmail, String theMobile,String theCouponCode, boolean theIsShowAlerMessageFlag,
				 String theMessage, String theRegistrationStatusCode, String theCouponCodeExpiryDate, String theCompleteFileSdCardPath,String thePhotographerId,String theHttpBasePath){
			if (theSuccessFulRegistration) {
				CommonUtils.setSettingPreference(AlbumMainActivity.this, "registration", theSuccessFulRegistration+"");
				// store registration details
				CommonUtils.setSettingPreference(AlbumMainActivity.this,"reg_name",theName);
				CommonUtils.setSettingPreference(AlbumMainActivity.this,"reg_email",theEmail);
				CommonUtils.setSettingPreference(AlbumMainActivity.this,"reg_mobile",theMobile);
				CommonUtils.setSettingPreference(AlbumMainActivity.this,"reg_expiry_date",theCouponCodeExpiryDate);
				showAlbums();
				
				// select download type
				selectDownloadTypeDialog(AlbumMainActivity.this, theCompleteFileSdCardPath, thePhotographerId, theHttpBasePath);	
				
			}
			else {
				if (theRegistrationStatusCode.equals("2") ) {
					// Status "2" keeps the email and mobile that were entered even though
					// registration failed, and passes true as the alert flag where the other
					// failures pass false.
					CommonUtils.setSettingPreference(AlbumMainActivity.this, "reg_email", theEmail);
					CommonUtils.setSettingPreference(AlbumMainActivity.this, "reg_mobile", theMobile);
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, theMessage, CommonUtils.AlertTitle, true,-5,null);
				}
				else if (theRegistrationStatusCode.equals("11")) {
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, theMessage, CommonUtils.AlertTitle, theSuccessFulRegistration,-5,null);
				}
				else {
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, theMessage, CommonUtils.AlertTitle, theSuccessFulRegistration,-5,null);
				}
			}
		}

    	 /**
    	  * Sums FileSizeBytes over all files and over the .mp4 files alone, and saves
    	  * PhotographerId and BasePath into the complete file. It asks for full or minimal
    	  * download only when the album has video bytes; an album with none goes straight to
    	  * addAlbumsInQueue.
    	  */
    	 private void selectDownloadTypeDialog(Context ctx,final String theCompleteFileSdCardPath,
			final String thePhotographerId,final String theHttpBasePath){

			String lCompleteFileContents = "";
			long lTotalSize = 0;
			long lMP4TotalSize = 0;

			if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
				lCompleteFileContents = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
			}
			else {
				lCompleteFileContents = CommonUtils.readFile(theCompleteFileSdCardPath);
			}
			try {
				JSONObject lJsonObject = new JSONObject(lCompleteFileContents);
				JSONArray lFiles = lJsonObject.getJSONArray("Files");
				// A non-numeric size throws NumberFormatException, which the inner catch doesn't
				// handle. Summing therefore stops at that entry, and the outer catch logs it.
				for(int counter=0;counter<lFiles.length();counter++){
					try {
						JSONObject lFileJsonObject = lFiles.getJSONObject(counter);
						String lFileName = CommonUtils.getStringFromJson(lFileJsonObject, "FileName", "");
						String lFileSize = CommonUtils.getStringFromJson(lFileJsonObject, "FileSizeBytes", "0");

						lTotalSize += Long.parseLong(lFileSize);

						if (lFileName.toLowerCase().endsWith(".mp4")) {
							lMP4TotalSize += Long.parseLong(lFileSize);
						}
					}
					catch(JSONException excp){
						excp.printStackTrace();
					}
				}
			}
			catch(Exception excp){
				excp.printStackTrace();
			}

			// store PhotographerId and BasePath for later downloads
			try {
			// The file is parsed again from the same text, so the save still happens when the size
			// loop stopped part way. An .xcomplete file is written back in its encrypted form.
			JSONObject lJsonFileObject= new JSONObject(lCompleteFileContents );
			CommonUtils.putStringToJson(lJsonFileObject, "PhotographerId", thePhotographerId);
			CommonUtils.putStringToJson(lJsonFileObject, "BasePath", theHttpBasePath);
			String lFileContents = lJsonFileObject.toString();
			if(theCompleteFileSdCardPath.endsWith(".xcomplete")) {
				lFileContents = CommonUtils.getEncryptedKeyAndData(  lJsonFileObject.toString());
			}
			CommonUtils.writeFileToSDCard(lFileContents,theCompleteFileSdCardPath);
			}
			catch(JSONException excp){
				excp.printStackTrace();
			}


			// Only albums with video offer a choice, since minimal download differs from full only
			// by skipping the .mp4 files.
			if (lMP4TotalSize > 0) {
				final Dialog dialog = new Dialog(ctx);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_select_download);
				dialog.setCancelable(false);
				RadioButton lRadioButtonFullDownload = (RadioButton)dialog.findViewById(R.id.radioButtonFullDownload);
				RadioButton lRadioButtonMinimalDownload = (RadioButton)dialog.findViewById(R.id.radioButtonMinimalDownload);

				// A zero total leaves the radio labels as the layout defines them.
				if (lTotalSize!=0) {
					// convert bytes to MB with one decimal
					float lInMB = Math.round(lTotalSize * 10.0f / (1024*1024)) / 10.0f;

					// Rounding works in tenths: 5,505,024 bytes is 5.25 MB, times 10 is 52.5,
					// Math.round gives 53, and the label shows 5.3. The minimal figure does the
					// same with the total minus the video bytes.
					float lInMinimalDownloadMB = Math.round((lTotalSize - lMP4TotalSize) * 10.0f / (1024*1024)) / 10.0f;


					lRadioButtonFullDownload.setText("Full (" + lInMB + " MB)");
					lRadioButtonMinimalDownload.setText("Minimum ("+ lInMinimalDownloadMB +" MB)");
				}


				final RadioGroup lRadioGroupDownload = (RadioGroup)dialog.findViewById(R.id.radioGroupDownload);
				Button lButtonDone = (Button)dialog.findViewById(R.id.buttonDone);
				ImageButton lImageButtonDownloadHeader = (ImageButton)dialog.findViewById(R.id.imageButtonDownloadHeader);
				// The header button closes the dialog without queuing anything. PhotographerId and
				// BasePath are already saved, but DownloadTypeAsked is still unset, so the next
				// tap asks again.
				lImageButtonDownloadHeader.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.cancel();
					}
				});

				lButtonDone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String lSelectedRadioButtonText="";
						// get selected radio button from radioGroup
						int lSelectedId = lRadioGroupDownload.getCheckedRadioButtonId();
						// -1 means no radio button is checked, and the text then stays empty.
						if (lSelectedId != -1)
						{
							View radioButton = lRadioGroupDownload.findViewById(lSelectedId);
							int radioId = lRadioGroupDownload.indexOfChild(radioButton);
							RadioButton btn = (RadioButton) lRadioGroupDownload.getChildAt(radioId);
							lSelectedRadioButtonText = (String) btn.getText();
						}
						
						// Any choice whose label doesn't start with the full-download string
						// selects minimal download, and so does no choice at all.
						if(!lSelectedRadioButtonText.startsWith(getResources().getString(R.string.radio_button_full_download))){
							myIsMinimalDownload=true;
						}
						addAlbumsInQueue(theCompleteFileSdCardPath,thePhotographerId,theHttpBasePath);	
						dialog.cancel();
					}
				});

				dialog.show();
			}			
			else {
				// add album files to download queue data
				addAlbumsInQueue(theCompleteFileSdCardPath,thePhotographerId,theHttpBasePath);	
			}
		}

		  
		/**
		 * Rewrites the complete file with PhotographerId, BasePath and DownloadTypeAsked, then
		 * rebuilds the queue with one entry per listed file, in file order, and starts it. The
		 * file is written before the loop because writeCompleteFileToSdCard rereads it from disk.
		 */
		private  void addAlbumsInQueue(String theCompleteFileSdCardPath,String thePhotographerId,String theHttpBasePath){
			String lCompleteFileContents = "";
			if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
				lCompleteFileContents = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
			}
			else {
				lCompleteFileContents = CommonUtils.readFile(theCompleteFileSdCardPath);
			}
			try {
				JSONObject lJsonObject = new JSONObject(lCompleteFileContents);
				CommonUtils.putStringToJson(lJsonObject, "PhotographerId",thePhotographerId);
				CommonUtils.putStringToJson(lJsonObject, "BasePath",theHttpBasePath);	
				String lAlbumName = CommonUtils.getStringFromJson(lJsonObject, "AlbumName","");
				String lAlbumId = CommonUtils.getStringFromJson(lJsonObject, "AlbumId","");
				
				// mark the download type as asked
				CommonUtils.putStringToJson(lJsonObject, "DownloadTypeAsked","Yes");						
				String lFileContents = lJsonObject.toString();
	    		if(theCompleteFileSdCardPath.endsWith(".xcomplete")) {
					lFileContents = CommonUtils.getEncryptedKeyAndData(  lJsonObject.toString());
				}
	    		
				CommonUtils.writeFileToSDCard(lFileContents,theCompleteFileSdCardPath);
				
				// Counters are reset per album, so the percent and the "n/total" label start
				// fresh.
				myTotalBytesToDownload=0;
				myCompleteFileDownloadedBytes=0;
				// add all files in downloadqueue arraylist 
				myDownloadQueueArrayList.clear();
				JSONArray lFiles = lJsonObject.getJSONArray("Files");			
				for(int counter=0;counter<lFiles.length();counter++){
					JSONObject lFileJsonObject = lFiles.getJSONObject(counter);
					DownloadQueue lData = new DownloadQueue();
					lData.albumName = lAlbumName;
					lData.downloaded = CommonUtils.getStringFromJson(lFileJsonObject, "Downloaded", "0");
					lData.uploaded = CommonUtils.getStringFromJson(lFileJsonObject, "Uploaded", "0");
					lData.fileName = CommonUtils.getStringFromJson(lFileJsonObject, "FileName", "");
					lData.fileSizeBytes = CommonUtils.getStringFromJson(lFileJsonObject, "FileSizeBytes", "0");
					try {
						// Every file's size counts toward the total, skipped videos included.
						// callQueueDownload adds the sizes of skipped and already downloaded files
						// to the finished bytes, so the percent still reaches about 100.
						myTotalBytesToDownload +=Long.parseLong(lData.fileSizeBytes);
					}
					catch(Exception excp){
						excp.printStackTrace();
					}
					lData.basePath = theHttpBasePath;
					lData.completeFileSdCardPath = theCompleteFileSdCardPath;
					lData.localFileBasePath = new File(theCompleteFileSdCardPath).getParent();
					
					// In minimal mode each .mp4 entry is marked downloaded both in the queue entry
					// and on disk. callQueueDownload then skips it, and CompleteDownload can
					// become "1" without the video.
					if(myIsMinimalDownload==true && lData.fileName.toLowerCase().endsWith(".mp4")){
						lData.downloaded ="1";
						writeCompleteFileToSdCard(lData.fileName, lData.downloaded, lData.completeFileSdCardPath);
					}
					
					myDownloadQueueArrayList.add(lData);
				}				
				// Counts every entry, including those already downloaded, because the label shows
				// the file number out of all files.
				myTotalFilesToDownload  = myDownloadQueueArrayList.size(); 
				myDownloadingFileNo=1;
				// Cleared so the next album starts as a full download unless the dialog sets the
				// flag again.
				myIsMinimalDownload=false;
				callQueueDownload(lAlbumId);
			}
			catch(JSONException excp){
				excp.printStackTrace();
				// A parse error shows this message, and nothing is downloaded.
				CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1005 - Error : Due to unexpected reason unable to download files, Please try again.", CommonUtils.AlertTitle, false,-5,null);
			} 
		}

		/**
		 * Only true has an effect, hiding the progress bar; false leaves the views as they are.
		 */
		void setVisibility(boolean theFlag) {
			if (theFlag) {
				myRelativeLayoutProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Orders albums newest first by parsing modifiedDate with the pattern showAlbums writes.
		 * When either date fails to parse, the pair compares as equal.
		 */
		public class AlbumDateComparator implements Comparator<AlbumData> {

			@Override
			public int compare(AlbumData lhs, AlbumData rhs) {
				SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
				Date date1 = null;
				Date date2 = null;
				int compareResult = 0;
				try {
					date1 = sdfInput.parse(lhs.modifiedDate);
					date2 = sdfInput.parse(rhs.modifiedDate);
					// The reversed arguments give descending order, so a later time sorts before
					// an earlier one.
					compareResult = date2.compareTo(date1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return compareResult;

			}

		}
		/**
		 * Grid adapter over myArrayListAlbum, padded with empty cells to fill whole rows and a
		 * minimum row count; positions past the list show no cover.
		 */
		public class AlbumAdapter extends BaseAdapter
		{
			private LayoutInflater mInflater;
			private ImageLoader imageLoaderSdCard;
		    public AlbumAdapter (Context context)
		    {
		        // Cache the LayoutInflate to avoid asking for a new one each time.
		        mInflater = LayoutInflater.from(context);
			 	// ImageLoader is created in file mode with 400, a damaged-image placeholder and a
			 	// cache folder under the app folder.
			 	imageLoaderSdCard = new ImageLoader(AlbumMainActivity.this.getApplicationContext(), IMAGE_LOAD_FROM_FILE, 400, R.drawable.damaged_image, CommonUtils.AppFolderName+"/cacheSdCard");

		    }


			@Override
			public int getCount() {
				// Rounds up to full rows, then adds empty rows until at least myGridRows exist.
				// With 5 albums, 3 columns and 7 rows: 5 % 3 = 2, so 1 cell pads the count to 6,
				// which is 2 rows; 5 more rows add 15, giving 21 cells. Zero albums give 7*3 = 21
				// empty cells.
				int lTotalItems = myArrayListAlbum.size();
				int lItemnotInColumnNo = lTotalItems%myGridColumns; 
				if(lItemnotInColumnNo>0){
					lItemnotInColumnNo = myGridColumns - lItemnotInColumnNo;
					lTotalItems = lTotalItems+lItemnotInColumnNo;
				}
				
				int lGridRowsCompleted = lTotalItems / myGridColumns;
				
				if(myGridRows-lGridRowsCompleted >0){
					lTotalItems += (myGridRows-lGridRowsCompleted)*myGridColumns;
				}
				
				return lTotalItems;
			}

			@Override
			public Object getItem(int position) {
				// Items carry no data; the activity's list is indexed by position directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			
			/**
			 * Every cell, real or padding, gets a square size of myColumnWidth with padding on its
			 * top, right and bottom. Only real positions load a cover.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ViewHolder holder;
			    if (convertView == null) {
			        convertView = mInflater.inflate(
			                R.layout.album_item_layout, null);

			        // Creates a ViewHolder and store references to the two children views
			        holder = new ViewHolder();
			        
			       
				    holder.relativeLayoutAlbumItemMain = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutAlbumItemMain);
					holder.imageViewAlbumItemCover = (ImageView) convertView.findViewById(R.id.imageViewAlbumItemCover);
    				
					convertView.setTag(holder);
			    }
			    
			    if(convertView!=null){    	
			    	holder = (ViewHolder) convertView.getTag();
			    	// Layout params are rebuilt on every call, so recycled views pick up a width
			    	// that changed with rotation.
			    	AbsListView.LayoutParams lLayoutParam = new AbsListView.LayoutParams(myColumnWidth, myColumnWidth);
			    	convertView.setPadding(0, myViewPadding, myViewPadding, myViewPadding);
			        convertView.setLayoutParams(lLayoutParam);
			        convertView.setTag(R.string.position, position);

				    holder.imageViewAlbumItemCover.setTag(R.string.position, position);

			        if(position-myArrayListAlbum.size()>=0){
			          // A recycled view may still show an album cover, so padding cells clear it.
			          holder.imageViewAlbumItemCover.setImageBitmap(null);
						}
						else{
					imageLoaderSdCard.DisplayImage(myArrayListAlbum.get(position).bookShelfUrl, holder.imageViewAlbumItemCover);
						}

			    }
		        return convertView;
		    }
			/**
			 * Holds the views found once at inflation, so recycled cells skip findViewById.
			 */
			class ViewHolder {
				ImageView imageViewAlbumItemCover;
				RelativeLayout relativeLayoutAlbumItemMain;
			}
		}

		/**
		 * Downloads one queued file into a .myTmp file next to its final name, resuming from the
		 * temp file's length, and renames it into place on success. For .mp4 files of an album
		 * stored as .xcomplete, it XORs every byte after the first 4096 with a key built from the
		 * album id and saves under the .axv1 extension. onPostExecute records the result in the
		 * complete file and starts the next queue entry.
		 */
		public class LongRunningDownload extends AsyncTask<String, Long, Boolean> {
			protected Context ctx;
			private String myInfo="";
			String myFileName="";
			private String mySrcUrl="";
			long myFileSizeBytes =0;
			String myUploadStatus="";
			/**
			 * Set to "y" in the constructor for video files of encrypted albums.
			 */
			private String myEncFileType="n";// n=not Needed 
			private String encryptionKey ="";
			private long myFileLength=0;
			private float myPercentValue =0.0f;
			private String myPercentString="";
			String  myDownloadStatus="";
			private File myLocalFile;
			private File myTempFile ;
			String myCompleteFileSdCardPath="";
			String myAlbumName="";
			String myErrorMessage ="";
			String myBasePath ="";

			String myAlbumId="";
			// Default constructor
			public LongRunningDownload(Context theContext, String theInfo,String theFileName,String theFileSize,String theUploadStatus,String theDownloadStatus,String theBasePath,String theLocalFileBasePath,String theCompleteFileSdCardPath,String theAlbumName,String theAlbumId) {
				// Set at construction, before execute, so back and destroy already see a running
				// task.
				myIsLongRunningDownloadProcess = true;
				ctx = theContext;
				myInfo = theInfo;
				myFileName = theFileName;
				try{
					// A missing or non-numeric size leaves 0, which any local file length meets in
					// onPostExecute.
					myFileSizeBytes = Long.parseLong(theFileSize);
				}catch(Exception excp){
					excp.printStackTrace();
				}				
				myUploadStatus = theUploadStatus;
				myDownloadStatus = theDownloadStatus;
				myCompleteFileSdCardPath ="";
				myCompleteFileSdCardPath = theCompleteFileSdCardPath;
				myAlbumName= theAlbumName;
				myBasePath = theBasePath;
				myAlbumId = theAlbumId;
				
				// The source URL joins the album base path and the file name; doInBackground
				// encodes it before connecting.
				mySrcUrl = myBasePath+"/" + myFileName;
				File lSrcFileObject = new File(mySrcUrl);
				String fileNameNoExt = CommonUtils.getFilenameWithoutExt(myFileName);
				String fileExtOfFile = CommonUtils.getExtension(myFileName);
				// "clip.mp4" in an .xcomplete album is saved as "clip.axv1", with temp file
				// "clip.axv1.myTmp"; the same file in a .complete album stays "clip.mp4".
				if (lSrcFileObject.getAbsolutePath().toLowerCase().endsWith(".mp4") && myCompleteFileSdCardPath.endsWith(".xcomplete")) {
					myEncFileType = "y";
					fileExtOfFile = "axv1";
				}
				
				myLocalFile =new File(theLocalFileBasePath+"/" + fileNameNoExt +"."+fileExtOfFile);
				myTempFile = new File(myLocalFile.getAbsolutePath()+".myTmp");

				// The key text joins a fixed prefix, CommonUtils.MId, the album id and a fixed
				// suffix, and is passed through computeMD5Hash. Its UTF-8 bytes become the XOR
				// key.
				encryptionKey = "dgFlick-" + CommonUtils.MId + myAlbumId + "-axMP";
				encryptionKey = CommonUtils.computeMD5Hash(encryptionKey);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Marks the queue busy, so callQueueDownload won't start another file until
				// onPostExecute clears the flag.
				myIsDownloadOn=true;
		
			}

			@Override
			protected Boolean doInBackground(String... params) {

				Boolean lIsDownloadSuccessful = false;
				InputStream lInput = null;
				OutputStream lOutPut=null;
				try {
					byte[] lEncryptionKeyBytes = encryptionKey.getBytes("UTF-8");		
					mySrcUrl = CommonUtils.dgEncodeUrlString(mySrcUrl);
					URL lUrl = new URL(mySrcUrl);					
					// HttpURLConnection follows these redirects only within the same protocol.
					HttpURLConnection myHttpUrlConnection = (HttpURLConnection) lUrl.openConnection();
					// Connect and read timeouts are 30 seconds each. A timeout while reading lands
					// in the inner catch and sets the connection message there.
					myHttpUrlConnection.setConnectTimeout(30000);
					myHttpUrlConnection.setReadTimeout(30000);
					myHttpUrlConnection.setInstanceFollowRedirects(true);
					long lTailBytesCounter=0,lTotalBytesCounter=0;
				    
					// Resume: an existing temp file of, say, 5000 bytes asks for "bytes=5000-"; a
					// fresh start asks for "bytes=0-".
					if( myTempFile.exists()){
						lTotalBytesCounter = myTempFile.length();
						myHttpUrlConnection.setRequestProperty("Range", "bytes=" + lTotalBytesCounter + "-");
					} else {
						myHttpUrlConnection.setRequestProperty("Range", "bytes=" + 0 + "-");
					}
			      
					// getInputStream sends the request. An HTTP error status throws IOException
					// here, which the outer catch reports with message 1009.
					lInput = myHttpUrlConnection.getInputStream();
					String lContentRange = myHttpUrlConnection.getHeaderField("content-length");
					try{
						// The reported length covers only the bytes still to come; the existing
						// bytes are added further down.
						myFileLength  =Long.parseLong(lContentRange);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}

					// a server that ignores the range sends the whole file, which then replaces the temp file
					if(myHttpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						lTotalBytesCounter = 0;
					}

			    //  Create OutputStream either in Append mode or creating new file 
					if(lTotalBytesCounter==0) {
						// A fresh start truncates any temp file, while a resume appends to it.
						lOutPut = new FileOutputStream(myTempFile);
					}
					else {
						lOutPut = new FileOutputStream(myTempFile,true);
					}
					
					// target URL file length + exiting temp file length 
			    	myFileLength += lTotalBytesCounter; 

					// the first 4096 bytes of the file stay unencrypted
					lTailBytesCounter =lTotalBytesCounter-(1024*4);

					// Reads in 1 KB chunks. lTailBytesCounter is the write position minus 4096:
					// -4096 on a fresh start, 904 when resuming at 5000. Encryption applies once
					// it turns positive.
					byte data[] = new byte[1024];
					// total counts this file's bytes, including resumed ones, and is the value
					// onProgressUpdate receives.
					long total = lTotalBytesCounter;
					int count;
					
					try{
						while ((count = lInput.read(data, 0, data.length)) != -1) {
							// Checked after each read. A cancel closes the temp file and returns,
							// keeping the bytes so far for a later resume.
							if (isCancelled()) {
								lOutPut.close();
								myIsLongRunningDownloadProcess=false;
								return false;
							}
							// encrypt only the bytes that lie after the unencrypted header
								if(myEncFileType.equals("y") && count > 0 && (lTailBytesCounter+count > 0)) {

								// The key offset is the position past the header modulo the key
								// length, which keeps the XOR stream aligned across chunks and
								// resumes. For a chunk that straddles the header, say tail -100
								// with 1024 bytes, Java's % gives a negative offset, which is
								// clamped to 0. The first 100 bytes are skipped, and byte 100
								// (file position 4096) takes key byte 0.
								int startingOffset = (int)((lTailBytesCounter) % lEncryptionKeyBytes.length);
								if(startingOffset <0) {
									startingOffset =0;
								}
								
								for(int lCounter=0;lCounter<count;lCounter++) {
									// skip bytes still inside the header
									if((lTailBytesCounter+lCounter)<0) {
										continue;
									}
									
									// Wraps the key index back to 0 after the last key byte.
									if(startingOffset== lEncryptionKeyBytes.length) {
										startingOffset=0;
									}
									data[lCounter] ^= lEncryptionKeyBytes[startingOffset];
									startingOffset++;
								 }
								}

							// Advances by the whole chunk, header bytes included, so the next
							// chunk's key offset stays in step.
							lTailBytesCounter +=count;

							lOutPut.write(data, 0, count);
							total += count;
							publishProgress(total);
						}
						lOutPut.close();
						lIsDownloadSuccessful= true;
					}catch(Exception excp){
						// Only socket errors set a message. onPostExecute shows the retry dialog
						// only when a message is set, so other read errors fall through to its
						// size check.
						if(excp instanceof SocketException || excp instanceof SocketTimeoutException){
							myErrorMessage="1010 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
						}
						lOutPut.close();
						lIsDownloadSuccessful=false;
						excp.printStackTrace();
					} finally {
						// The connection is released whether the read ended normally or failed.
						myHttpUrlConnection.disconnect();
					}
				} catch (MalformedURLException e) {
					// A malformed URL sets no message, so onPostExecute goes on to the size check
					// and the next file.
					lIsDownloadSuccessful=false;
					e.printStackTrace();
				} catch (IOException e) {
					lIsDownloadSuccessful=false;
					myErrorMessage="1009 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
					e.printStackTrace();
				}
				return lIsDownloadSuccessful;
			}

			@Override
			protected void onProgressUpdate(Long... progress) {
				super.onProgressUpdate(progress);
		
				
				// Overall percent for the whole album: bytes of files already finished or skipped,
				// plus this file's bytes so far, over the album total. With 10 MB total, 4 MB
				// finished and 1 MB of the current file received, this gives 50%.
				myPercentValue = ((myCompleteFileDownloadedBytes + progress[0]) * 100) / (float)myTotalBytesToDownload;
				
				// Capped at 100 for the bar, because the received byte count is not tied to the
				// listed sizes.
				if(myPercentValue>100){
					myPercentValue=100;
				}
				// Label such as "3/12": the current file number over all files the queue held when
				// it was built.
				myPercentString = String.format(""+ myDownloadingFileNo+"/"+myTotalFilesToDownload);

				
				if(myAlbumName.isEmpty()){
					myTextViewImxMainDownloadPercent.setText("Downloading file:"+myFileName);
				}
				else {
					myTextViewImxMainDownloadPercent.setText("Downloading album:"+myAlbumName);
				}
				int lCurrentprogress = (int)myPercentValue; 
				myProgressBarImxMainLineDownload.setProgress(lCurrentprogress);
				if(myPercentValue>=99.99){
					// never show 100 while the download is still running
					myPercentValue=99.99f;
				}
				// Shows two decimals, for example "45.67%.".
				myEditTextImxMainPercent.setText(String.format("%.2f%%.",myPercentValue));
				myTextViewAlbumMainDownloadNoFiles.setText(myPercentString);		
			}

			/**
			 * Success renames the temp file over any earlier local file. A failure with a message
			 * stops the whole queue and offers a retry. Every other outcome marks the file
			 * downloaded if the local file reaches the listed size, saves that in the complete
			 * file, drops the queue head and starts the next entry.
			 */
			@Override
			protected void onPostExecute(Boolean theSuccess) {
				if(theSuccess){// rename temp file to original files only if it was success
					// The old file is removed first because File.renameTo onto an existing file
					// can fail on some file systems.
					if(myLocalFile.exists()){
						myLocalFile.delete();
					}
					// The final name receives the temp file only after the stream ended normally.
					myTempFile.renameTo(myLocalFile);
					myIsLongRunningDownloadProcess=false;
				}
				else{
				if(!myErrorMessage.isEmpty()){
					myDownloadQueueArrayList.clear();
					myIsDownloadOn=false;
					myRelativeLayoutProgressBar.setVisibility(View.GONE);
					fab.setVisibility(View.VISIBLE);
					callRetryDownloadDialog(AlbumMainActivity.this, myCompleteFileSdCardPath);
					myIsLongRunningDownloadProcess=false;
					return;
				}
			}
				try{
					// check if local file size is equal or grater than target URL file size 
					if(myLocalFile.length() >= myFileSizeBytes ) {
						myDownloadStatus ="1";
					}
					else {
						myDownloadStatus ="0";
					}
					// Saving the status per file lets a later session skip finished files and mark
					// the album complete.
					writeCompleteFileToSdCard(myFileName, myDownloadStatus, myCompleteFileSdCardPath);

					if(myDownloadQueueArrayList!=null && myDownloadQueueArrayList.size()>0){
						// The head is the file just handled; removing it exposes the next entry to
						// callQueueDownload.
						myDownloadQueueArrayList.remove(0);
					}
					else{
						myRelativeLayoutProgressBar.setVisibility(View.GONE);
						fab.setVisibility(View.VISIBLE);
					}
					// Cleared before calling callQueueDownload, which refuses to start while the
					// flag is true.
					myIsDownloadOn=false;
					myDownloadingFileNo++;
					// Adds the listed size, not the bytes received, so the next file's percent
					// builds on the album's listed sizes.
					myCompleteFileDownloadedBytes = myCompleteFileDownloadedBytes + myFileSizeBytes;
					callQueueDownload(myAlbumId);
				}catch(Exception ex){
					myDownloadQueueArrayList.clear();
					myIsDownloadOn=false;
					myRelativeLayoutProgressBar.setVisibility(View.GONE);
					fab.setVisibility(View.VISIBLE);
					myIsLongRunningDownloadProcess=false;
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1006 - Error : Unable to download albums files, Please try again.", CommonUtils.AlertTitle, false,-5,null);

				}
			}

			/**
			 * AsyncTask calls this instead of onPostExecute after a cancel, so the queue is not
			 * advanced here; back and destroy clear it themselves.
			 */
			@Override
			protected void onCancelled(Boolean result) {
				myRelativeLayoutProgressBar.setVisibility(View.GONE);
				fab.setVisibility(View.VISIBLE);
				myDownloadStatus ="0";
				super.onCancelled(result);
			}

		}

		/**
		 * Sets Downloaded on every entry named thefileName, then recomputes CompleteDownload: "0"
		 * if any entry's Downloaded is "0", otherwise "1". With statuses 1, 1 and 0 the album
		 * stays "0", while an entry with no Downloaded key doesn't hold it back. The file is
		 * rewritten in the plain or encrypted form it was read in, and any failure is only logged.
		 */
		private void writeCompleteFileToSdCard(String thefileName,String theDownloadStatus,String theCompleteFileSdCardPath){
			String lComplete="1";
			String lCompleteFileContents = "";
			if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
				lCompleteFileContents = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
			}
			else {
				lCompleteFileContents = CommonUtils.readFile(theCompleteFileSdCardPath);
			}
			try {
				JSONObject lJsonObject = new JSONObject(lCompleteFileContents);

				JSONArray lFiles = lJsonObject.getJSONArray("Files");
				for(int counter=0;counter<lFiles.length();counter++){
					JSONObject lFileJsonObject = lFiles.getJSONObject(counter);
					String lFileName = CommonUtils.getStringFromJson(lFileJsonObject, "FileName", "");
					if(lFileName.equals(thefileName))
					{
						CommonUtils.putStringToJson(lFileJsonObject, "Downloaded",theDownloadStatus);
						
					}
					String lDownload = CommonUtils.getStringFromJson(lFileJsonObject, "Downloaded","");	
					if(lDownload.equals("0")){
						lComplete="0";
					}
				}
				CommonUtils.putStringToJson(lJsonObject, "CompleteDownload",lComplete);

				String lFileContents = lJsonObject.toString();
				if(theCompleteFileSdCardPath.endsWith(".xcomplete")) {
					lFileContents = CommonUtils.getEncryptedKeyAndData(  lJsonObject.toString());
				}
				CommonUtils.writeFileToSDCard(lFileContents,theCompleteFileSdCardPath);
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
			
		/**
		 * Starts the next file that still needs downloading, or ends the run. It returns early
		 * when the queue is empty or a file is already running, hiding the bar and refreshing the
		 * grid. Otherwise it drops leading entries already marked "1" and launches a
		 * LongRunningDownload for the first entry still needed, which stays at the head until its
		 * onPostExecute removes it.
		 */
		private void callQueueDownload(String theAlbumId){
			if(myDownloadQueueArrayList==null || myDownloadQueueArrayList.size()<=0 || myIsDownloadOn){
				myRelativeLayoutProgressBar.setVisibility(View.GONE);
				fab.setVisibility(View.VISIBLE);
				showAlbums();
				Log.d("exception caught", "");
				return;
			}
			
			myRelativeLayoutProgressBar.setVisibility(View.VISIBLE);
			fab.setVisibility(View.GONE);
			DownloadQueue lData =null;

			// For a queue [a=1, b=1, c=0], a and b are removed, their sizes are added to the
			// finished bytes, the file number rises by 2, and c is downloaded. If every entry is
			// "1", the queue empties, the grid refreshes and nothing starts.
			while(myDownloadQueueArrayList.size()>0){
				lData= myDownloadQueueArrayList.get(0);
				// skip files that are already downloaded
				if(lData.downloaded.equals("1")){	
					// remove first index of arraylist
					myDownloadingFileNo++;
					try{
						myCompleteFileDownloadedBytes = myCompleteFileDownloadedBytes + Long.parseLong(lData.fileSizeBytes);	
					}catch(Exception excp){
						excp.printStackTrace();
					}

					myDownloadQueueArrayList.remove(0);
					if(myDownloadQueueArrayList==null || myDownloadQueueArrayList.size()<=0){
						myRelativeLayoutProgressBar.setVisibility(View.GONE);
						fab.setVisibility(View.VISIBLE);
						showAlbums();
						lData = null;
						break;
					}
				}
				else{
					break;
				}
			}
			
			if(lData!=null){
				// The task is kept so back and destroy can cancel it; the album id feeds the
				// encryption key.
				myLongRunningDownloadAsyncTask = new LongRunningDownload(lData.ctx,"Please wait..",lData.fileName,lData.fileSizeBytes,lData.uploaded,lData.downloaded,lData.basePath,lData.localFileBasePath,lData.completeFileSdCardPath,lData.albumName,theAlbumId).execute();
			}
		
		}
		
		/**
		 * Asks for confirmation, then deletes the whole album folder (the parent of its complete
		 * file) and rebuilds the grid. thePosition is fixed when the dialog opens and refers to
		 * the list as it was then.
		 */
		private void deleteDialogCall(Context ctx, final int thePosition){

			final Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.delete_dialog);

			TextView lTextViewDialogDeleteMsg = (TextView)dialog.findViewById(R.id.textViewDialogDeleteMsg);
			Button lButtonAlertAlbumDelete =  (Button)dialog.findViewById(R.id.buttonDialogAlbumDelete);
			Button lButtonAlertAlbumCancel = (Button)dialog.findViewById(R.id.buttonDialogAlbumCancel);
			lButtonAlertAlbumDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {		
						String completeFileSdCardPath = myArrayListAlbum.get(thePosition).completeFilePath;
						String folderName  = new File(completeFileSdCardPath).getParent();
						CommonUtils.DeleteRecursiveFolder(new File(folderName),true,false);				
						showAlbums();
						dialog.cancel();
				
				}});

			lButtonAlertAlbumCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.cancel();
				}});
			dialog.show();
		}

		/**
		 * Offered after a download fails with a connection message. Retry waits 5 seconds, reads
		 * AlbumId, PhotographerId and BasePath back from the complete file, and rebuilds the queue
		 * with addAlbumsInQueue. Finished files are skipped, and the interrupted file resumes from
		 * its temp file.
		 */
		private void callRetryDownloadDialog(Context ctx, final String theCompleteFileSdCardPath){

			final Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.retry_dialog);

			TextView lTextViewRetryMsg = (TextView)dialog.findViewById(R.id.textViewRetryMsg);
			Button lButtonAlertAlbumRetry =  (Button)dialog.findViewById(R.id.buttonDialogAlbumRetry);
			Button lButtonAlertAlbumClose = (Button)dialog.findViewById(R.id.buttonDialogAlbumClose);
			lButtonAlertAlbumRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {		
						dialog.cancel();
					final Handler handler = new Handler(); 
					// The delayed body runs on the main thread and skips the retry when the
					// activity is finishing by then.
					handler.postDelayed(new Runnable() { 
						// shown right away and closed when the retry starts
						final ProgressDialog progressDialog = ProgressDialog.show(AlbumMainActivity.this, "Please Wait", " ", false, true);

					    @Override 
					    public void run() { 
			                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			 
			                if( this != null && !AlbumMainActivity.this.isFinishing()){
			                	progressDialog.cancel();
								String completeFileContents = null;
								if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
									completeFileContents = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
								}
								else {
									completeFileContents = CommonUtils.readFile(theCompleteFileSdCardPath);
								}
			                	String lAlbumId = "";
			                	String lPhotographerId="";
			                	String lBasePath="";
			                	try {
									JSONObject lJsonObject = new JSONObject(completeFileContents);
									lAlbumId = CommonUtils.getStringFromJson(lJsonObject, "AlbumId", "");
									lPhotographerId = CommonUtils.getStringFromJson(lJsonObject, "PhotographerId", "");
									lBasePath = CommonUtils.getStringFromJson(lJsonObject, "BasePath", "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
			                	// add album files to download queue data
								addAlbumsInQueue(theCompleteFileSdCardPath,lPhotographerId,lBasePath);	
			                }
					    } 
					}, 5000 ); 
					
				
				}});

			lButtonAlertAlbumClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.cancel();
				}});
			dialog.show();
		}
		
		/**
		 * Key entry dialog with two four-character halves joined by "-". thePreValue prefills the
		 * halves, and theMessage, when non-empty, shows above them. The Get button sends the key
		 * through LongRunningRegistrationService, whose result arrives in
		 * LongRunningRegistrationServiceComplete.
		 */
		private void downloadDialog(Context ctx,String thePreValue,String theMessage){

			final Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_download);

			Button lButtonDialogAlbumCancel =  (Button)dialog.findViewById(R.id.buttonDialogDownloadGet);
			final EditText lEditTextDialogAlbumCode = (EditText) dialog.findViewById(R.id.editTextDialogDownloadAccessCodeStart);
			final EditText lEditTextDialogDownloadAccessCodeEnd = (EditText) dialog.findViewById(R.id.editTextDialogDownloadAccessCodeEnd);
			final TextView lTextViewdownloadMessage = (TextView) dialog.findViewById(R.id.textViewdownloadMessage);
			TextView lTextViewAlbumKeyTitle = (TextView) dialog.findViewById(R.id.textViewDialogDownloadTitle);
			
			
			
			
			if(CommonUtils.IsOEM){
				lTextViewAlbumKeyTitle.setText("Album:");
			}
			else{
				lTextViewAlbumKeyTitle.setText("Album Key:");
			}
			
			if(!theMessage.isEmpty()){
				lTextViewdownloadMessage.setVisibility(View.VISIBLE);
				lTextViewdownloadMessage.setText(theMessage);
			}
			else{
				lTextViewdownloadMessage.setVisibility(View.GONE);
				lTextViewdownloadMessage.setText("");
			}
			
			lEditTextDialogAlbumCode.addTextChangedListener(new TextWatcher(){
			    @Override
			    public void afterTextChanged(Editable s) {}
			    @Override
			    public void beforeTextChanged(CharSequence s, int start,int count, int after){}
			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			        // Typing four characters in the first half moves focus to the second; four
			        // characters in the second half hide the keyboard.
			        if(lEditTextDialogAlbumCode.getText().toString().length()==4){
			        	lEditTextDialogDownloadAccessCodeEnd.requestFocus();
			        }

			    }
			});
			
			lEditTextDialogDownloadAccessCodeEnd.addTextChangedListener(new TextWatcher(){
			    @Override
			    public void afterTextChanged(Editable s) {}
			    @Override
			    public void beforeTextChanged(CharSequence s, int start,int count, int after){}
			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			        if(lEditTextDialogDownloadAccessCodeEnd.getText().toString().length()==4){
			        	hideSoftKeyboard(lEditTextDialogDownloadAccessCodeEnd);
			        }

			    }
			});
			
			lButtonDialogAlbumCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String lKeyTextStart = lEditTextDialogAlbumCode.getText().toString();
						String lKeyTextEnd = lEditTextDialogDownloadAccessCodeEnd.getText().toString();
						// Both halves must be non-empty, but their lengths are not checked here.
						if(!lKeyTextStart.isEmpty() && !lKeyTextEnd.isEmpty())  {

							if(CommonUtils.isConnected(AlbumMainActivity.this)){

								// "AB12" and "CD34" become "AB12-CD34".
								String lAccessCode = lKeyTextStart + "-" + lKeyTextEnd;


								// get preferences
								myFilePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
								myPreferenceProperties = new Properties();
								if(myFilePreference.exists()){
									try {
										FileInputStream lStreamPreferencesInput = new FileInputStream(myFilePreference);
										myPreferenceProperties.loadFromXML(lStreamPreferencesInput);
										lStreamPreferencesInput.close();

										myRegistration = myPreferenceProperties.getProperty("registration", "false");
										myCouponCodeName = myPreferenceProperties.getProperty("reg_name", "");
										myCouponCodeEmail = myPreferenceProperties.getProperty("reg_email", "");
										myCouponCodeMobile = myPreferenceProperties.getProperty("reg_mobile", "");
									}
									catch(Exception excp){
										excp.printStackTrace();
									}
								}

								// Name, email and mobile are reread from preferences, so the
								// request carries the latest registration details; the publisher
								// id goes with a "ZD" prefix.
								LongRunningRegistrationService lLongRunningRegistrationService = new LongRunningRegistrationService(AlbumMainActivity.this, "Please wait...", myCouponCodeName, myCouponCodeEmail, myCouponCodeMobile, lAccessCode, "ZD"+CommonUtils.PublisherId, "Album");
								lLongRunningRegistrationService.execute();
							}else{
								CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1007 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.", CommonUtils.AlertTitle, false,-5,null);
							}
						}
						else{
							String lShortDesc ="";
							if(CommonUtils.IsOEM){
								lShortDesc =" Album ";
							}
							else{
								lShortDesc =" Album Key ";
							}
							CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, "1008 - Error :"+lShortDesc + "is required to fetch album.", CommonUtils.AlertTitle, false,-5,null);
						}

						// The dialog closes after every outcome, including the error alerts.
						runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  dialog.cancel();
							  }
							});

					}});
			dialog.show();

			// The prefill runs after show. "AB12-CD34" splits into "AB12" and "CD34", and a key
			// without "-" fills only the first half. Four characters set this way fire the
			// watchers above.
			if ( !thePreValue.isEmpty() ) {
				
				String[] lPreValue = thePreValue.split("-");
				lEditTextDialogAlbumCode.setText(lPreValue[0]);
				lEditTextDialogDownloadAccessCodeEnd.setText(lPreValue.length > 1 ? lPreValue[1] : "");
			}
		}
		/**
		 * Hides the keyboard attached to the given field's window.
		 */
		protected void hideSoftKeyboard(EditText theFocusCurrent){
			InputMethodManager lMethodManager = (InputMethodManager) AlbumMainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			lMethodManager.hideSoftInputFromWindow(theFocusCurrent.getWindowToken(),0);
		}
		/**
		 * Task to unzip a shared album
		 */
		private class LongRunningUnzip  extends AsyncTask<Void, Void, Boolean>{

			private ProgressDialog dialog;
			private String mySendAlbumPath="";
			private String mySendAlbumDestPath="";
			private String myMessage="";
			private String mySendAlbumId="";
			/**
			 * Takes the zip path, the Album base folder and the album id used as the folder name;
			 * the user can't dismiss the progress dialog.
			 */
			public LongRunningUnzip(Context context,String theSendAlbumPath,String theSendAlbumDestPath,String theAlbumId) {
				 dialog = new ProgressDialog(context);
				 dialog.setCancelable(false);
				 mySendAlbumPath = theSendAlbumPath;
				 mySendAlbumDestPath = theSendAlbumDestPath;
				 mySendAlbumId=theAlbumId;
			}

			@Override
			protected void onPreExecute()
			{
				this.dialog.setMessage("Please wait ...");
		        this.dialog.show();
			}
		 
			/** unzips the album and moves the photographer files to their own folder */
			@Override
			protected Boolean doInBackground(Void... voids) {
				Boolean lIsUnzipSuccessful = false;

				File lAlbum = new File(mySendAlbumPath);
				String lAlbumId =  mySendAlbumId;
				// The destination is set up through createExDirectory before unzipping; an empty
				// base path ends with message 3007.
				CommonUtils.createExDirectory(lAlbumId,
						AlbumMainActivity.this, mySendAlbumDestPath);
				if(!mySendAlbumDestPath.isEmpty()){
					try {
						String lDestPath = mySendAlbumDestPath+"/"+lAlbumId;
						String lSendAlbumCompleteFilePath = lDestPath+"/"+lAlbumId+".complete";
						int lUnzipResult = unzip(mySendAlbumPath,lDestPath);
						// Only 10 means success; 0 from a failed entry gives message 3010.
						if(lUnzipResult == 10){
							String lAlbumContents = CommonUtils.readFile(lSendAlbumCompleteFilePath);
							JSONObject lJsonObject = new JSONObject(lAlbumContents);
							String lPhotographerId = CommonUtils.getStringFromJson(lJsonObject, "PhotographerId","");
							CommonUtils.putStringToJson(lJsonObject, "PhotographerId",lPhotographerId);
							
							String lFilePath = lDestPath+"/"+lPhotographerId;
							File lFile = new File(lFilePath);
							
							String lPhotographerImagePath  = CommonUtils.SDCardBasePath +"/Photographer/"+lPhotographerId;
							File lPhotographerImageFile = new File(lPhotographerImagePath);
							
							// A folder named after the photographer id inside the album is copied
							// to Photographer/<id> under the base path, then removed from the
							// album folder.
							if(lFile.exists()){
									CommonUtils.copyDirectoryOrFile(lFile,lPhotographerImageFile);
							}
							CommonUtils.DeleteRecursiveFolder(lFile, true, true);
							String lShare = CommonUtils.getStringFromJson(lJsonObject, "Share","0");
							// The share counter goes up by one per import, so "0" or a missing
							// value becomes "1". The complete file is then rewritten as plain
							// JSON.
							int lShareInt = Integer.parseInt(lShare);
							lShareInt = lShareInt+1;
							CommonUtils.putStringToJson(lJsonObject, "Share",""+lShareInt);
							CommonUtils.writeFileToSDCard(lJsonObject.toString(),lSendAlbumCompleteFilePath);
							lIsUnzipSuccessful = true;
						}
						else{
							myMessage = "3010 - Error : Unable to open album, Please try again.";
						}
					} catch (JSONException e) {
						lIsUnzipSuccessful = false;
						e.printStackTrace();
						myMessage = "3008 - Error : Unable to load album, Please try again.";
					} catch (IOException e) {
						lIsUnzipSuccessful = false;
						e.printStackTrace();
						myMessage = "3009 - Error : Unable to load album, Please try again.";
					}
				}
				else{
					lIsUnzipSuccessful = false;
					myMessage = "3007 - Error : Unable to load album, Please try again.";
				}
				return lIsUnzipSuccessful;
			}
		 
			 @Override
		     protected void onPostExecute(Boolean theIsUnzipSuccessful) {
				// Dismisses the progress dialog first; success refreshes the grid, and failure
				// shows the stored message.
				dialog.dismiss();
				if(theIsUnzipSuccessful){
					showAlbums();
				}
				else{
					CommonUtils.showAlertDialogWithFinishActivity(AlbumMainActivity.this, myMessage, CommonUtils.AlertTitle, false,-5,null);
				}
			 }
		 }
		 // returns 10 on success, 0 on failure
		 private int unzip(String zipFile, String location) throws IOException {
		     final int BUFFER = 8192;

		     // Opening the zip can throw IOException before the try block, and the caller reports
		     // that as 3009.
		     File f = new File(zipFile);
		     File lCurrentFile = new File(location);
		     ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));

		     try {
		         //# read the data in big chunks, rather the byte by byte
		         byte[] chunk = new byte[BUFFER];
		         // The trailing separator makes the prefix test reject a sibling folder such as
		         // "<base>X/…" whose name starts the same way.
		         String lCanonicalBase = lCurrentFile.getCanonicalPath() + File.separator;
		         ZipEntry ze = null;
		         while ((ze = zin.getNextEntry()) != null) {
		             File path = new File(lCurrentFile, ze.getName());
		             // skip entries that would be written outside the destination folder
		             if (!path.getCanonicalPath().startsWith(lCanonicalBase)) {
		                 continue;
		             }

		             // Directories are created per entry as needed, so entries can arrive in any
		             // order. A directory that can't be made aborts with 0 through the outer
		             // catch.
		             File lDir = ze.isDirectory() ? path : path.getParentFile();
		             if (!lDir.isDirectory() && !lDir.mkdirs()) {
		                 throw new FileNotFoundException("Failed to ensure " +
		                     "directory: " + lDir.getAbsolutePath());
		             }
		             if (ze.isDirectory()) {
		                 continue;
		             }

		             FileOutputStream lFileOutputStream = new FileOutputStream(path);
		             int chunkLen = 0;
		             try{
		                 // Reads until the current entry ends; getNextEntry then moves on to the
		                 // next one.
		                 while ((chunkLen = zin.read(chunk)) != -1){
		                     lFileOutputStream.write(chunk, 0, chunkLen);
		                 }
		             }catch(Exception excp){
		            	 // A write error closes the zip and returns 0, and finally still closes
		            	 // the entry's output file.
		            	 zin.close();
		            	 excp.printStackTrace();
		            	 return 0;
		             }finally{
		            	 lFileOutputStream.close();
		             }
		         }
		     } catch (Exception excp) {
		         zin.close();
		         excp.printStackTrace(); 
		         return 0;
		     }

		     zin.close();
		     return 10;
		 }

}
