package com.jalmelin.jalmelin;

import unnamed.BaseFileProvider;

/**
 * Adds nothing of its own; all behaviour comes from BaseFileProvider.
 */
public final class UpdateFileProvider extends BaseFileProvider {
}
