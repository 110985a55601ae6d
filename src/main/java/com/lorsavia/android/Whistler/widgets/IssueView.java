/*
 * Builds one tile in the library list for a document. The tile is either a cover with its title, a
 * two-button subscribe/sign-in prompt, or a one-button prompt over a fanned-covers image.
 * getLayoutType chooses the IssueViewType from the document's authentication state, and the full
 * constructor calls configure, which inflates the matching layout. Only the normal layout keeps a
 * cover image and thumbnail: configure hands them to WSImageView with size limits, the service and
 * this view as delegate. When the image finishes loading, didFinishLoadingImage calls updateSash
 * to show a downloaded or purchased sash. setDocumentMetadata lets an existing tile reload another
 * document's cover and title.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Class for displaying issue data for the Library view.
 */
public class IssueView extends LinearLayout implements ImageServiceDelegate {

  /**
   * Layout variants picked by getLayoutType and dispatched on in configure.
   */
  public enum IssueViewType {
    NORMAL, ECOMMERCE, ECOMMERCE_SIGNED_IN, REF_URL
  }

  private static final String TAG = "IssueView";

  private int                 width;
  private int                 height;
  private WSImageView         coverImage               = null;
  private ImageView           sashView                 = null;
  private String              thumbnailImage;
  private DocumentMetadata    documentMetadata;
  private LorsaviaService    service;

  /**
   * Passed to the cover image in configure; the fanned-covers image in the one-button layouts is
   * always set to auto-load regardless.
   */
  private boolean             autoLoadImage            = true;

  private IssueViewType       viewType                 = IssueViewType.NORMAL;
  private TextView            titleText;
  private TextView            signInText;
  private Button              subscribeButton;
  private Button              signInButton;
  /**
   * Mirrors the value given to setOrientation so getOrientation can return it.
   */
  private int                 orientation;

  /**
   * These two constructors never call configure, so no layout is inflated and the child views stay
   * null unless supplied through the setters.
   */
  public IssueView(Context context) {
    super(context);
  }

  public IssueView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * All fields must be assigned before configure runs, because configure and the setup methods
   * read viewType, documentMetadata, service, width and height.
   */
  public IssueView(IssueViewType viewType, Context context, DocumentMetadata document, LorsaviaService service,
      boolean autoLoadImage, int width, int height) {
    super(context);

    this.documentMetadata = document;
    this.service = service;
    this.autoLoadImage = autoLoadImage;
    this.width = width;
    this.height = height;
    this.viewType = viewType;

    this.configure();
  }

  @Override
  public int getOrientation() {
    // Returns the value last passed to setOrientation, not the superclass's; it is 0 until
    // setOrientation has been called.
    LogWrapper.d(TAG, "getOrientation: " + this.orientation);
    return this.orientation;
  }

  @Override
  public void setOrientation(int orientation) {
    LogWrapper.d(TAG, "setOrientation: " + orientation);
    super.setOrientation(orientation);
    this.orientation = orientation;
  }

