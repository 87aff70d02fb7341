/*
 * Subclasses the AndroidX FileProvider without adding any behaviour.
 */
package com.jalranor.altimetro;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
