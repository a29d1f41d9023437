package com.ralvalor.multichip.anno;

/** Marks the binder's list field that the plugin fills. */
public @interface AutoWriteList {
}
