/*
 * Turns a list of ArticleData into two kinds of list row. An item with an empty article id becomes
 * a title-only row; any other item becomes a clickable row with image, title and teaser. Child
 * views are cached in a ViewHolder stored as the row's tag, and the list reuses a row only for an
 * item of the same view type. Each bind opens the visited-links database through the hosting
 * LorsaviaActivity to colour the row. A click either opens the article, passing the whole id
 * array, or shows a preview-only message when the document metadata denies access.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;

public class ArticlesAdapter extends ArrayAdapter<ArticleData> {
  private static final String TAG = "ArticlesAdapter";

  /**
   * Both row kinds inflate this one resource and then read different child ids from it.
   */
  int layoutResId;
  /**
   * Image bounds are these sizes times scale, rounded; for example 120 * 1.5 gives a 180 px
   * maximum height.
   */
  int baseHeight;
  int baseWidth;
  float scale;
  LorsaviaService service;
  /**
   * One listener is shared by every clickable row; it finds the tapped article through the row's
   * ViewHolder tag.
   */
  View.OnClickListener clickListener = new ArticleClickListener();
  /**
   * Handed whole to openArticle on each click, together with the tapped id.
   */
  String[] articleIds;
  /**
   * Checked at click time for the whole adapter, not per article, to choose between opening and
   * the preview toast.
   */
  private DocumentMetadata documentMetadata;

  public ArticlesAdapter(Context context, int resource, List<ArticleData> objects,
      LorsaviaService service, int baseHeight, int baseWidth, float scale, String[] articleIds,
      DocumentMetadata documentMetadata) {
    super(context, resource, objects);
    this.layoutResId = resource;
    this.service = service;
    this.baseHeight = baseHeight;
    this.baseWidth = baseWidth;
    this.scale = scale;
    this.articleIds = articleIds;
    this.documentMetadata = documentMetadata;
  }

  @Override
  public int getViewTypeCount() {
    // Matches the two values, 0 and 1, returned by getItemViewType.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position).getArticleId().equals("") ? 0 : 1;
  }

  /**
   * Row layouts are reused by type of the first item that built them; the list hands back a
   * recycled row only for an item of the same type (getItemViewType).
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    RelativeLayout layout;
    ViewHolder viewHolder = null;
    ArticleData article = getItem(position);

    if (convertView == null){
      // A title-only row gets no click listener, and its holder's teaserView and imageView stay
      // null.
      if (article.getArticleId().equals("")){
        layout = new RelativeLayout(getContext());
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(layoutResId, layout, true);
        viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView)layout.findViewById(R.id.article_item_view);
        layout.setTag(viewHolder);
      }
      else {
        // Article rows get the shared click listener, which reads articleId from the holder
        // created here.
        layout = new RelativeLayout(getContext());
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(layoutResId, layout, true);
        viewHolder = new ViewHolder();
        viewHolder.imageView = (WSImageView) layout.findViewById(R.id.article_item_view3);
        viewHolder.titleView = (TextView) layout.findViewById(R.id.article_item_view);
        viewHolder.teaserView = (TextView) layout.findViewById(R.id.article_item_view2);
        layout.setTag(viewHolder);
        layout.setOnClickListener(clickListener);
      }
    } else {
      // The list only hands back a row of this item's type, so the holder has exactly the views
      // this branch needs.
      layout = (RelativeLayout)convertView;
      viewHolder = (ViewHolder)layout.getTag();
    }

    // A teaser containing '<' or '&' is converted to plain text and written back to the article,
    // so later binds of the same item skip the conversion.
    String teaser = article.getTeaser();
    if (teaser != null) {
      if (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0) {
        teaser = StringUtils.htmlToText(teaser);
        article.setTeaser(teaser);
      }
    }
    // articleId is reset on every bind because a recycled row may now show a different position,
    // and the click listener reads it.
    if (!article.getArticleId().equals("")) {
      viewHolder.articleId = article.getArticleId();
      viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      viewHolder.imageView.setService(this.service);
      viewHolder.imageView.setAutoLoadImage(true);
      viewHolder.imageView.setMaxHeight(Math.round(this.baseHeight * this.scale));
      viewHolder.imageView.setMaxWidth(Math.round(this.baseWidth * this.scale));
      viewHolder.imageView.initialize(getContext(), article.getImageUrl());
      viewHolder.teaserView.setText(teaser);
    }
    viewHolder.titleView.setText(article.getTitle());
    // Runs for both row kinds and opens and closes the database on every bind.
    viewHolder.applyVisitedState(article);

    return layout;
  }

  public String[] getArticleIds() {
    return articleIds;
  }

  /**
   * Later clicks pass the new array; rows need no rebinding because the listener reads this field
   * when clicked.
   */
  public void setArticleIds(String[] articleIds) {
    this.articleIds = articleIds;
  }

  /**
   * An inner class, so applyVisitedState can reach the adapter's getContext().
   */
  class ViewHolder {
    TextView titleView;
    TextView teaserView;
    WSImageView imageView;
    String articleId;

    /**
     * Colours the title and teaser by whether the article's CMS id is in the visited-links table.
     * A title-only row has a null teaserView, so only its title is coloured.
     */
    public void applyVisitedState(ArticleData article) {
      DatabaseAdapter db = null;
      Cursor cursor = null;
      Resources res = getContext().getResources();
      try {
        // The adapter's context must be a LorsaviaActivity, otherwise this cast fails.
        db = ((LorsaviaActivity) getContext()).getDb();
        db.open();
        cursor = db.getVisitedLinks(article.getCmsId());
        // getVisitedLinks has already moved the cursor to the first row, so column 0 can be read
        // straight away.
        if (cursor != null && cursor.getCount() > 0
            && cursor.getString(0).equals(article.getCmsId())) {
          titleView.setTextColor(res.getColor(R.color.visitedTitle));
          if (teaserView != null) teaserView.setTextColor(res.getColor(R.color.visitedTeaser));
        } else {
          titleView.setTextColor(res.getColor(R.color.unvisitedTitle));
          if (teaserView != null) teaserView.setTextColor(res.getColor(R.color.unvisitedTeaser));
        }
      } catch (SQLException exception) {
        LogWrapper.e(TAG, "Failed in opening visited.db");
      } finally {
        // Released in finally so the cursor and connection are closed on both the success and the
        // error path.
        if (cursor != null) {
          cursor.close();
        }
        if (db != null) {
          db.close();
        }
      }
    }
  }

  class ArticleClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if (AuthenticationHelper.canAccessDocument(documentMetadata)) {
        // The clicked view is the row layout, whose tag is the ViewHolder set when the row was
        // built.
        ViewHolder holder = (ViewHolder) view.getTag();
        ((LorsaviaActivity) view.getContext()).openArticle(holder.articleId, false, articleIds, null);
      } else {
        Toast.makeText(view.getContext(), R.string.preview_only, Toast.LENGTH_LONG).show();
      }
    }
  }
}
