/*
 * Shows a search field whose typed text narrows the rooms already discovered and whose submitted
 * text, when it holds a dot, starts discovery of a hub at that address. Typed text is filtered on
 * one background worker and address lookups run on a new thread each. Both write the room filter
 * and error message into the shared Status under the NetworkCommunication room mutex, then post
 * back to the UI thread to set the phase to POST_SEARCH. updateFragmentUI reacts to the phase kept
 * in Status, so every path ends with a DISCOVER_DONE event. Input is limited to 15 letters,
 * digits, underscores, hyphens, dots and spaces.
 */
package si.ralvelix.hhone.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.DiscoveryEvent;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.Settings;

public class SearchViewFragment extends Fragment {

    private static final Logger logger =
            LoggerFactory.getLogger("SearchViewFragment");

    // Runs the text-change filters one after another, in the order they were typed.
    private static final Executor FILTER_WORKER = Executors.newSingleThreadExecutor();





    /**
     * Set in onCreateView and read from the worker and lookup threads; volatile makes those writes
     * visible to them.
     */
    private volatile Status status;
    private volatile NetworkCommunication networkCommunication;

    private SearchView searchView;
    /**
     * Built in onCreateView and applied to the inner text field in onViewCreated, so onCreateView
     * must run first.
     */
    private InputFilter[] filters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        networkCommunication = NetworkCommunication.getInstance();
        status = Status.getInstance();

