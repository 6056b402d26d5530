/*
 * Holds typed references to the nineteen views of the drama layout plus its LinearLayout root, so
 * callers read fields instead of repeating findViewById. Both inflate overloads build the view
 * tree from R.layout.activity_drama and hand it to bind. bind looks up every required id, fails
 * fast if any is absent, and only then calls the private constructor. The fields are final and are
 * not reassigned after construction.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.galnotix.app.R;

public final class ActivityDramaBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so the ViewBinding contract returns the exact
   * view that bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actComment;

  @NonNull
  public final TextView actFav;

  @NonNull
  public final TextView actLike;

  @NonNull
  public final TextView actShare;

  @NonNull
  public final TextView actUrge;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView coverText;

  @NonNull
  public final TextView epCount;

  @NonNull
  public final RecyclerView episodes;

  @NonNull
  public final TextView meta;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final FrameLayout playerBox;

  @NonNull
  public final RecyclerView related;

  @NonNull
  public final TextView relatedTitle;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView synopsis;

  @NonNull
  public final ChipGroup tags;

  @NonNull
  public final TextView title;

  /**
   * Private so that instances come only from bind, after every view has been confirmed non-null;
   * it stores the references without checking them again.
   */
  private ActivityDramaBinding(@NonNull LinearLayout rootView, @NonNull TextView actComment,
      @NonNull TextView actFav, @NonNull TextView actLike, @NonNull TextView actShare,
      @NonNull TextView actUrge, @NonNull ImageButton back, @NonNull ImageView cover,
      @NonNull TextView coverText, @NonNull TextView epCount, @NonNull RecyclerView episodes,
      @NonNull TextView meta, @NonNull PlayerView player, @NonNull FrameLayout playerBox,
      @NonNull RecyclerView related, @NonNull TextView relatedTitle,
      @NonNull NestedScrollView scroll, @NonNull TextView synopsis, @NonNull ChipGroup tags,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.actComment = actComment;
    this.actFav = actFav;
    this.actLike = actLike;
    this.actShare = actShare;
    this.actUrge = actUrge;
    this.back = back;
    this.cover = cover;
    this.coverText = coverText;
    this.epCount = epCount;
    this.episodes = episodes;
    this.meta = meta;
    this.player = player;
    this.playerBox = playerBox;
    this.related = related;
    this.relatedTitle = relatedTitle;
    this.scroll = scroll;
    this.synopsis = synopsis;
    this.tags = tags;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDramaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes get no parent to generate layout params from,
    // and the root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDramaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from the parent, while leaving the add to the explicit step below. As a result, bind
    // receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_drama, parent, false);
    // A true attachToParent needs a non-null parent; with null, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDramaBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup just failed and can be named in the error.
    int id;
    // Each lookup sets id first, then breaks out on null. The checks run in the order shown, so
    // when several views are absent only the first one is reported, actComment before actFav and
    // so on.
    missingId: {
      id = R.id.actComment;
      // An absent id gives null, while a present view of another type fails at this assignment
      // with ClassCastException rather than reaching the null check.
      TextView actComment = ViewBindings.findChildViewById(rootView, id);
      if (actComment == null) {
        break missingId;
      }

      id = R.id.actFav;
      TextView actFav = ViewBindings.findChildViewById(rootView, id);
      if (actFav == null) {
        break missingId;
      }

      id = R.id.actLike;
      TextView actLike = ViewBindings.findChildViewById(rootView, id);
      if (actLike == null) {
        break missingId;
      }

      id = R.id.actShare;
      TextView actShare = ViewBindings.findChildViewById(rootView, id);
      if (actShare == null) {
        break missingId;
      }

      id = R.id.actUrge;
      TextView actUrge = ViewBindings.findChildViewById(rootView, id);
      if (actUrge == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverText;
      TextView coverText = ViewBindings.findChildViewById(rootView, id);
      if (coverText == null) {
        break missingId;
      }

      id = R.id.epCount;
      TextView epCount = ViewBindings.findChildViewById(rootView, id);
      if (epCount == null) {
        break missingId;
      }

      id = R.id.episodes;
      RecyclerView episodes = ViewBindings.findChildViewById(rootView, id);
      if (episodes == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.playerBox;
      FrameLayout playerBox = ViewBindings.findChildViewById(rootView, id);
      if (playerBox == null) {
        break missingId;
      }

      id = R.id.related;
      RecyclerView related = ViewBindings.findChildViewById(rootView, id);
      if (related == null) {
        break missingId;
      }

      id = R.id.relatedTitle;
      TextView relatedTitle = ViewBindings.findChildViewById(rootView, id);
      if (relatedTitle == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.synopsis;
      TextView synopsis = ViewBindings.findChildViewById(rootView, id);
      if (synopsis == null) {
        break missingId;
      }

      id = R.id.tags;
      ChipGroup tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the cast throws ClassCastException if
      // the layout's root element is not a LinearLayout.
      return new ActivityDramaBinding((LinearLayout) rootView, actComment, actFav, actLike,
          actShare, actUrge, back, cover, coverText, epCount, episodes, meta, player, playerBox,
          related, relatedTitle, scroll, synopsis, tags, title);
    }
    // Example: if actComment is found but actFav is missing, id still equals R.id.actFav here, and
    // getResourceName turns it into its package-qualified resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException at bind time rather than as a null field
    // used later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
