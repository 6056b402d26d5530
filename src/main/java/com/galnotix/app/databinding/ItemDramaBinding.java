/*
 * Holds typed references to a drama card's poster image, its title and tag texts, and four badge
 * texts under a LinearLayout root. Both inflate overloads inflate R.layout.item_drama and pass the
 * root to bind. bind looks the eight ids up in a fixed order, then either builds the binding
 * through the private constructor or throws, naming the first one missing.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnotix.app.R;

/** Binding for R.layout.item_drama; every view listed is required. */
public final class ItemDramaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeEp;

  @NonNull
  public final TextView badgeNew;

  @NonNull
  public final TextView badgeStatus;

  @NonNull
  public final TextView badgeViews;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView posterTitle;

  @NonNull
  public final TextView tags;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only caller, and each argument has already been checked non-null.
   */
  private ItemDramaBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeEp, @NonNull TextView badgeNew, @NonNull TextView badgeStatus, @NonNull TextView badgeViews, @NonNull ImageView poster, @NonNull TextView posterTitle, @NonNull TextView tags, @NonNull TextView title) {
    this.rootView = rootView;
    this.badgeEp = badgeEp;
    this.badgeNew = badgeNew;
    this.badgeStatus = badgeStatus;
    this.badgeViews = badgeViews;
    this.poster = poster;
    this.posterTitle = posterTitle;
    this.tags = tags;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDramaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDramaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the parent only for layout params. When attachToParent is true the view is added below,
    // and a null parent would then fail at addView.
    View root = inflater.inflate(R.layout.item_drama, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDramaBinding bind(@NonNull View rootView) {
    int id;
    // Each step overwrites id before its lookup, so when the labeled block is left early, id
    // identifies the absent view.
    missingId: {
      id = R.id.badgeEp;
      TextView badgeEp = ViewBindings.findChildViewById(rootView, id);
      if (badgeEp == null) {
        break missingId;
      }

      id = R.id.badgeNew;
      TextView badgeNew = ViewBindings.findChildViewById(rootView, id);
      if (badgeNew == null) {
        break missingId;
      }

      id = R.id.badgeStatus;
      TextView badgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (badgeStatus == null) {
        break missingId;
      }

      id = R.id.badgeViews;
      TextView badgeViews = ViewBindings.findChildViewById(rootView, id);
      if (badgeViews == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      // For example, if the four badges and the poster are present but posterTitle is not, the
      // block breaks with id equal to R.id.posterTitle, and the message names that entry.
      id = R.id.posterTitle;
      TextView posterTitle = ViewBindings.findChildViewById(rootView, id);
      if (posterTitle == null) {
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

      // The cast requires item_drama's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemDramaBinding((LinearLayout) rootView, badgeEp, badgeNew, badgeStatus, badgeViews, poster, posterTitle, tags, title);
    }
    // Turns the id into its package:type/entry name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
