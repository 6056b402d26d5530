/*
 * Gives typed access to the thirteen required views of the list fragment layout under its
 * LinearLayout root. inflate turns R.layout.fragment_list into a view tree and passes it to bind.
 * bind resolves each id in a fixed order and constructs the binding only when every one is
 * present; otherwise it throws, naming the first absent id. Three fields are ChipGroups and one is
 * a SwipeRefreshLayout, so callers work with those types directly.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.galnotix.app.R;

public final class FragmentListBinding implements ViewBinding {
  /**
   * Private root returned by getRoot; it is the view passed to bind, and topBar is a separate
   * LinearLayout found beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView logo;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final ImageButton searchBtn;

  @NonNull
  public final ChipGroup sortChips;

  @NonNull
  public final ChipGroup statusChips;

  @NonNull
  public final ChipGroup tagChips;

  @NonNull
  public final HorizontalScrollView tagScroll;

  @NonNull
  public final TextView tip;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Only bind calls this constructor, and only after all thirteen lookups have returned non-null
   * views.
   */
  private FragmentListBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
      @NonNull TextView empty, @NonNull RecyclerView list, @NonNull TextView logo,
      @NonNull TextView pageTitle, @NonNull SwipeRefreshLayout refresh,
      @NonNull ImageButton searchBtn, @NonNull ChipGroup sortChips, @NonNull ChipGroup statusChips,
      @NonNull ChipGroup tagChips, @NonNull HorizontalScrollView tagScroll, @NonNull TextView tip,
      @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.back = back;
    this.empty = empty;
    this.list = list;
    this.logo = logo;
    this.pageTitle = pageTitle;
    this.refresh = refresh;
    this.searchBtn = searchBtn;
    this.sortChips = sortChips;
    this.statusChips = statusChips;
    this.tagChips = tagChips;
    this.tagScroll = tagScroll;
    this.tip = tip;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is inflated detached and without parent-generated layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the returned view is the layout root. Attaching, when asked
    // for, happens in the next step and requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListBinding bind(@NonNull View rootView) {
    // Holds the id being checked; its value survives a break out of the labeled block and
    // identifies the view that was not found.
    int id;
    // Lookups run from back and empty through to topBar, and a null at any step skips the rest.
    // For example, if refresh is absent, searchBtn through topBar are never looked up.
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.logo;
      TextView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.pageTitle;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      ImageButton searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.sortChips;
      ChipGroup sortChips = ViewBindings.findChildViewById(rootView, id);
      if (sortChips == null) {
        break missingId;
      }

      id = R.id.statusChips;
      ChipGroup statusChips = ViewBindings.findChildViewById(rootView, id);
      if (statusChips == null) {
        break missingId;
      }

      id = R.id.tagChips;
      ChipGroup tagChips = ViewBindings.findChildViewById(rootView, id);
      if (tagChips == null) {
        break missingId;
      }

      id = R.id.tagScroll;
      // A view with this id that is not a HorizontalScrollView fails with ClassCastException at
      // this assignment, not with the missing-id error.
      HorizontalScrollView tagScroll = ViewBindings.findChildViewById(rootView, id);
      if (tagScroll == null) {
        break missingId;
      }

      id = R.id.tip;
      TextView tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a LinearLayout.
      return new FragmentListBinding((LinearLayout) rootView, back, empty, list, logo, pageTitle,
          refresh, searchBtn, sortChips, statusChips, tagChips, tagScroll, tip, topBar);
    }
    // Runs only after a break; getResourceName maps the failed id back to its resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
