package com.lorsavia.android.Whistler.adapters;

/**
 * The Class IssueAdapterLandscape.
 */
public class IssueAdapterLandscape {
}
