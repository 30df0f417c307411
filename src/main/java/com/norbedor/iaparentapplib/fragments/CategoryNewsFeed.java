/*
 * Subclass of NewsFeed with no members of its own, so it behaves exactly as NewsFeed.
 */
package com.norbedor.iaparentapplib.fragments;

public class CategoryNewsFeed extends NewsFeed {
}
