/*
 * Queues page images, thumbnails, article contents and page links that are not yet in the file
 * cache as service operations, and runs them one at a time through the LorsaviaService.
 * downloadIssue or downloadArticles fills the pending list and adds every item, cached or not, to
 * maxProgress, with progress starting at the count already cached. startDownload hands over the
 * first operation, and each success or failure callback raises progress and queues the next one.
 * The listener hears each single result, and all-done once progress reaches maxProgress.
 */
package com.lorsavia.android.Whistler.util;

import android.content.Context;

import com.lorsavia.android.Whistler.adapters.PageAdapter;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperationImpl;
import com.lorsavia.android.Whistler.service.operations.json.WSArticleOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloader implements ImageServiceDelegate, ServiceDelegate {
	private static final String LOG_TAG = "Downloader";
	
	/**
	 * Operations still to be queued, taken from the front so they run in the order added; for
	 * downloadIssue that is images, then articles, then links.
	 */
	private ArrayList<ServiceOperationImpl> pendingOperations;
	/**
	 * Checked only in startNextOperation, so cancelling stops further operations from being queued
	 * but not the one already handed to the service.
	 */
	private volatile boolean cancelled;
	private int maxProgress;
	public int progress;
	private DownloadListener listener;
	private DocumentMetadata metadata;
	private boolean replaceTnPath = false;
	private Context context;
	private LorsaviaService service;
	
	public Downloader(DocumentMetadata metadata, DownloadListener listener, 
			Context context, LorsaviaService service){
		pendingOperations = new ArrayList<ServiceOperationImpl>();
		maxProgress = 0;
		progress= 0;
		this.metadata = metadata;
		this.listener = listener;
		this.context = context;
		this.service = service;
	}
	
	public int downloadIssue(List<String> articleIds, List<PageMetadata> pageMetadata, PageAdapter adapter){
		addPageImages(pageMetadata);
		addArticles(articleIds);
		addLinks(pageMetadata, adapter);
		// Items found in the cache count as already done. Example: 3 pages and 2 articles give
		// maxProgress 6 + 2 + 3 = 11; if only 4 are uncached, progress starts at 7 and 4 is
		// returned.
		progress = maxProgress-pendingOperations.size();
		return pendingOperations.size();
	}
	
	public void startDownload(){
		
		// Only one operation is queued here; the rest follow one at a time from the completion
		// callbacks.
		startNextOperation();
	}
	
	public int downloadArticles(List<String> articleIds){
		addArticles(articleIds);
		progress = maxProgress-pendingOperations.size();
		return pendingOperations.size();
	}
	
	
	public void cancelDownload(){
		cancelled = true;
	}
	
	protected void addPageImages(List<PageMetadata> pageMetadata) {
		for (PageMetadata metadata : pageMetadata) {
			String imageUrl = metadata.getImage();
			String cacheFileName = ImageServiceOperation.getCacheFileName(imageUrl);
			File cacheFile = new File(cacheFileName);
			if (!cacheFile.exists()) {
				ImageServiceOperation so = ImageServiceOperation.createImageOperation(null, service, imageUrl, this);
				so.setReturnData(false);
				so.setUpdateInBackground(true);
				pendingOperations.add(so);				
			} 
			
			// Counted whether or not the file is cached, so each page adds 2 to maxProgress, one
			// for its image and one for its thumbnail.
			maxProgress += 1;
			
			imageUrl = metadata.getTnImage();
			/* Optionally load thumbnails from /mobile_tn/ instead of /mobile_tn2/. */
			if (replaceTnPath) {
				imageUrl = StringUtils.replace(imageUrl, "/mobile_tn2/", "/mobile_tn/", 1);
			}
			
			cacheFileName = ImageServiceOperation.getCacheFileName(imageUrl);
			cacheFile = new File(cacheFileName);
			if (!cacheFile.exists()) {
			
				ImageServiceOperation so = ImageServiceOperation.createImageOperation(null, service, imageUrl, this);
				so.setReturnData(false);
				so.setUpdateInBackground(true);
				pendingOperations.add(so);
			} 
			
			maxProgress += 1;
		}
	}
	
	protected void addArticles(List<String> articleIds) {
		if (articleIds != null) {
			// Counts every id, cached or not; a null list adds nothing.
			maxProgress += articleIds.size();
			for (String articleId : articleIds) {
				WSArticleOperation operation = WSArticleOperation.createArticleContentOperation(context, service, this, metadata, articleId, true);
				// The operation is built before the cache check because its URL and parameter
				// string give the cache file name; cached articles are counted but not queued.
				String cacheFileName = ServiceOperationImpl.getCacheFileName(operation.getUrl(), operation.getParamString());
				File cacheFile = new File(cacheFileName);
				if (!cacheFile.exists()) {
					operation.setUpdateInBackground(true);
					pendingOperations.add(operation);
				}
			}
		}
	}
	
	protected void addLinks(List<PageMetadata> pages, PageAdapter pageAdapter){
		maxProgress += pages.size();
		for (PageMetadata m: pages){
			WSPageLinksOperation operation = WSPageLinksOperation.createPageLinksOperation(context, service, this, metadata, m.getPageNumber(), pageAdapter);
			//check if it is already cached
			String cacheFileName = ServiceOperationImpl.getCacheFileName(operation.getUrl(), operation.getParamString());
			File cacheFile = new File(cacheFileName);
			if (!cacheFile.exists()) {
				operation.setUpdateInBackground(true);
				pendingOperations.add(operation);
			}
			
		}
	}
	
	private void startNextOperation(){
		// With the list empty or cancelled set, nothing is queued and the chain of callbacks ends.
		if(!cancelled && !pendingOperations.isEmpty()){
			ServiceOperationImpl op = pendingOperations.remove(0);
			service.addOperationToQueue(op, this);
			
		}
	}
	
	public int getProgress(){
		return progress;
	}
	
	public int getMaxProgress(){
		return maxProgress;
	}

	@Override
	public void didFinishServiceOperation(WSBase data, int tag) {
		
		listener.didFinishSingleDownload();
		progress ++;
		// Progress already includes items cached at the start, so reaching maxProgress means every
		// counted item is done; any leftover pending operations are dropped.
		if(progress >=maxProgress){
			pendingOperations.clear();
			listener.didFinishAllDownloads();
		}else{
			startNextOperation();
		}
	}

	@Override
	public void didFailServiceOperation(WSBase data, int tag) {
		// A failure counts toward progress like a success, but goes straight to the next operation
		// without the completion check.
		progress ++;
		listener.didFailDownload();
		startNextOperation();
	}

	@Override
	public void didFinishLoadingImage(String imageUrl, WSImageView imageView) {
		// Image results go through the general callbacks with no data and tag 0, so images and
		// JSON operations share one progress count.
		didFinishServiceOperation(null, 0);
	}

	@Override
	public void didFailLoadingImage(String imageUrl, WSImageView imageView) {
		didFailServiceOperation(null, 0);
	}

	@Override
	public void serviceConnected() {
	}

	@Override
	public void serviceDisconnected() {
	}

	public interface DownloadListener {
		public void didFinishSingleDownload();
		public void didFinishAllDownloads();
		public void didFailDownload();
	}
}
