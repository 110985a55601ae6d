/*
 * Runs the sign-in screen shown before login, which offers a preview button, a subscribe button
 * and a contact-us link, and completes the login when the service reports back. A successful
 * subscriber response stores the subscriber id, sets subscriberLoggedIn and puts a collection
 * request at the front of the service queue. The collection response then stores the collection
 * and resolves the document. It then chooses between a success toast, a no-access dialog and the
 * login-failed dialog. A failure from either request ends in one of three dialogs, and each dialog
 * turns the loading indicator off first.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * document, loadingMessage, lorsaviaService, setLoading and openBrowser are not declared here and
 * come from the LoginActivity chain.
 */
public class RefUrlPreLoginActivity                    extends     LoginActivity {
    
    private static final String TAG = "RefUrlPreLoginActivity";
         
        
    enum                                AccessMode {
                                            LOGIN,
                                            NO_ACCESS
                                        }
    
    AccessMode                          mode;
    /**
     * Set true only by a successful subscriber response. handleCollectionMetadata closes the
     * screen after the success toast only when this is true, so a collection that arrives by
     * another route shows the toast and leaves the screen open.
     */
    boolean                             subscriberLoggedIn = false;
    EditText                            inputField;
    private String                      loginName;

 

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void                      onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refurl_login);
        
        loadingMessage = R.string.loading_wait_message;
        
        Button buyPreview = (Button)findViewById(R.id.preview_button);
        // The preview button may be missing from the layout, so it is null-checked. The subscribe
        // button and the contact view below are not checked.
        if (buyPreview != null) {
            buyPreview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openArticleList(document);
                }
            });
        }
        
        
        // The subscribe listener captures this reference once, in onCreate, so a collection stored
        // later by handleCollectionMetadata is not seen by that click handler.
        final CollectionMetadata collection = getLorsaviaApp().getCollection();
        
        Button subscribe = (Button)findViewById(R.id.subscribe_button);
        subscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With subscription-management authentication the subscribe URL opens in a
                // browser. Otherwise the authentication flow starts, and if it cannot be opened
                // the loading state is cleared and the screen closes.
                if (AuthenticationHelper.hasSubMgmtAuthentication(document)) {
                    LogWrapper.d(TAG, "calling openBrowser");

                    openBrowser(collection.getSubscribeUrl());
                }
                else {
                    if (! AuthenticationHelper.openAuthenticationIntent(RefUrlPreLoginActivity.this, document, false)) {
                        setLoading(false);
                        finish();                        
                    }
                }
                
                // Tracked on every click, whichever branch ran.
                Tracker.trackSubscribePageOpened();
            }
        });
        
        
        Button createAccount = (Button)findViewById(R.id.create_account_button);
        if (createAccount != null) {
            // This screen does not offer account creation, so the button is hidden whenever the
            // layout has one.
            createAccount.setVisibility(View.GONE);
        }
        

        // Binding here is what later lets handleSubscriberMetadata find lorsaviaService and queue
        // the collection request.
        doBindService();

        // Builds the questions text followed by an HTML anchor. Html.fromHtml turns the anchor
        // into a span, and LinkMovementMethod makes that span clickable.
        String contactUsAnchor = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
        String contactUsAll = getString(R.string.questions) + " " + contactUsAnchor;
        
        TextView contactUsView = (TextView)findViewById(R.id.contact_us_view);
        contactUsView.setMovementMethod(LinkMovementMethod.getInstance());  
        contactUsView.setText(Html.fromHtml(contactUsAll), TextView.BufferType.SPANNABLE);
        
    }
    
    @Override
    protected void onStart() {
        
        super.onStart();

        Tracker.trackBuyPreviewScreen();
    }
    
    @Override
    protected void onResume() {
     
        super.onResume();

    }
    
    @Override
    public void didFailServiceOperation(WSBase responseObject, int id){
        // A failure of either operation, subscriber or collection, ends in the unavailable dialog,
        // whose OK button finishes the activity.
        showErrorDialog();
    }
    
    @Override
    public void didFinishServiceOperation(WSBase result, int id){
        LogWrapper.d(TAG, "didFinishServiceOperation " + id);

        // Only the collection and subscriber results are handled; results with any other id are
        // ignored.
        switch(id) {

            case ServiceOperation.COLLECTION_ID:
                    
                handleCollectionMetadata(result);
                break;

            case ServiceOperation.SUBSCRIBER_ID:
                handleSubscriberMetadata(result);

                break;
                
            default:
                break;

        }
        
    }
    
    /**
     * A non-success status picks a dialog in a fixed order: a message containing
     * deviceLimitReached wins, then a response with no existing subscriber gets the login-failed
     * dialog, and any other failure gets the generic error. For example, an error status with a
     * deviceLimitReached message shows the device-limit dialog even when no subscriber was found.
     */
    private void                        handleSubscriberMetadata(WSBase result) {
        
        if (result instanceof SubscriberMetadata) {
            SubscriberMetadata response = (SubscriberMetadata) result;
            if (! response.getStatus().equals("success")) {
                if (response.getMessage().contains("deviceLimitReached")) {
                    showDeviceLimitDialog();
                } else if (!response.foundExistingSubscriber()) {
                    showLoginFailed();
                } else {
                    showErrorDialog();
                }
                setLoading(false);
            } else {
                
                LorsaviaApplication application = (LorsaviaApplication) getApplication();
                
                String subscriberId = response.getSubscriberId();
                // A null subscriber id leaves the stored id unchanged, but the prefs are still
                // saved.
                if (subscriberId != null) {
                    application.setSubscriberId(subscriberId);
                }
                
                application.savePrefs();
                
                // Set before the collection request is queued, so that request's response finishes
                // the activity after the success toast.
                subscriberLoggedIn = true;
                
                // With no bound service, no collection request is sent and no success toast
                // follows, yet the sign-in is still tracked as successful below.
                if (lorsaviaService != null) {
                    WSCollectionOperation operation = WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this);
                    lorsaviaService.addOperationToFrontOfQueue(operation, this);
                }
                
                Tracker.trackSignInAttempt(true);
            }
        }
        else {
            showErrorDialog();
            setLoading(false);
        }
        
    }
    
    
    /**
     * Loading is turned off first, whatever the result. With a non-null result the collection is
     * stored and setDocument runs before the checks that read document. When no email address is
     * stored, nothing more happens.
     */
    private void                        handleCollectionMetadata(WSBase result) {

        setLoading(false);

        if (result != null) {
            
            CollectionMetadata collection = (CollectionMetadata) result;
            LorsaviaApplication application = (LorsaviaApplication) getApplication();
            application.setCollection(collection);
            
            setDocument();
            
            if  (application.getEmailAddress() != null) {

                // A document missing from the collection gets the login-failed dialog.
                if (document == null || ! AuthenticationHelper.canAccessDocument(document)) {
                    if (document != null) {
                        // A document that is known but not accessible to the user gets the
                        // no-access dialog, and this screen closes right away.
                        NoAccessDialog.showNoAccessDialog(this, true, document);
                        finish();
                    }
                    else {
                        showLoginFailed();
                    }
                }
                else {
                    
                    setLoading(false);
                    
                    showSuccessfulLogin();
                    
                    // When the subscriber response did not come first, the toast shows and the
                    // screen stays open.
                    if (subscriberLoggedIn) {
                        finish();
                    }
                }
            }
           
            
        }       // end if valid collection
        
        
        
    }   // end handleCollectionMetadata
    
  
    
    /**
     * Records a failed sign-in, then builds the dialog on the UI thread. The Update button opens
     * the collection's manage-account URL, or the contact-us URL, whichever
     * StringUtils.getFirstValid picks.
     */
    public void                         showLoginFailed() {

        
        Tracker.trackSignInAttempt(false);

        runOnUiThread(new Runnable() {
            public void run() {
                
                setLoading(false);

                // loginName is passed as the format argument, and Html.fromHtml below lets the
                // resulting message carry markup.
                String message = String.format(getString(R.string.login_failed), loginName);
                
                AlertDialog dialog = new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String url = StringUtils.getFirstValid(
                                    getLorsaviaApp().getCollection().getManageAccountUrl(),
                                    getContactUsUrlWithParams());
                            openBrowser(url);
                        }
                    })
                    .setNegativeButton(R.string.close, null)                        
                    .setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(message))
                    .create();              
                
                dialog.show();
            }
        });

    }
    
    
    /**
     * Same UI-thread pattern as the other dialogs. Unlike the device-limit dialog, pressing OK
     * here finishes the activity.
     */
    public void                         showErrorDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                
                setLoading(false);
        
                String message = getString(R.string.login_unavailable);
                
                AlertDialog dialog = new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })                        
                    .setIcon(R.drawable.icon)
                    .setMessage(message)
                    .create();              
                
                dialog.show();
            }
        });

    }

    /**
     * OK only dismisses this dialog. Help opens the same manage-account or contact-us URL as the
     * login-failed dialog, and the screen stays open.
     */
    public void                         showDeviceLimitDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                
                setLoading(false);

                String message = getString(R.string.device_limit_reached);
          
                AlertDialog dialog = new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String url = StringUtils.getFirstValid(
                                    getLorsaviaApp().getCollection().getManageAccountUrl(),
                                    getContactUsUrlWithParams());
                            openBrowser(url);
                        }
                    })                        
                    .setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(message))
                    .create();              
                
                dialog.show();
            }
        });

    }

    /**
     * Shows a long, vertically centred toast with a custom layout. The inflate parent is looked up
     * by id in this activity's content, and inflate accepts null if that view is absent.
     */
    public void                         showSuccessfulLogin() {
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast,
                                       (ViewGroup) findViewById(R.id.login_toast_root));
   
        Toast toast = new Toast(getApplicationContext());
        
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        
        toast.show();
    }
    
    
}
