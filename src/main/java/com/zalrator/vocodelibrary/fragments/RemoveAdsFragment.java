/*
 * Declares an empty class with no fields or methods.
 */
package com.zalrator.vocodelibrary.fragments;

public class RemoveAdsFragment {
}