        // Allowed characters in HHoNe search field
        filters = new InputFilter[2];
        // The length filter counts characters that reach it, so a paste of 20 characters keeps at
        // most 15.
        filters[0] = new InputFilter.LengthFilter(15); // Max number of chars
        filters[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // When the source is an editable builder, disallowed characters are deleted in
                // place and the same builder is returned as the replacement text.
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    // Walks backwards so that deleting at i does not shift characters still to be
                    // checked; "a!b" is checked as 'b', then '!' (deleted), then 'a', giving "ab".
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        // Character.isLetterOrDigit accepts any Unicode letter or digit, not just
                        // ASCII.
                        if (!Character.isLetterOrDigit(currentChar) && currentChar != '_'
                                && currentChar != '-' && currentChar != '.' && currentChar != ' ') {
                            sourceAsSpannableBuilder.delete(i, i+1);
                        }
                    }
                    return source;
                } else {
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (Character.isLetterOrDigit(currentChar) || currentChar == '_'
                                || currentChar == '-' || currentChar == '.' || currentChar == ' ') {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
        };

        View view = inflater.inflate(R.layout.fragment_search_view, container, false);
        searchView = view.findViewById(R.id.searchView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.error("SearchViewFragment - onCreateView - setOnClickListener - onClick");
                // A click anywhere on the view expands it and opens the text field.
                searchView.setIconified(false);
            }
        } );

        // Each new view starts with no room filter in Status.
        status.selectRoomFilter = null;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Plain text input for the searchview
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        // The SearchView's inner text field is found by the framework id name search_src_text, so
        // the font and filters reach the field that takes the typing.
        EditText searchEditText = searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        searchEditText.setTypeface(status.font);
        searchEditText.setFilters(filters);

        // Adds a search key to the keyboard and stops the editor taking the full screen in
        // landscape.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // Expanding the field resets the phase to PRE_SEARCH through searchViewOnClickListener.
        searchView.setOnSearchClickListener(searchViewOnClickListener);

        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);

        // Applies the phase already in Status, so a POST_SEARCH left from an earlier search posts
        // DISCOVER_DONE again.
        updateFragmentUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation clears the query and hides the keyboard; failures are only logged so the
        // configuration change goes on.
        try {
            closeSearchView();
        } catch (Exception e) {
            logger.error("SearchViewFragment - OnConfigurationChanged exception = " + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread, called directly by the listeners or through runOnUiThread posts from
     * worker threads.
     */
    public void updateFragmentUI() {
        if (status == null) {
            logger.error("SearchViewFragment - updateFragmentUI - status is null; exiting");
            return;
        }

        Settings.DiscoverByIPPhase discoverByIPPhase = status.discoverByIPPhase;
        if (discoverByIPPhase == null) {
            logger.warn("SearchViewFragment - updateFragmentUI - discoverByIPPhase is null; exiting");
            return;
        }

        // Only SEARCHING and POST_SEARCH act, and POST_SEARCH posts one DISCOVER_DONE on each
        // call, so each finished text change or submit sends one event.
        switch (discoverByIPPhase) {
            case PRE_SEARCH:
                // Do nothing
                break;

            case SEARCHING:
                searchView.clearFocus();
                break;

            case POST_SEARCH:
                BusProvider.postOnMainThread(new DiscoveryEvent(DiscoveryEvent.DiscoveryEventType.DISCOVER_DONE));
                break;

            default:
                break;
        }
    }

    /**
     * Clears any text typed in the searchview, resets the room filter and hides the keyboard.
     */
    public void closeSearchView() {
        // Clearing and the filter reset are done separately, so either runs even when the other
        // object is missing.
        if (searchView != null) {
            clearText();
        }
        if (status != null) {
            status.selectRoomFilter = null;
        }

        // Remove keyboard focus
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger.warn("SearchViewFragment - closeSearchView - activity is null");
            return;
        }
        // The keyboard is hidden through the window token of whatever view has focus in the
        // activity; with no focused view it is only logged.
        View view = activity.getWindow().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            logger.error("SearchViewFragment - closeSearchView - view is null");
        }
    }

    /**
     * Returns 0 before the view exists, so callers can ask at any time.
     */
    public int searchViewTextLength() {
        if (searchView == null || searchView.getQuery() == null) {
            return 0;
        }

        return searchView.getQuery().toString().length();
    }

    public void clearText() {
        if (searchView != null) {
            // Passing false keeps the cleared text from firing onQueryTextSubmit.
            searchView.setQuery("", false);
        } else {
            logger.error("SearchViewFragment - clearText - searchView is null");
        }
    }

    View.OnClickListener searchViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back to PRE_SEARCH, so nothing is posted until a change or submit reaches
            // POST_SEARCH.
            status.discoverByIPPhase = Settings.DiscoverByIPPhase.PRE_SEARCH;
            updateFragmentUI();
        }
    };

    SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        // Text changes are filtered one at a time in the order typed, so the last one sets the
        // final filter.
        @Override
        public boolean onQueryTextChange(final String newText) {
            // Applies the current phase at once; the worker later sets POST_SEARCH and runs it
            // again.
            updateFragmentUI();

            FILTER_WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    // Filtering runs off the UI thread; the size is then read under the same mutex
                    // that guards the room map.
                    networkCommunication.filterAlreadyDiscoveredRooms(newText);

                    networkCommunication.currentToBeShownRoomsMutex.lock();
                    try {
                        status.selectRoomFilter = newText;
                        // With rooms left, roomSearchError keeps its old value, which
                        // SelectRoomFragment shows only when the list is empty.
                        if (networkCommunication.currentToBeShownRooms.size() == 0) {
                            status.roomSearchError = R.string.MOBILE_TEXT_NOROOMS;
                        }
                    } finally {
                        networkCommunication.currentToBeShownRoomsMutex.unlock();
                    }

                    // Needs status.currentActivity set, since the phase change is posted through
                    // it.
                    status.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                            updateFragmentUI();
                        }
                    });
                }
            });

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            try {
                if (!query.contains(".")) {
                    searchView.clearFocus();
                    // discovery is not by an IP
                    status.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                            updateFragmentUI();
                        }
                    });
                } else {
                    // SEARCHING is applied before the thread starts, so focus is cleared while the
                    // lookup runs.
                    status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;
                    updateFragmentUI();


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The name is resolved here, off the UI thread. One that cannot be
                            // resolved is reported as an invalid address, and the list and the
                            // filter stay as they were.
                            try {
                                networkCommunication.discoverByIP(InetAddress.getByName(query));
                                networkCommunication.currentToBeShownRoomsMutex.lock();
                                try {
                                    status.selectRoomFilter = query;
                                    if (networkCommunication.currentToBeShownRooms.size() == 0) {
                                        // An address that resolves but leaves no rooms to show
                                        // gets the NOHUB message rather than NOROOMS.
                                        status.roomSearchError = R.string.MOBILE_TEXT_NOHUB;
                                    }
                                } finally {
                                    networkCommunication.currentToBeShownRoomsMutex.unlock();
                                }
                            } catch (UnknownHostException e) {
                                // The phase post below sits after the catch, so a failed lookup
                                // still reaches POST_SEARCH.
                                status.roomSearchError = R.string.MOBILE_TEXT_INVALIDIP;
                            }

                            status.currentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                                    updateFragmentUI();
                                }
                            });
                        }
                    }).start();
                }
            } catch (Exception e) {
                // Any exception above, such as from a null query, is reported as an invalid
                // address. Passes through SEARCHING, then POST_SEARCH, like a real lookup. The
                // thread only queues POST_SEARCH, so it runs after this handler returns.
                status.roomSearchError = R.string.MOBILE_TEXT_INVALIDIP;
                status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;
                updateFragmentUI();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        status.currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                                updateFragmentUI();
                            }
                        });
                    }
                }).start();
            }

            // Returning true tells SearchView the submit was handled, so it does not run its
            // default search action.
            return true;
        }
    };

}
