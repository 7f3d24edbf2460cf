/*
 * Callback receiving an import result string with a dictionary of string options.
 */
package co.fendezo.pocketsurvey.misc;

import java.util.Dictionary;

public interface IDataImportResponse {
    void resultCallback(String strResult, Dictionary<String, String> dicOptions);
}
