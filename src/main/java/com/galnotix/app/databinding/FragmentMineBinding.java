/*
 * Binds the fourteen required views of the mine fragment layout, whose root is a NestedScrollView,
 * into final typed fields. Either inflate overload builds the tree from R.layout.fragment_mine and
 * defers to bind. bind looks up each id in field order and either constructs the binding with all
 * views or throws for the first id it cannot find. A partially filled binding is never returned.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnotix.app.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * The root here is a NestedScrollView rather than a LinearLayout, so getRoot returns that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView accountHint;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView goFav;

  @NonNull
  public final TextView goHistory;

  @NonNull
  public final TextView goLiked;

  @NonNull
  public final ImageButton goMessages;

  @NonNull
  public final ImageButton goSettings;

  @NonNull
  public final RecyclerView history;

  @NonNull
  public final TextView historyEmpty;

  @NonNull
  public final LinearLayout menu;

  /**
   * Declared as plain View, so any view class carrying this id is accepted without a narrowing
   * cast.
   */
  @NonNull
  public final View messageDot;

  @NonNull
  public final TextView moreHistory;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final LinearLayout profile;

  /**
   * Stores the already-verified views; reachable only through bind.
   */
  private FragmentMineBinding(@NonNull NestedScrollView rootView, @NonNull TextView accountHint,
      @NonNull TextView avatar, @NonNull TextView goFav, @NonNull TextView goHistory,
      @NonNull TextView goLiked, @NonNull ImageButton goMessages, @NonNull ImageButton goSettings,
      @NonNull RecyclerView history, @NonNull TextView historyEmpty, @NonNull LinearLayout menu,
      @NonNull View messageDot, @NonNull TextView moreHistory, @NonNull TextView nickname,
      @NonNull LinearLayout profile) {
    this.rootView = rootView;
    this.accountHint = accountHint;
    this.avatar = avatar;
    this.goFav = goFav;
    this.goHistory = goHistory;
    this.goLiked = goLiked;
    this.goMessages = goMessages;
    this.goSettings = goSettings;
    this.history = history;
    this.historyEmpty = historyEmpty;
    this.menu = menu;
    this.messageDot = messageDot;
    this.moreHistory = moreHistory;
    this.nickname = nickname;
    this.profile = profile;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the layout root is inflated detached and bind receives it directly.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach to parent itself, which keeps the returned view equal to the
    // layout root that bind expects. The optional addView afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, once the labeled block is left early, it still identifies
    // the view that was not found.
    int id;
    missingId: {
      id = R.id.accountHint;
      TextView accountHint = ViewBindings.findChildViewById(rootView, id);
      if (accountHint == null) {
        break missingId;
      }

      id = R.id.avatar;
      // avatar is bound as a TextView; a non-TextView with this id raises ClassCastException at
      // this assignment.
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.goFav;
      TextView goFav = ViewBindings.findChildViewById(rootView, id);
      if (goFav == null) {
        break missingId;
      }

      id = R.id.goHistory;
      TextView goHistory = ViewBindings.findChildViewById(rootView, id);
      if (goHistory == null) {
        break missingId;
      }

      id = R.id.goLiked;
      TextView goLiked = ViewBindings.findChildViewById(rootView, id);
      if (goLiked == null) {
        break missingId;
      }

      id = R.id.goMessages;
      ImageButton goMessages = ViewBindings.findChildViewById(rootView, id);
      if (goMessages == null) {
        break missingId;
      }

      id = R.id.goSettings;
      ImageButton goSettings = ViewBindings.findChildViewById(rootView, id);
      if (goSettings == null) {
        break missingId;
      }

      id = R.id.history;
      RecyclerView history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.historyEmpty;
      TextView historyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (historyEmpty == null) {
        break missingId;
      }

      id = R.id.menu;
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.messageDot;
      View messageDot = ViewBindings.findChildViewById(rootView, id);
      if (messageDot == null) {
        break missingId;
      }

      id = R.id.moreHistory;
      TextView moreHistory = ViewBindings.findChildViewById(rootView, id);
      if (moreHistory == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.profile;
      LinearLayout profile = ViewBindings.findChildViewById(rootView, id);
      if (profile == null) {
        break missingId;
      }

      // Reached only after all fourteen checks pass; casting the root to NestedScrollView throws
      // ClassCastException if the layout's top element is anything else.
      return new FragmentMineBinding((NestedScrollView) rootView, accountHint, avatar, goFav,
          goHistory, goLiked, goMessages, goSettings, history, historyEmpty, menu, messageDot,
          moreHistory, nickname, profile);
    }
    // Example: with goSettings missing, id equals R.id.goSettings and the checks for history
    // through profile never run. That id's resource name then goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException whose message is the fixed prefix followed by that resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
