/*
 * Runs a live search screen in which each edit of the search field starts a background database
 * query for the typed text. Its results, sorted with PlacesComparator against the last known
 * location, fill a list shared with SearchPlacesAdapter. Starting a new query or clearing the
 * field cancels an unfinished earlier task, and a result is applied only if its query still
 * matches the field. While a query is pending, the search icon gives way to a progress bar, and a
 * hint or nothing-found message covers the empty list. Tapping a row stores that place on the
 * application object and opens DetailsActivity.
 */
package com.welverix.truckerpath.fragments.searchplaces;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.placeslist.PlacesComparator;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchPlacesFragment extends Fragment {

  private EditText searchEditText;
  private ImageView cancelFilteringButton;
  private TextView noPlacesTextView;
  private TextView hintTextView;

  /**
   * Owned here and shared by reference with the adapter; it changes only on the UI thread, and
   * each change is followed by notifyDataSetChanged.
   */
  private List<ServicePoint> places;
  private SearchPlacesAdapter adapter;

  private PointsDbHelper pointsDbHelper;

  /**
   * The most recently started search; any earlier unfinished one is cancelled before this field is
   * replaced.
   */
  private SearchPlacesTask searchPlacesTask;

  private ProgressBar progressBar;
  private ImageView searchIcon;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created in onCreate rather than onCreateView, so the list and adapter outlive a recreation
    // of the view and keep their results.
    places = new ArrayList<>();
    adapter = new SearchPlacesAdapter(getActivity(), R.layout.place_list_item, places);
    pointsDbHelper = PointsDbHelper.getInstance(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View searchPlacesView = inflater.inflate(R.layout.fragment_search_places, container, false);
    ListView placesListView = (ListView) searchPlacesView.findViewById(R.id.list_view);
    placesListView.setAdapter(adapter);
    // Position i indexes places directly, the same list the adapter draws from; the chosen place
    // reaches DetailsActivity through a field on the application object rather than through the
    // intent.
    placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ((TruckerPathApplication)getActivity().getApplication()).servicePointForDetails =
            places.get(i);
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        startActivity(intent);
      }
    });

    searchEditText = (EditText) searchPlacesView.findViewById(R.id.search_edit_text);
    // The listener uses hintTextView, noPlacesTextView and cancelFilteringButton, which are
    // assigned further down this method; it fires only on edits after onCreateView has returned.
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        String filter = searchEditText.getText().toString();

        // Any non-empty text, even one character, starts a new search; an emptied field instead
        // cancels the pending search and returns the list to its hint state.
        if (filter.length() > 0) {
          findPlaces(filter);
          hintTextView.setVisibility(View.INVISIBLE);
        }
        else {
          if (searchPlacesTask != null && searchPlacesTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchPlacesTask.cancel(true);
          }
          places.clear();
          adapter.notifyDataSetChanged();
          hintTextView.setVisibility(View.VISIBLE);
          noPlacesTextView.setVisibility(View.INVISIBLE);
          switchSearchIconAndProgress(false);
        }

        cancelFilteringButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
      }
    });
    cancelFilteringButton = (ImageView) searchPlacesView.findViewById(R.id.cancel_filtering_button);
    cancelFilteringButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Setting empty text also runs the watcher's empty-field branch; this handler additionally
        // drops focus and closes the keyboard.
        searchEditText.setText("");
        searchEditText.clearFocus();

        if (searchPlacesTask != null && searchPlacesTask.getStatus() != AsyncTask.Status.FINISHED) {
          searchPlacesTask.cancel(true);
        }
        places.clear();
        adapter.notifyDataSetChanged();
        switchSearchIconAndProgress(false);

        hintTextView.setVisibility(View.VISIBLE);
        noPlacesTextView.setVisibility(View.INVISIBLE);

        ViewUtils.closeKeyboard(getActivity());
      }
    });

    // Hidden until the watcher sees text.
    cancelFilteringButton.setVisibility(View.GONE);

    progressBar = (ProgressBar)searchPlacesView.findViewById(R.id.progress_bar);
    searchIcon = (ImageView)searchPlacesView.findViewById(R.id.search_icon);

    noPlacesTextView = (TextView)searchPlacesView.findViewById(R.id.nothing_found_text_view);
    hintTextView = (TextView)searchPlacesView.findViewById(R.id.hint_text_view);
    hintTextView.setVisibility(View.VISIBLE);

    return searchPlacesView;
  }

  /**
   * A search still running when the fragment goes is cancelled, so its result never reaches the
   * detached fragment.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (searchPlacesTask != null) {
      searchPlacesTask.cancel(true);
    }
  }

  void findPlaces(String filter) {
    // An AsyncTask can execute only once, so each query gets a new task, and the unfinished one is
    // cancelled with interruption first; for example, typing "ab" after "a" drops the "a" search.
    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its results never reach
    // the list.
    if (searchPlacesTask != null && searchPlacesTask.getStatus() != AsyncTask.Status.FINISHED) {
      searchPlacesTask.cancel(true);
    }
    searchPlacesTask = new SearchPlacesTask(filter);
    searchPlacesTask.execute();
  }

  void switchSearchIconAndProgress(boolean showProgress) {
    // Exactly one of the two is visible at a time.
    searchIcon.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
    progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
  }

  private class SearchPlacesTask extends AsyncTask<Void, Void, List<? extends ServicePoint>> {

    String query;

    public SearchPlacesTask(String query) {
      this.query = query;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before the query starts, so the progress bar appears at once.
      switchSearchIconAndProgress(true);
    }

    @Override
    protected List<? extends ServicePoint> doInBackground(Void... voids) {
      // Runs off the UI thread; the returned list is delivered to onPostExecute on the UI thread.
      return pointsDbHelper.findPlaces(query);
    }

    @Override
    protected void onPostExecute(List<? extends ServicePoint> servicePoints) {
      // results are only shown if the query did not change while the task was running
      String newQuery = searchEditText.getText().toString();

      // The sort runs before the query check, so it also happens for results that are then
      // discarded.
      Collections.sort(servicePoints, new PlacesComparator(
          ((TruckerPathApplication)getActivity().getApplicationContext())
              .appLocationManager.getLastLocation()));

      // A discarded result leaves the progress bar showing; the newer task or the empty-field
      // branch hides it.
      if (query.equals(newQuery)) {
        places.clear();
        places.addAll(servicePoints);
        adapter.notifyDataSetChanged();
        switchSearchIconAndProgress(false);

        // Zero matches show the nothing-found message in place of the empty list.
        noPlacesTextView.setVisibility(places.size() == 0 ? View.VISIBLE : View.INVISIBLE);
      }

    }
  }

}
