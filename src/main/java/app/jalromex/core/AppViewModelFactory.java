/*
 * Adds nothing to the AndroidX AndroidViewModelFactory; all behavior is inherited.
 */
package app.jalromex.core;

import androidx.lifecycle.ViewModelProvider;

public final class AppViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {}
