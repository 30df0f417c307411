/*
 * Shows news categories in a grid and keeps them current. On view creation it marks the list
 * stale, subscribes to the categories-loaded event and draws whatever the controller already
 * holds, which also sends one request for a new list. When that event arrives the list is marked
 * current and redrawn without a further request, and the subscription is dropped when the view is
 * destroyed.
 */
package com.norbedor.iaparentapplib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.CategoriesController;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.ui.adapter.CategoryGridSectionAdapter;
import com.norbedor.iaparentapplib.ui.grid.CategoryGridSection;

import java.util.List;
import java.util.Map;

public class Categories extends FragmentTitle implements EventListener {

	private boolean m_categoriesUpToDate;
	private CategoryGridSectionAdapter m_categoryGridAdapter = null;

	/**
	 * Retrieve the news categories from the CategoriesController so they can be added
	 * to the grid.
	 */
	private void loadCategories() {
		CategoriesController cc = CategoriesController.getInstance();
		List<Category> categories = cc.getCategories();

		// With an empty list the grid is left as it is rather than given an empty adapter; the
		// grid gets no header, only the empty-text string.
		if (categories.size() > 0) {
			CategoryGridSection categoryGrid = (CategoryGridSection) getView().findViewById(R.id.categories_grid);
			m_categoryGridAdapter = new CategoryGridSectionAdapter(categories);
			categoryGrid.setContent(null, getActivity().getString(R.string.LIB_categories_grid_empty), m_categoryGridAdapter);
		}

		// If the categories are not up to date, then request them
		// so that when they are loaded, the view refreshes.
		if (!m_categoriesUpToDate) {
			CategoriesController.getInstance().requestCategoriesList();
		}
	}

	// Inherited methods
	// ------------------------------------------------------------------------
	@Override
	public void handleEvent(String name, Map<String, String> data) {
		// Setting the flag before reloading stops loadCategories from requesting again, which
		// would otherwise repeat request, event, request.
		if (name.equals(DataManager.EVT_CategoriesLoaded)) {
			m_categoriesUpToDate = true;
			loadCategories();

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset for every new view so each one asks once for fresh data; the listener is added
		// before loadCategories so it is in place before the request goes out.
		m_categoriesUpToDate = false;
		DataManager dm = DataManager.getInstance();
		dm.addListener(DataManager.EVT_CategoriesLoaded, this);

		loadCategories();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_category_grid, container, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		DataManager dm = DataManager.getInstance();
		// Pairs with addListener in onActivityCreated, so no further event reaches this fragment
		// once its view is gone.
		dm.removeListener(DataManager.EVT_CategoriesLoaded, this);
	}

}
