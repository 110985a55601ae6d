/*
 * Serves as the base for activities that need the user signed in for a document. createLogin
 * stores the document and starts the authentication flow. The result comes back through
 * onActivityResult, which calls the subclass's userWasAuthenticated if the document is now
 * accessible, shows the unavailable dialog on RESULT_ERROR, and otherwise finishes. The account
 * menu appears only when the app's current document uses subscription management.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public abstract class                   SecureActivity 
                                        extends LorsaviaActivity {


    DocumentMetadata                    document;




    protected void                      createLogin(DocumentMetadata _document) {
        
        // Stored before the flow starts, because onActivityResult checks access against this
        // field.
        document = _document;
        
        if (! AuthenticationHelper.openAuthenticationIntent(this, document, false)) {
            setLoading(false);
            finish();
        }

        
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case LoginActivity.LOGIN_REQUEST:

                // Access is checked again instead of relying on resultCode, so any result code
                // counts as success once the document is accessible.
                if (AuthenticationHelper.canAccessDocument(document)) {
                    
                    userWasAuthenticated();
                    
                }
                else {       // didn't authenticate
                    if (resultCode == LoginActivity.RESULT_ERROR) {
                        showErrorDialog();
                    }
                    else {
                        finish();
                    }
                }
                break;
        }
    }

    
    
    /**
     * Called only from onActivityResult, after access to the stored document is confirmed.
     */
    protected abstract void             userWasAuthenticated();
    

    @Override
    public void                         didFailServiceOperation(WSBase responseObject, int id){

    }
    @Override
    public void                         didFinishServiceOperation(WSBase responseObject, int id){
        
    }
    
    
    @Override
    public boolean                      onCreateOptionsMenu(Menu menu) {
        
        boolean handled = false;
        
        // Reads the app's current document, not the field, so the menu follows whichever document
        // the app has selected.
        DocumentMetadata document = getLorsaviaApp().getCurrentDocument();
        if (document != null && AuthenticationHelper.hasSubMgmtAuthentication(document)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.account_menu, menu);
            handled = true;
        }
        
        
        // Returning false means Android shows no options menu.
        return handled;

    }
    
    @Override
    public boolean                      onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.account:
                AuthenticationHelper.openAccountActivity(this);
                handled = true;
                break;
        }
        
        return handled;
    }
    
    /**
     * Posted to the UI thread so that callers on any thread can use it; OK finishes the activity.
     */
    public void                         showErrorDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                
                setLoading(false);
        
                String message = getString(R.string.login_unavailable);
                
                AlertDialog dialog = new AlertDialog.Builder(SecureActivity.this)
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

  

}
