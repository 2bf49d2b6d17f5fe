package com.welladex.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.welladex.R;
import com.welladex.adapter.StringSpinnerAdapter;

/**
 * A page of the main screen: a header and a content container that shows one child list.
 * The header's views are found where the layout has them: navView is the sort button,
 * contentView the search row, whose text filters the child list, and backButton the row's clear
 * button.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected int layoutId;
    protected View navView;
    protected View contentView;
    protected View backButton;
    protected ImageButton menuButton;
    protected Spinner spinnerType;
    protected StringSpinnerAdapter spinnerAdapter;
    private EditText searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        navView = view.findViewById(R.id.sortButton);
        contentView = view.findViewById(R.id.searchRow);
        backButton = view.findViewById(R.id.clearButton);
        searchText = (EditText) view.findViewById(R.id.searchText);
        if (navView != null) {
            navView.setOnClickListener(this);
        }
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Fragment child = getChildFragmentManager().findFragmentById(R.id.content);
                    if (child instanceof BaseListFragment) {
                        ((BaseListFragment) child).applyFilter(s.toString());
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onReady();
    }

    /**
     * Called once the page's views are set up.
     */
    protected void onReady() {
    }

    @Override
    public void onClick(View view) {
        if (view == menuButton) {
            getActivity().openOptionsMenu();
        } else if (view == navView) {
            showSortDialog();
        } else if (view == backButton) {
            searchText.setText("");
        }
    }

    public void showSortDialog() {
    }

    /**
     * Puts the fragment into the page's content container.
     */
    protected void showFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * Pops the page's child back stack; true if it did.
     */
    public boolean handleBack() {
        FragmentManager manager = getChildFragmentManager();
        return manager.getBackStackEntryCount() > 0 && manager.popBackStackImmediate();
    }
}
