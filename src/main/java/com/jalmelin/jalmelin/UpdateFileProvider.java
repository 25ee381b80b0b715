package com.jalmelin.jalmelin;

import androidx.core.content.FileProvider;

/**
 * Adds nothing of its own; all behaviour comes from AndroidX's FileProvider.
 */
public final class UpdateFileProvider extends FileProvider {
}