  private void configure() {
    // Without a document the tile stays an empty LinearLayout.
    if (this.documentMetadata == null) {
      return;
    }

    Context context = getContext();

    switch (viewType) {
    case NORMAL:
      inflateNormalView();
      initNormalCover(documentMetadata);
      break;
    case ECOMMERCE:
      setupSubscribeLayout();
      break;
    case ECOMMERCE_SIGNED_IN:
      setupSignInLayout();
      break;
    case REF_URL:
      setupRefUrlLayout();
      break;
    }

    // Only the NORMAL path reaches this block, because every other setup method leaves
    // thumbnailImage null.
    if (this.coverImage != null && this.thumbnailImage != null) {
      this.coverImage.setMaxWidth(this.width);
      this.coverImage.setMaxHeight(this.height);
      this.coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.coverImage.setService(this.service);
      this.coverImage.setDelegate(this);
      this.coverImage.setAutoLoadImage(this.autoLoadImage);
      this.coverImage.setImageLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      this.coverImage.setFitHeight(true);

      // initialize is called after all the settings above so that they are in place when the image
      // is set up.
      this.coverImage.initialize(context, this.thumbnailImage);
      this.coverImage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Set up the view for when the user is not signed in.
   */
  private void setupSubscribeLayout() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this as the root attaches the layout's views directly to this tile, so
    // findViewById below searches them.
    inflater.inflate(R.layout.library_2_button, this);

    titleText = (TextView) findViewById(R.id.subscribe_text);
    subscribeButton = (Button) findViewById(R.id.subscribe_button);
    signInText = (TextView) findViewById(R.id.sign_in_text);
    signInButton = (Button) findViewById(R.id.sign_in_button);

    Resources res = getContext().getResources();
    titleText.setText(res.getText(R.string.not_a_subscriber_yet));
    subscribeButton.setText(res.getText(R.string.subscribe_button));
    signInText.setText(res.getText(R.string.already_a_subscriber));
    signInButton.setText(res.getText(R.string.sign_in));

    if (this.coverImage != null) {
      this.coverImage.setVisibility(View.GONE);
    }
    // Clearing the thumbnail keeps the cover block at the end of configure from running for this
    // layout.
    this.thumbnailImage = null;

    subscribeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Assumes the hosting Context is a LorsaviaActivity; any other host throws
        // ClassCastException on tap.
        PurchaseHelper.getInstance().initiatePurchase((LorsaviaActivity) getContext(), documentMetadata, "subscription");
      }
    });

    signInButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AuthenticationHelper.openAccountActivity(getContext());
      }
    });

    // AbsListView params because the tile is placed in a list or grid adapter view; the width is
    // fixed to the constructor's width and the height wraps the content.
    this.setLayoutParams(new AbsListView.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Set up the view for when the user is signed in.
   */
  private void setupSignInLayout() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.library_1_button, this);

    // Nulling the cover fields makes getImageView return null for this layout and skips
    // configure's cover block.
    this.coverImage = null;
    this.thumbnailImage = null;
    WSImageView fannedCovers = (WSImageView) findViewById(R.id.fanned_covers);
    fannedCovers.setScaleType(ImageView.ScaleType.FIT_CENTER);
    fannedCovers.setFitHeight(true);
    fannedCovers.setAutoLoadImage(true);
    fannedCovers.setService(this.service);
    fannedCovers.setDelegate(this);
    fannedCovers.setAutoLoadImage(true);
    // The fanned-covers image comes from the application's collection, not from the document, so
    // every signed-in tile shows the same picture.
    fannedCovers.initialize(getContext(), ((LorsaviaActivity) getContext()).getLorsaviaApp().getCollection()
        .getFannedCoversImage());
    fannedCovers.setVisibility(View.VISIBLE);

    titleText = (TextView) findViewById(R.id.subscribe_text);
    subscribeButton = (Button) findViewById(R.id.subscribe_button);

    Resources res = getContext().getResources();
    titleText.setText(res.getText(R.string.not_a_subscriber_yet));
    subscribeButton.setText(res.getText(R.string.subscribe_button));

    subscribeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ((LibraryActivity) getContext()).openInAppPurchase(documentMetadata, "subscription");
      }
    });

    this.setLayoutParams(new AbsListView.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Set up the view for documents that need a referrer URL or subscription management sign-in.
   */
  private void setupRefUrlLayout() {
    // Same one-button layout and fanned covers as setupSignInLayout, but with sign-in text and a
    // tap that opens the authentication intent with false.
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.library_1_button, this);

    this.thumbnailImage = null;
    this.coverImage = null;
    WSImageView fannedCovers = (WSImageView) findViewById(R.id.fanned_covers);
    fannedCovers.setScaleType(ImageView.ScaleType.FIT_CENTER);
    fannedCovers.setFitHeight(true);
    fannedCovers.setAutoLoadImage(true);
    fannedCovers.setService(this.service);
    fannedCovers.setDelegate(this);
    fannedCovers.setAutoLoadImage(true);
    fannedCovers.initialize(getContext(), ((LorsaviaActivity) getContext()).getLorsaviaApp().getCollection()
        .getFannedCoversImage());
    fannedCovers.setVisibility(View.VISIBLE);

    titleText = (TextView) findViewById(R.id.subscribe_text);
    subscribeButton = (Button) findViewById(R.id.subscribe_button);

    Resources res = getContext().getResources();
    titleText.setText(res.getText(R.string.sign_in_text));
    subscribeButton.setText(res.getText(R.string.sign_in));

    subscribeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AuthenticationHelper.openAuthenticationIntent((LorsaviaActivity) getContext(), documentMetadata, false);
      }
    });

    this.setLayoutParams(new AbsListView.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Set up the normal cover view of an issue.
   */
  private void inflateNormalView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.issue_view, this);

    // The cover is clickable and acts as the tile's only tap target in the normal layout.
    this.coverImage = (WSImageView) findViewById(R.id.issue_view_image);
    titleText = (TextView) findViewById(R.id.short_title);
    titleText.setText(documentMetadata.getShortTitle());

    this.thumbnailImage = documentMetadata.getThumbnailImage();

    this.coverImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        LibraryActivity activity = (LibraryActivity) getContext();
        // A readable document resets the app's current page to -1 before opening its article list;
        // otherwise the authentication intent opens with true.
        if (AuthenticationHelper.canAccessDocument(documentMetadata)) {
          activity.getLorsaviaApp().setCurrentPage(-1);
          activity.openArticleList(documentMetadata);
        } else {
          AuthenticationHelper.openAuthenticationIntent(activity, documentMetadata, true);
        }
      }
    });
    this.sashView = (ImageView) findViewById(R.id.sash);
    // Before layout the cover's width is 0, so this call usually draws nothing;
    // didFinishLoadingImage calls updateSash again once the image has loaded.
    this.updateSash();

    this.setLayoutParams(new AbsListView.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Must run after inflateNormalView, which assigns titleText.
   */
  private void initNormalCover(DocumentMetadata document) {
    titleText.setText(document.getShortTitle());

    this.thumbnailImage = document.getThumbnailImage();
    LogWrapper.d(TAG, "initNormalCover thumbnail: " + document.getThumbnailImage());
  }

  /**
   * Fits the view's bitmap inside a square box of boundBoxInPixels while keeping its aspect ratio.
   * Example: a 400x600 bitmap and a box of 300 give xScale 0.75 and yScale 0.5, so 0.5 is used and
   * the result is 200x300. It requires a BitmapDrawable and RelativeLayout.LayoutParams on the
   * view, because both are cast.
   */
  private void scaleImage(ImageView view, int boundBoxInPixels) {
    LogWrapper.d(TAG, "scaleImage: " + boundBoxInPixels);
    if (view == null) {
      return;
    }
    // Get the ImageView's bitmap
    Drawable drawing = view.getDrawable();
    if (drawing == null) {
      return; // Check if image is loaded
    }
    // A drawable that is not a BitmapDrawable throws ClassCastException here.
    Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

    // Get current dimensions
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    // Determine how much to scale: the smaller factor keeps the image
    // inside the bounding box while one axis touches it.
    float xScale = ((float) boundBoxInPixels) / width;
    float yScale = ((float) boundBoxInPixels) / height;
    float scale = (xScale <= yScale) ? xScale : yScale;

    // Create a matrix for the scaling and add the scaling data
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);

    // Create a new bitmap and convert it to a format understood by the
    // ImageView
    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
    width = scaledBitmap.getWidth(); // re-use
    height = scaledBitmap.getHeight(); // re-use

    // Apply the scaled bitmap
    view.setImageDrawable(result);

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    view.setLayoutParams(layoutParams);
  }

  /**
   * Rounds rather than truncates; at density 1.5, 25dp gives 37.5 and becomes 38.
   */
  private int dpToPx(int dp) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return Math.round((float) dp * density);
  }

  /**
   * Chooses the sash from the document's current state and may be called repeatedly; it only acts
   * in the normal layout and only after the cover has a width.
   */
  public void updateSash() {
    // Once the cover image has been laid out, draw the correct
    // sash based on the document's download state.
    if (this.sashView != null && coverImage.getWidth() > 0) {
      // The sash is 60dp x 60dp, converted to pixels.
      int desiredDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
          .getDisplayMetrics());
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.sashView.getLayoutParams();
      layoutParams.width = desiredDimension;
      layoutParams.height = desiredDimension;

      // If the document has been downloaded, show the downloaded sash.
      // If the document has been purchased in-app and can be accessed,
      // show the purchased sash.
      // If neither is true, show nothing.
      if (((LorsaviaActivity) getContext()).getLorsaviaApp().isDocumentDownloaded(documentMetadata.getDocumentId())) {
        this.sashView.setImageResource(R.drawable.sash_downloaded);
        this.sashView.setLayoutParams(layoutParams);
        this.sashView.setVisibility(View.VISIBLE);
      } else if (AuthenticationHelper.hasInAppPurchaseAuthentication(documentMetadata)
          && AuthenticationHelper.canAccessDocument(documentMetadata)) {
        this.sashView.setImageResource(R.drawable.sash_purchased);
        this.sashView.setLayoutParams(layoutParams);
        this.sashView.setVisibility(View.VISIBLE);
      } else {
        this.sashView.setVisibility(View.GONE);
      }
    }
  }

  public WSImageView getImageView() {
    return this.coverImage;
  }

  public void setService(LorsaviaService service) {
    this.service = service;
  }

  @Override
  public void didFailLoadingImage(String documentId, WSImageView view) {
    // Only logs; the sash is left as it was.
    LogWrapper.e(TAG, "failed to load image: " + documentId);
  }

  @Override
  public void didFinishLoadingImage(String documentId, WSImageView view) {
    // By now the cover has usually been laid out, so updateSash can pass its width check.
    this.updateSash();
  }

  public TextView getTextView() {
    return this.titleText;
  }

  public TextView getSignInTextView() {
    return this.signInText;
  }
  
  public Button getSubscribeButton() {
    return this.subscribeButton;
  }
  
  public Button getSignInButton() {
    return this.signInButton;
  }
  
  public void setTextView(TextView titleText) {
    this.titleText = titleText;
  }

  public void setSignInTextView(TextView signInText) {
    this.signInText = signInText;
  }
  
  public void setSignInButton(Button signInButton) {
    this.signInButton = signInButton;
  }
  
  public void setSubscribeButton(Button subscribeButton) {
    this.subscribeButton = subscribeButton;
  }
  
  public void setImageView(WSImageView coverImage) {
    this.coverImage = coverImage;
  }

  public DocumentMetadata getDocumentMetadata() {
    return this.documentMetadata;
  }

  public void setDocumentMetadata(DocumentMetadata documentMetadata) {
    // Only acts when there is a cover, a different instance (reference comparison) and a non-null
    // document with a thumbnail. Otherwise nothing changes, not even the stored document. The sash
    // is not refreshed here.
    if (this.coverImage != null && this.documentMetadata != documentMetadata && documentMetadata != null
        && documentMetadata.getThumbnailImage() != null) {
      this.documentMetadata = documentMetadata;
      LogWrapper.d(TAG, "reloading image");
      this.coverImage.loadImage(documentMetadata.getThumbnailImage());
      titleText.setText(documentMetadata.getShortTitle());
    }
  }

  /**
   * Checks run in order and the first match wins. A readable document is NORMAL. A referrer-URL or
   * subscription-management document is REF_URL. A document with in-app purchase authentication is
   * ECOMMERCE when the app's email is empty, or ECOMMERCE_SIGNED_IN when it is set. Anything else
   * is NORMAL.
   */
  public static IssueViewType getLayoutType(LorsaviaActivity activity, DocumentMetadata metadata) {
    if (AuthenticationHelper.canAccessDocument(metadata)) {
      return IssueViewType.NORMAL;
    }

    if (AuthenticationHelper.hasRefUrlAuthentication(metadata)) {
      return IssueViewType.REF_URL;
    }

    if (AuthenticationHelper.hasSubMgmtAuthentication(metadata)) {
      return IssueViewType.REF_URL;
    }

    if (AuthenticationHelper.hasInAppPurchaseAuthentication(metadata)) {
      if (AuthenticationHelper.canAccessDocument(metadata)) {
        return IssueViewType.NORMAL;
      } else {
        if (StringUtils.isEmpty(activity.getLorsaviaApp().getEmailAddress())) {
          return IssueViewType.ECOMMERCE;
        } else {
          return IssueViewType.ECOMMERCE_SIGNED_IN;
        }
      }
    }

    return IssueViewType.NORMAL;
  }
}
