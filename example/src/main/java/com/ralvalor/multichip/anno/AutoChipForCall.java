package com.ralvalor.multichip.anno;

/** Marks a class whose new instance the plugin adds to the binder's list. */
public @interface AutoChipForCall {
}
