package com.lorsavia.android.Whistler.util;

import android.content.Context;
import android.database.Cursor;

import com.lorsavia.android.Whistler.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSAuditOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 *  This class tracks an audit action for the issue using android service
 *  If there is no data connection the audit is stored as an offline audit
 *  which will be sent later
 * 
 *  Audits are not sent again while a recent audit of the same issue exists
 */

public class AuditsHelper implements ServiceDelegate {

    private static final String TAG = "AuditsHelper";

	private LorsaviaService service;
	private AuditsDatabaseAdapter auditDatabase;
	private Context context;
	
	public AuditsHelper(Context context, LorsaviaService service) {
		this.service = service;
		this.context = context; 
		auditDatabase = new AuditsDatabaseAdapter(context);
		// Runs on every construction, before any recent-audit check.
		auditDatabase.cleanupData();
	}
	
	/*
	 *  send or queue audit depending on if there is or is not data connection (offline)
	 */
	public void sendAudit(DocumentMetadata currentDocument, boolean offline) {
		
		LogWrapper.d(TAG,"sendAudit isOffline: "+offline);
		
		// printCursorData always closes the cursor it is given, so this cursor cannot be used
		// after the call.
		printCursorData(auditDatabase.getAudits());
		
		//check if an audit has been sent recently for this document
		if(auditDatabase.hasRecentDocumentAudits(currentDocument.getUrl(),offline)) {
			//don't send audit
			LogWrapper.d(TAG,"Already called for doc "+currentDocument.getUrl());
			return;
		} else {
			//send the audit or queue offline audit
			if(offline) {
				// Offline audits are only stored here. uploadOfflineAudits queues them later.
				auditDatabase.insertAudit(currentDocument.getUrl(),getTime(),offline);
				return;
			} else {
				// An online send reuses the document's existing online row. A negative id is
				// treated as no row, and only then is one inserted.
				long rowId = auditDatabase.lookupRowId(currentDocument.getUrl(),offline);
				
				if(rowId < 0) {
					rowId = auditDatabase.insertAudit(currentDocument.getUrl(),getTime(),offline);
				} 
				
				// The operation carries the id of the database row it reports on.
				WSAuditOperation operation = WSAuditOperation.createAuditOperation(context, service, currentDocument.getUrl(), getTime(), null, this, rowId);
				
				if(service != null){
					LogWrapper.d(TAG,"adding audit operation to queue");
					service.addOperationToQueue(operation, this);
				} else {
					LogWrapper.w(TAG,"service is null: cannot add audit operation");
				}
			}
		}
	}
	
	/*
	 * For an offline audit delete the record from the audits database,
	 * otherwise set the time of the audit
	 */
	public void updateOrDeleteAudit(long rowId) {
		LogWrapper.d(TAG,"updateOrDeleteAudit "+rowId);
		// Offline rows are removed once handled. Online rows stay, with a new access time.
		if(auditDatabase.isOfflineRecord(rowId)) {
			LogWrapper.d(TAG,"deleting offline record");
			auditDatabase.deleteAudit(rowId);
		} else {
			LogWrapper.d(TAG,"updating time stamp");
			auditDatabase.updateAccessTime(rowId,getTime());
		}
	}	
	
	/*
	 *  get the current formatted time
	 */
	public String getTime() {
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe. The
		// fixed-width pattern uses the default time zone and sorts as text in time order.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date());
	}
	
	/*
	 *  utility function for printing all the data in a cursor
	 */
	public void printCursorData(Cursor cursor) {
		
		// Reads from the cursor's current position without moving to the first row.
		if(cursor == null || cursor.isClosed()) return;
		
		try {
			while(!cursor.isAfterLast()) {
				StringBuilder builder = new StringBuilder();
				
				for(int i = 0; i < AuditsDatabaseAdapter.columns.length;i++) {
					String column = AuditsDatabaseAdapter.columns[i];
					builder.append(" ["+column+"] "+cursor.getString(cursor.getColumnIndex(column)));
				}
				
				LogWrapper.d(TAG,"CursorData: "+builder.toString());
				
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/*
	 * Upload audits which were stored while offline
	 */
	public void uploadOfflineAudits() {
		LogWrapper.d(TAG,"uploadOfflineAudits");
		Cursor cursor = null;
		
		try {
			cursor = auditDatabase.getOfflineAudits();

			// A closed cursor counts as nothing to upload.
			if(cursor.isClosed()) return;

			if(service == null) {
				LogWrapper.w(TAG,"service is null: cannot upload offline audits");
				return;
			}

			int doc = cursor.getColumnIndex("doc");
			int access = cursor.getColumnIndex("accessTime");
			int rowId = cursor.getColumnIndex("_id");
			WSAuditOperation operation = null;
			String accessTime;
			String docUrl;
			long id;
			
			LogWrapper.d(TAG," Looping over audits found in db");
			
			while(!cursor.isAfterLast()) {
				accessTime = cursor.getString(access);
				docUrl = cursor.getString(doc);
				id = cursor.getLong(rowId);

				operation = WSAuditOperation.createAuditOperation(context, service, docUrl, accessTime, null, this, id);
				
				LogWrapper.d(TAG,"adding audit operation to front of queue");
				// Each row is pushed to the front in turn, so stored audits go ahead of waiting
				// operations, and the last row read ends up first.
				service.addOperationToFrontOfQueue(operation,this);	
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	public void close() {
		if (auditDatabase != null) {
			auditDatabase.close();
		}
	}
	
	// Not used
	@Override
	public void didFinishServiceOperation(WSBase response, int responseCode) {}
	@Override
	public void didFailServiceOperation(WSBase response, int responseCode) {}
	@Override
	public void serviceConnected() {}
	@Override
	public void serviceDisconnected() {}
}
