/*
 * Inherits all behaviour unchanged from the androidx FileProvider class.
 */
package co.fendezo.pocketsurvey.misc;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
