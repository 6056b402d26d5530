/*
 * Holds direct references to the search screen's twelve required child views and its LinearLayout
 * root, so callers reach them without repeated lookups. Both inflate overloads inflate
 * R.layout.fragment_search and pass the root to bind. bind looks up every id in a fixed order,
 * then either builds the binding through the private constructor or throws, naming the first id it
 * could not find. The fields are final and set once, so each inflated view needs its own bind.
 */
package com.galnotix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.galnotix.app.R;

/** Binding for R.layout.fragment_search; every view listed is required. */
public final class FragmentSearchBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clear;

  @NonNull
  public final NestedScrollView discover;

  @NonNull
  public final TextView go;

  @NonNull
  public final ChipGroup history;

  @NonNull
  public final TextView historyEmpty;

  @NonNull
  public final LinearLayout hot;

  @NonNull
  public final ChipGroup hotTabs;

  @NonNull
  public final ChipGroup hotWords;

  @NonNull
  public final EditText input;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final FrameLayout resultsBox;

  @NonNull
  public final TextView resultsEmpty;

  /**
   * Private, so bind is the only caller, and it passes views only after each one has been found
   * non-null.
   */
  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull TextView clear, @NonNull NestedScrollView discover, @NonNull TextView go, @NonNull ChipGroup history, @NonNull TextView historyEmpty, @NonNull LinearLayout hot, @NonNull ChipGroup hotTabs, @NonNull ChipGroup hotWords, @NonNull EditText input, @NonNull RecyclerView results, @NonNull FrameLayout resultsBox, @NonNull TextView resultsEmpty) {
    this.rootView = rootView;
    this.clear = clear;
    this.discover = discover;
    this.go = go;
    this.history = history;
    this.historyEmpty = historyEmpty;
    this.hot = hot;
    this.hotTabs = hotTabs;
    this.hotWords = hotWords;
    this.input = input;
    this.results = results;
    this.resultsBox = resultsBox;
    this.resultsEmpty = resultsEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here: the parent, if given, only supplies layout params, and attaching
    // is done separately below. When attachToParent is true, the parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // id always holds the id currently being looked up, so after a break it still names the
    // missing view.
    int id;
    missingId: {
      id = R.id.clear;
      // findChildViewById searches the root's descendants, not the root view itself.
      TextView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.discover;
      NestedScrollView discover = ViewBindings.findChildViewById(rootView, id);
      if (discover == null) {
        break missingId;
      }

      id = R.id.go;
      TextView go = ViewBindings.findChildViewById(rootView, id);
      if (go == null) {
        break missingId;
      }

      id = R.id.history;
      ChipGroup history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      // If clear, discover, go and history are found but historyEmpty is not, the break leaves id
      // at R.id.historyEmpty and the exception names that entry.
      id = R.id.historyEmpty;
      TextView historyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (historyEmpty == null) {
        break missingId;
      }

      id = R.id.hot;
      LinearLayout hot = ViewBindings.findChildViewById(rootView, id);
      if (hot == null) {
        break missingId;
      }

      id = R.id.hotTabs;
      ChipGroup hotTabs = ViewBindings.findChildViewById(rootView, id);
      if (hotTabs == null) {
        break missingId;
      }

      id = R.id.hotWords;
      ChipGroup hotWords = ViewBindings.findChildViewById(rootView, id);
      if (hotWords == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.resultsBox;
      FrameLayout resultsBox = ViewBindings.findChildViewById(rootView, id);
      if (resultsBox == null) {
        break missingId;
      }

      id = R.id.resultsEmpty;
      TextView resultsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (resultsEmpty == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new FragmentSearchBinding((LinearLayout) rootView, clear, discover, go, history, historyEmpty, hot, hotTabs, hotWords, input, results, resultsBox, resultsEmpty);
    }
    // getResourceName returns the full package:type/entry form, such as one ending in id/go when
    // go is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
