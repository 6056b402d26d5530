/*
 * Binds a one-cell episode layout: a FrameLayout root holding one required TextView. inflate
 * inflates R.layout.item_episode and calls bind, which either wraps the two views or throws,
 * naming the missing id.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnotix.app.R;

/** Binding for R.layout.item_episode; every view listed is required. */
public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView ep;

  private ItemEpisodeBinding(@NonNull FrameLayout rootView, @NonNull TextView ep) {
    this.rootView = rootView;
    this.ep = ep;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. A true attachToParent adds the view afterwards and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is kept so that, if ep is absent, the exception can name it.
      id = R.id.ep;
      TextView ep = ViewBindings.findChildViewById(rootView, id);
      if (ep == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws.
      return new ItemEpisodeBinding((FrameLayout) rootView, ep);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
