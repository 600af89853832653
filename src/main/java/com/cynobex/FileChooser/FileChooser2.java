package com.cynobex.FileChooser;

/**
 * The second file's chooser: the same list under its own extra and config names.
 */
public class FileChooser2 extends FileChooser {
    @Override
    protected String extensionsExtra() {
        return "filterFileExtension2";
    }

    @Override
    protected String resultExtra() {
        return "fileSelected2";
    }

    @Override
    protected String configSuffix() {
        return "_fc2.config";
    }
}
