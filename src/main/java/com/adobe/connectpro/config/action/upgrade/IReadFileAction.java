/*
 * Contract for reading files into text and writing text to files, with an optional encoding or
 * append mode; both write forms return a String.
 */
package com.adobe.connectpro.config.action.upgrade;

import java.io.File;

public interface IReadFileAction {
    public String readFileToText(File file, String enc);
    public String readFileToText(File file);
    public String writeFileToFile(File destFile, String enc, String content, File source);
    public String writeFileToFile(File destFile, String content, boolean append, File source);

}
