/*
 * Holds the category list fetched from the server's "/categories" endpoint and hands it out sorted
 * by name. requestCategoriesList replaces the list when a response succeeds and announces it with
 * EVT_CategoriesLoaded, so callers read getCategories after that event.
 */
package com.norbedor.iaparentapplib.controllers;

import android.util.Log;

import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.helpers.CategoryParser;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoriesController
{
    private static CategoriesController s_instance;

    private List<Category> m_categories;

    private CategoriesController()
    {
        m_categories = new ArrayList<Category>();
    }

    public static CategoriesController getInstance()
    {
        if ( s_instance == null )
            s_instance = new CategoriesController();
        return s_instance;
    }

    public List<Category> getCategories()
    {
        // Sorts the stored list in place on every call by Name using String.compareTo. That
        // comparison is case-sensitive, so "Zoo" sorts before "apple".
        Collections.sort(m_categories, new Comparator<Category>()
        {
            @Override
            public int compare(Category lhs, Category rhs)
            {
                return lhs.Name.compareTo(rhs.Name);
            }
        });

        return Collections.unmodifiableList(m_categories);
    }

    public void requestCategoriesList()
    {
        RESTClient restClient = RESTClient.getInstance();

        String path = "/categories";
        restClient.performGETRequest(RESTClient.getServerUrl(), path, new JavaCallback()
        {
            @Override
            public void run()
            {
                if (m_success)
                {
                    Log.v("Categories", "Categories list retrieval succeeded");
                    // The whole list is swapped for the parsed one. A failed request keeps the
                    // previous list and dispatches no event.
                    m_categories = CategoryParser.TryParse(m_response);
                    DataManager.getInstance().dispatchEvent(DataManager.EVT_CategoriesLoaded, null);
                }
                else
                {
                    Log.w("Categories", "Categories list retrieval failed with response: " + m_response);
                }
            }
        });
    }
}
