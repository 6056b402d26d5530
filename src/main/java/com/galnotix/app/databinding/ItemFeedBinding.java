/*
 * Holds typed references to a feed page's media3 PlayerView, cover and play icon, two ProgressBars
 * and seven text views, all under a FrameLayout root. Both inflate overloads inflate
 * R.layout.item_feed and pass the root to bind. bind looks the fourteen ids up in a fixed order,
 * then either builds the binding through the private constructor or throws, naming the first one
 * it could not find.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnotix.app.R;

/** Binding for R.layout.item_feed; every view listed is required. */
public final class ItemFeedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView comment;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView fav;

  @NonNull
  public final TextView like;

  @NonNull
  public final ProgressBar loading;

  /**
   * Typed as a plain View, so any widget carrying this id satisfies the lookup.
   */
  @NonNull
  public final View page;

  @NonNull
  public final ImageView playIcon;

  /**
   * The only widget here that comes from media3 rather than the Android framework.
   */
  @NonNull
  public final PlayerView player;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView share;

  @NonNull
  public final TextView synopsis;

  @NonNull
  public final TextView tags;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView watchFull;

  /**
   * Private, so bind is the only caller, and it passes views only after each one was found
   * non-null.
   */
  private ItemFeedBinding(@NonNull FrameLayout rootView, @NonNull TextView comment, @NonNull ImageView cover, @NonNull TextView fav, @NonNull TextView like, @NonNull ProgressBar loading, @NonNull View page, @NonNull ImageView playIcon, @NonNull PlayerView player, @NonNull ProgressBar progress, @NonNull TextView share, @NonNull TextView synopsis, @NonNull TextView tags, @NonNull TextView title, @NonNull TextView watchFull) {
    this.rootView = rootView;
    this.comment = comment;
    this.cover = cover;
    this.fav = fav;
    this.like = like;
    this.loading = loading;
    this.page = page;
    this.playIcon = playIcon;
    this.player = player;
    this.progress = progress;
    this.share = share;
    this.synopsis = synopsis;
    this.tags = tags;
    this.title = title;
    this.watchFull = watchFull;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params. With attachToParent true,
    // the view is added below, and a null parent fails there.
    View root = inflater.inflate(R.layout.item_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id currently being looked up, so a break leaves it pointing at the first
    // missing view.
    missingId: {
      id = R.id.comment;
      TextView comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.fav;
      TextView fav = ViewBindings.findChildViewById(rootView, id);
      if (fav == null) {
        break missingId;
      }

      id = R.id.like;
      TextView like = ViewBindings.findChildViewById(rootView, id);
      if (like == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.page;
      // Looked up as View, so this check only requires that the id exists among the root's
      // descendants.
      View page = ViewBindings.findChildViewById(rootView, id);
      if (page == null) {
        break missingId;
      }

      id = R.id.playIcon;
      ImageView playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // For example, if every view through progress is found but share is not, id stays at
      // R.id.share and the exception names that entry.
      id = R.id.share;
      TextView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.synopsis;
      TextView synopsis = ViewBindings.findChildViewById(rootView, id);
      if (synopsis == null) {
        break missingId;
      }

      id = R.id.tags;
      TextView tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.watchFull;
      TextView watchFull = ViewBindings.findChildViewById(rootView, id);
      if (watchFull == null) {
        break missingId;
      }

      // The cast requires item_feed's root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ItemFeedBinding((FrameLayout) rootView, comment, cover, fav, like, loading, page, playIcon, player, progress, share, synopsis, tags, title, watchFull);
    }
    // getResourceName turns the int into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
