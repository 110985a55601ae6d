/*
 * Finds the document being authenticated from the URL extra that
 * AuthenticationHelper.createAuthenticationIntent puts on the Intent, falling back to the
 * application's current document. The lookup runs on create and again on every resume, and
 * getDocument exposes the result.
 */
package com.lorsavia.android.Whistler.auth;

import android.os.Bundle;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class LoginActivity extends LorsaviaActivity {
	
	// return results
	public static final int RESULT_USER_AUTHENTICATED = 0;
	public static final int RESULT_USER_NOT_AUTHENTICATED = 1;
	public static final int RESULT_ERROR = 2;

	/**
	 * Request code that AuthenticationHelper passes to startActivityForResult when it opens a
	 * login screen.
	 */
	public static final int LOGIN_REQUEST = 12312;
	
	public static final String DOCUMENT_URL_KEY = "com.lorsavia.document.url";
	
	protected DocumentMetadata document;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call into super class
        super.onCreate(savedInstanceState);
        setDocument();
    }
    
    /**
     * Uses the full DocumentDetails when they are already loaded; otherwise it requests them and
     * keeps the collection entry meanwhile. With no collection the screen finishes, and a URL not
     * found in the collection leaves document unchanged.
     */
    protected void setDocument() {     
        String docUrl = getIntent().getStringExtra(DOCUMENT_URL_KEY);
        LorsaviaApplication app = (LorsaviaApplication)getApplication();        
        if (docUrl == null && app.getCurrentDocument() != null) {
        	docUrl = app.getCurrentDocument().getUrl();
        }        
        CollectionMetadata cmd = app.getCollection();
        if (cmd != null) {
	        for (DocumentMetadata dmd : cmd.getDocuments()) {
	        	if (dmd.getUrl().equals(docUrl)) {
	        		DocumentDetails dd = app.getDocumentDetails(dmd);
	        		if (dd == null) {
	        			requestDocumentDetails(dmd);
	        			document = dmd;
	        		} else {
	        			document = dd;
	        		}
	        		break;
	        	}
	        }
        } else {
        	finish();
        }
    }

	@Override
	public void didFinishServiceOperation(WSBase result, int id) {
	}

	@Override
	public void didFailServiceOperation(WSBase result, int id) {
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Running the lookup again lets DocumentDetails loaded since the last lookup replace the
	    // plain collection entry.
	    setDocument();
	}
    
    public DocumentMetadata getDocument() {
    	return this.document;
    }
	
}
